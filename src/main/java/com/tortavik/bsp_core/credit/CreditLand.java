package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Joins store credit to Region Guard's land claims. While a player has a
 * window ({@link Mark}) open, Region Guard's charges for that player may be
 * paid with credit tickets, and the credit part of a landed claim is
 * recorded so that a later refund of the claim can account for it. */
public final class CreditLand {
    private CreditLand() {}

    /** An open window: where credit may be spent, whether it is a purchase,
     * when it lapses, and the receipts of what credit paid inside it. */
    public static final class Mark {
        final CreditPlace place;
        final boolean purchase;
        final long untilMs;
        final List<CreditSpend.Receipt> receipts = new ArrayList<>();

        Mark(CreditPlace place, boolean purchase, long untilMs) {
            this.place = place;
            this.purchase = purchase;
            this.untilMs = untilMs;
        }
    }

    /**
     * One window per player. begin() replaces any earlier window that is not a live purchase.
     */
    private static final Map<UUID, Mark> PENDING = new HashMap<>();

    /** The lookup used to find online players; when null, the server's
     * player list is used. */
    @Nullable
    private static Function<UUID, ServerPlayer> players;

    /** How long a purchase window stays open. */
    private static final long PURCHASE_MS = 300_000L;
    /** How long a window that is not a purchase stays open. */
    private static final long QUOTE_MS = 5_000L;

    public static final String REGION_GUARD = "Region Guard";

    public static void usePlayers(@Nullable Function<UUID, ServerPlayer> lookup) {
        players = lookup;
    }

    @Nullable
    private static ServerPlayer online(MinecraftServer server, UUID id) {
        // The field is read once, so the null check and the call use the same lookup.
        var lookup = players;
        return lookup != null ? lookup.apply(id) : server.m_6846_().m_11259_(id);
    }

    /** Opens a window for the player, or returns null while a purchase
     * window is already open. */
    @Nullable
    public static Mark begin(ServerPlayer player, CreditPlace place, boolean purchase) {
        // Only a live purchase window blocks. An expired one is dropped inside busy(), and a quote
        // window is overwritten.
        if (busy(player)) return null;
        Mark m = new Mark(place, purchase, System.currentTimeMillis() + (purchase ? PURCHASE_MS : QUOTE_MS));
        PENDING.put(player.m_20148_(), m);
        return m;
    }

    /** Whether the player already has a purchase window open. */
    public static boolean busy(ServerPlayer player) {
        Mark m = pending(player.m_20148_());
        return m != null && m.purchase;
    }

    /** A live window for the player, removed now if its time is up. */
    @Nullable
    private static Mark pending(UUID player) {
        Mark m = PENDING.get(player);
        // Expiry is lazy: a window goes only when it is looked up after untilMs. At exactly
        // untilMs it is still live.
        if (m != null && System.currentTimeMillis() > m.untilMs) {
            PENDING.remove(player);
            return null;
        }
        return m;
    }

    /** The credit the player could spend in the open window, or 0. */
    public static long extra(MinecraftServer server, UUID player) {
        Mark mark = pending(player);
        ServerPlayer serverPlayer = mark == null ? null : online(server, player);
        // 0 when there is no window, the player is offline, or CreditSpend.wants is false for the
        // player.
        return serverPlayer == null || !CreditSpend.wants(player) ? 0L :
                CreditSpend.available(serverPlayer, mark.place);
    }

    /** Pays a Region Guard charge with credit when the player's window
     * allows it. Returns whether credit took the charge on; the outcome is
     * passed to {@code then}. */
    public static boolean charge(MinecraftServer server, UUID player,
                                 long pieces, String from, String reason, Consumer<Boolean> then) {
        // Only charges from "Region Guard" can use credit. On a false return, then is never called
        // and the caller handles the charge.
        Mark mark = "Region Guard".equals(from) ? pending(player) : null;
        ServerPlayer serverPlayer = mark == null ? null : online(server, player);
        if (serverPlayer == null || !CreditSpend.wants(player) || CreditSpend.available(serverPlayer, mark.place) <= 0L) {
            return false;
        }
        CreditSpend.pay(serverPlayer, pieces, mark.place, from, reason, result -> {
            // Only a successful payment leaves a receipt, so only it can be matched by credit()
            // later.
            if (result.ok()) mark.receipts.add(result.receipt());
            then.accept(result.ok());
        });
        return true;
    }

    /** Returns a Region Guard refund through credit when it matches a
     * receipt in the open window that credit helped pay. Returns whether it
     * did. */
    public static boolean credit(MinecraftServer server, UUID player,
                                 long pieces, String to, String reason, Consumer<Boolean> then) {
        // The reason must start with "refund", compared with case. The first receipt with the same
        // total and some credit in it wins.
        Mark mark = "Region Guard".equals(to) && reason.startsWith("refund") ? pending(player) : null;
        if (mark == null) return false;
        for (CreditSpend.Receipt receipt : mark.receipts) {
            if (receipt.total() != pieces || receipt.credit() <= 0L) continue;
            // Removing during the loop is followed at once by a return, so iteration never
            // resumes. Each receipt is refunded at most once.
            mark.receipts.remove(receipt);
            CreditSpend.refund(server, receipt, reason);
            then.accept(true);
            return true;
        }
        return false;
    }

    /** A claim's identity is its dimension plus its id. */
    static String claimKey(String dimension, String claimId) {
        // For example, "minecraft:overworld" and "7" give "minecraft:overworld|7". end, abandoned
        // and seasonRefund must all build the key this way.
        return dimension + "|" + claimId;
    }

    /** Ends the window. For a landed claim, the credit part of its price
     * and the ticket kinds that paid it are recorded under the claim. */
    public static void end(ServerPlayer player, @Nullable Mark mark, boolean ok,
                           @Nullable String claimId) {
        if (mark == null) return;
        // This removes the entry only while it is still this mark, so a newer window is kept.
        PENDING.remove(player.m_20148_(), mark);
        // The window closes even on failure. Only a landed claim with an id is recorded.
        if (!ok || claimId == null || claimId.isEmpty()) return;
        long credit = 0L;
        Set<String> kinds = new LinkedHashSet<>();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        for (CreditSpend.Receipt r : mark.receipts) {
            credit += r.credit();
            for (CreditSpend.Part part : r.parts()) {
                CreditTicket t = ledger.ticket(part.serial());
                // Only tickets that actually paid pieces add their kind. Tickets gone from the
                // ledger are skipped. The set keeps first-paid order without duplicates.
                if (t != null && part.pieces() > 0L) kinds.add(t.kind);
            }
        }
        if (credit > 0L) {
            // The dimension is part of the key; the payer and kinds ride in the entry.
            ledger.addClaim(claimKey(player.m_9236_().m_46472_().m_135782_().toString(), claimId),
                    credit, player.m_20148_(), kinds);
            BSPCore.LOGGER.info("Store credit: claim {} of {} was paid {} pieces with credit",
                    claimId, player.m_36316_().getName(), credit);
        }
    }

    /** When a claim paid partly with credit is abandoned and refunded, takes
     * back the credit part of that refund, scaled by the refund percent,
     * from the payer. */
    public static void abandoned(MinecraftServer server, UUID actor,
                                 String dimension, String claimId, long refund) {
        // The record is removed before any check, so a second call for the same claim finds
        // nothing, even when the refund was 0.
        CreditLedger.ClaimCredit share = CreditLedger.get(server).removeClaim(claimKey(dimension, claimId));
        if (share == null || refund <= 0L || share.credit <= 0L) return;
        // Entries without a payer fall back to whoever removed the claim.
        UUID payer = share.payer != null ? share.payer : actor;
        // The refund percent as set now; a negative one counts as 50.
        int percent = RegionGuardClaims.refundPercent();
        // A negative percent counts as 50, and anything over 100 counts as 100. BigInteger keeps
        // credit × percent from overflowing, and the result rounds down. For example, credit 1,000
        // at 75 gives 750.
        long back = BigInteger.valueOf(share.credit)
                .multiply(BigInteger.valueOf(percent < 0 ? 50L : Math.min(100, percent)))
                .divide(BigInteger.valueOf(100L)).longValue();
        // Never more than the refund itself: 750 against a refund of 500 takes 500.
        long take = Math.min(back, refund);
        if (take <= 0L) return;
        String why = "the store credit part of the refund for " + claimId;
        // When the full amount cannot be taken, take what the balance holds.
        Bank.take(server, payer, take, BankTransaction.Type.FEE, "Land Office", why, result -> {
            if (result.ok()) {
                told(server, payer, take, refund, claimId);
                return;
            }
            // After a failed take, a positive balance is taken instead. For example, take 750 with
            // a balance of 300 takes 300.
            long have = Bank.pieces(server, payer);
            if (have <= 0L) {
                BSPCore.LOGGER.warn(
                        "Store credit: could not take back {} pieces refunded for claim {} from {}: {}",
                        take, claimId, payer, result.key());
                return;
            }
            // The retry is always logged as a warning. The player is told only when it succeeds.
            Bank.take(server, payer, Math.min(have, take), BankTransaction.Type.FEE, "Land Office", why, retry -> {
                BSPCore.LOGGER.warn(
                        "Store credit: took back {} of {} pieces refunded for claim {} from {} ({})",
                        retry.ok() ? Math.min(have, take) : 0L, take, claimId, payer,
                        retry.ok() ? "the rest was spent" : retry.key());
                if (retry.ok()) told(server, payer, Math.min(have, take), refund, claimId);
            });
        });
    }

    /** Gives the payer of a claim removed by a season reset one fresh ticket
     * of each kind that paid for it. Returns how many tickets were given,
     * 0 when no credit paid for the claim, or -1 when the payer or the
     * kinds are not known. */
    public static int seasonRefund(MinecraftServer server, String dimension,
                                   String claimId) {
        // The record is removed here too, so a claim yields its tickets once. A -1 return still
        // leaves the record gone.
        CreditLedger.ClaimCredit share = CreditLedger.get(server)
                .removeClaim(claimKey(dimension, claimId));
        if (share == null || share.credit <= 0L) return 0;
        if (share.payer == null || share.kinds.isEmpty()) {
            BSPCore.LOGGER.warn("Store credit: season reset of claim {} ({}): {} pieces of "
                    + "credit paid for it, but not which ticket kind or by whom ({}); "
                    + "give a ticket by hand", claimId, dimension, share.credit, share.payer);
            return -1;
        }
        int n = 0;
        // One ticket per kind, whatever the amount of credit. n counts only tickets actually
        // given.
        for (String kind : share.kinds) {
            int given = StoreCredit.give(server, share.payer, kind, 1);
            if (given > 0) n += given;
            else {
                // A deleted kind cannot be given again.
                BSPCore.LOGGER.warn("Store credit: season reset of claim {}: the kind {} "
                        + "is gone, so no ticket was given to {}; give one by hand",
                        claimId, kind, share.payer);
            }
        }
        BSPCore.LOGGER.info("Store credit: season reset of claim {} ({}): {} fresh ticket(s) "
                + "given to {}", claimId, dimension, n, share.payer);
        return n;
    }

    private static void told(MinecraftServer server, UUID payer, long take,
                             long refund, String claimId) {
        BSPCore.LOGGER.info("Store credit: took back {} of {} pieces refunded for claim {} from {}",
                take, refund, claimId, payer);
        // The log line is always written; the chat message goes only to an online payer.
        ServerPlayer sp = online(server, payer);
        if (sp != null) sp.m_5661_(Component
                .m_237110_("message.bsp_core.credit.claim_refund", new Object[]{Bank.format(take)})
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /** Drops pending windows. */
    public static void clear() {
        // Receipts in the dropped windows go too, so later refunds can no longer match them.
        PENDING.clear();
    }
}
