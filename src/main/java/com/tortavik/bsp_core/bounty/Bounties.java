package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.bank.Refunds;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.NewPlayerProtection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Player bounties: placement, acceptance, claims, expiry and the staff tools, on top of a
 *  {@link BountyStore} (the network one when there is one, the local one otherwise). Pieces or
 *  physical coins are held at placement; owed kills park in the BountyLedger while the network is down. */
public final class Bounties {
    private Bounties() {}

    /** The "Server" placer key used for staff bounties, and its display name. */
    public static final UUID SERVER = UUID.nameUUIDFromBytes("bsp_core:bounty_server".getBytes(StandardCharsets.UTF_8));
    public static final String SERVER_NAME = "Server";

    public static final long HOUR_MS = 3_600_000L, DAY_MS = 24 * HOUR_MS;

    /** Upper bounds on an amount: one trillion pieces, one hundred thousand coins. */
    public static final long MAX_PIECES = 1_000_000_000_000L;
    public static final long MAX_COINS = 100_000L;

    private static final LocalBounties LOCAL = new LocalBounties(null);

    @Nullable private static BountyStore storeOverride;
    public static BountyStore store(MinecraftServer server) {
        // The override wins over both the network store and the local one.
        if (storeOverride != null) return storeOverride;
        NetworkBounties net = NetworkStorage.bounties();
        return net != null ? net : LOCAL;
    }

    @Nullable private static BountyLedger testLedger;
    /** Test seam: replaces the ledger; pass null for the real one. */
    public static void useLedger(@Nullable BountyLedger ledger) { testLedger = ledger; }
    static BountyLedger ledger(MinecraftServer server) {
        return testLedger != null ? testLedger : BountyLedger.get(server);
    }

    /** Swaps in a store override (null for the real one) and returns the previous override. */
    public static @Nullable BountyStore useStore(@Nullable BountyStore override) {
        BountyStore old = storeOverride;
        storeOverride = override;
        return old;
    }

    private static LongSupplier clock = System::currentTimeMillis;
    public static long now() { return clock.getAsLong(); }
    public static void useClock(@Nullable LongSupplier supplier) {
        // Passing null restores the system clock.
        clock = supplier != null ? supplier : System::currentTimeMillis;
    }

    /** The guardrails, read from the config at every use. */
    public static int maxDays() { return BSPConfig.getOr(BSPConfig.BOUNTY_MAX_DAYS, 30); }
    public static long minPieces() { return BSPConfig.getOr(BSPConfig.BOUNTY_MIN_PIECES, 1_000); }
    public static int maxOpen() { return BSPConfig.getOr(BSPConfig.BOUNTY_MAX_OPEN, 5); }
    public static int maxAccepted() { return BSPConfig.getOr(BSPConfig.BOUNTY_MAX_ACCEPTED, 5); }
    public static int notesMax() { return BSPConfig.getOr(BSPConfig.BOUNTY_NOTES_MAX, 256); }

    /** The placement fee for a held amount (Market.tax). */
    public static long fee(long held) { return Market.tax(held); }

    /** Pieces per copper: the rate a coin fee is recorded at in pieces. */
    public static long piecesPerCopper() { return BSPConfig.getOr(BSPConfig.BANK_PIECES_PER_COPPER, 1_000); }

    /** Who counts as staff; a test seam, defaulting to the permission query. */
    @Nullable public static BiPredicate<UUID, String> staffCheck;
    public static boolean isStaff(MinecraftServer server, UUID id, String name) {
        return staffCheck != null ? staffCheck.test(id, name) : Admins.isStaff(server, id, name);
    }

    /** A test seam for the protection store. */
    @Nullable public static Predicate<UUID> protectedCheck;
    public static boolean isProtected(MinecraftServer server, UUID id) {
        return protectedCheck != null ? protectedCheck.test(id) : NewPlayerProtection.get(server).protects(server, id);
    }

    /** Why a player can't be targeted, or null if they can: not oneself, not the Server, no staff,
     *  no protected players. */
    @Nullable
    public static String targetRefusal(MinecraftServer server, UUID placer, UUID target, String targetName) {
        if (placer.equals(target)) return "self";
        if (target.equals(SERVER) || isStaff(server, target, targetName)) return "staff";
        if (isProtected(server, target)) return "protected";
        return null;
    }

    /** Why a player can't accept this bounty, or null if they can: not the target, not the placer (it's
     *  already theirs), not on the target's team, not the target's ally. */
    @Nullable
    public static String hunterRefusal(MinecraftServer server, Bounty b, UUID hunter) {
        if (hunter.equals(b.target)) return "target";
        if (hunter.equals(b.placer)) return "own";
        Team th = Teams.teamOf(server, hunter), tt = Teams.teamOf(server, b.target);
        // "team" is refused only when both players have a team with the same id; a teamless hunter
        // or target passes.
        if (th != null && tt != null && th.id.equals(tt.id)) return "team";
        if (Alliances.allied(server, hunter, b.target)) return "ally";
        return null;
    }

    /** The notes, made safe and small: formatting codes (the section sign and the character after it)
     *  are stripped, control characters other than the newline drop, the result is trimmed and capped. */
    public static String cleanNotes(String text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A section sign drops together with the next character; a section sign at the very
            // end just ends the loop.
            if (c == '§') { i++; continue; }
            if (c == '\n' || !Character.isISOControl(c)) b.append(c);
        }
        String s = b.toString().trim();
        // The cap applies after trimming, so the cut string may end in a space. At the default,
        // 300 characters keep the first 256.
        return s.length() > notesMax() ? s.substring(0, notesMax()) : s;
    }

    // ---- reads ----

    public static List<Bounty> open(MinecraftServer server) { return store(server).open(server); }

    public static Optional<Bounty> find(MinecraftServer server, String id) {
        return open(server).stream().filter(b -> b.id.equals(id)).findFirst();
    }

    public static List<Bounty> placedBy(MinecraftServer server, UUID placer) {
        return open(server).stream().filter(b -> b.placer.equals(placer)).toList();
    }

    public static List<Bounty> huntedBy(MinecraftServer server, UUID hunter) {
        return open(server).stream().filter(b -> b.hasHunter(hunter)).toList();
    }

    public static List<Bounty> on(MinecraftServer server, UUID target) {
        return open(server).stream().filter(b -> b.target.equals(target)).toList();
    }

    // ---- validation ----

    /** A placement request; coinTier is -1 for a bounty in pieces. */
    public record Ask(UUID target, String targetName, int coinTier, long amount, long bonus,
            long bonusWithinMs, long durationMs, String notes) {}

    /** The refusal reason, or null if the ask is placeable. */
    @Nullable
    public static String askRefusal(Ask ask) {
        // -1 marks pieces. Any other value must name a coin tier, or the ask is refused as
        // "price".
        boolean coins = ask.coinTier() != -1;
        if (coins && CoinTier.byOrdinal(ask.coinTier()) == null) return "price";
        // The duration runs from one hour up to maxDays days, both ends allowed. Multiplying by
        // the long DAY_MS keeps the product in long arithmetic.
        if (ask.durationMs() < HOUR_MS || ask.durationMs() > maxDays() * DAY_MS) return "time";
        long max = coins ? MAX_COINS : MAX_PIECES, min = coins ? 1 : minPieces();
        // Coin bounties need at least one coin; piece bounties need at least minPieces, 1,000 by
        // default.
        if (ask.amount() < min || ask.amount() > max) return "price";
        if (ask.bonus() < 0 || ask.bonus() > max) return "bonus";
        // With a bonus, the window must be positive and end strictly before the bounty does.
        // Without a bonus, the window is not checked.
        if (ask.bonus() > 0 && (ask.bonusWithinMs() <= 0 || ask.bonusWithinMs() >= ask.durationMs())) return "bonus_time";
        return null;
    }

    // ---- the hunter's rail ----

    /** The result of an attempt: ok, or the reason's key, with the affected bounty when there is one. */
    public record Result(String key, @Nullable Bounty bounty) {
        public boolean ok() { return key.equals("ok"); }
        static Result fail(String key) { return new Result(key, null); }
    }

    /** Places a bounty, but only with the network there to store it. The ask is revalidated and the
     *  fee taken at placement time; coins are taken from the inventory and handed back if the store
     *  refuses the bounty. */
    public static void place(MinecraftServer server, Player placer, Ask ask, Consumer<Result> then) {
        UUID pid = placer.m_20148_();
        String pname = placer.m_36316_().getName();
        String fail = NetworkStorage.down() ? "unreachable" : askRefusal(ask);
        if (fail == null) fail = targetRefusal(server, pid, ask.target(), ask.targetName());
        // All of the placer's open bounties, accepted or not, count against maxOpen.
        if (fail == null && placedBy(server, pid).size() >= maxOpen()) fail = "too_many";
        if (fail != null) { then.accept(Result.fail(fail)); return; }

        long now = now();
        boolean coins = ask.coinTier() != -1;
        // Amount and bonus are each capped on their own, so held reaches up to twice the cap:
        // 200,000 coins or two trillion pieces, well inside a long.
        long held = ask.amount() + ask.bonus();
        long feePieces;
        int feeCopper = 0;
        if (coins) {
            CoinTier tier = CoinTier.byOrdinal(ask.coinTier());
            // fc is the fee on the held coins' value. The check below tests held against
            // Integer.MAX_VALUE first, which keeps the later (int) held cast in range. It then
            // sets aside held * tier value before comparing what is left with the fee.
            long fc = fee(held * tier.value());
            // The placer needs the held coins of this tier plus enough other value for the fee.
            if (held > Integer.MAX_VALUE || BankStamps.count(placer, tier) < held
                    || CoinWallet.totalValue(placer) - held * tier.value() < fc) {
                then.accept(Result.fail("short")); return;
            }
            feeCopper = (int) fc;
            // The coin fee is also recorded in pieces. At the default 1,000 pieces per copper, a
            // 7-copper fee is kept as 7,000 pieces.
            feePieces = fc * piecesPerCopper();
        } else {
            feePieces = fee(held);
            if (Bank.pieces(server, pid) < held + feePieces) {
                then.accept(Result.fail("short")); return;
            }
        }
        // This stays empty for a bounty in pieces; only coin bounties carry lots.
        List<BankStamps.Lot> lots = List.of();
        if (coins) {
            CoinTier tier = CoinTier.byOrdinal(ask.coinTier());
            lots = BankStamps.takeFromInventory(placer, tier, (int) held);
            // Coins are taken before the fee is paid. If the payment fails, the taken coins go
            // back with a zero fee, since none was paid.
            if (!CoinWallet.pay(placer, feeCopper)) {
                giveCoins(server, placer, BankStamps.stacks(tier, lots), 0);
                then.accept(Result.fail("short")); return;
            }
        }
        // A bonus deadline of 0 marks a bounty with no bonus.
        Bounty b = new Bounty(newId(server), ask.target(), ask.targetName(), pid, pname, ask.coinTier(),
                ask.amount(), ask.bonus(), ask.bonus() > 0 ? now + ask.bonusWithinMs() : 0,
                feePieces, now, now + ask.durationMs(), cleanNotes(ask.notes()),
                Bank.serverId(), List.of(), lots);
        // This copy is what the callback can capture; feeCopper is reassigned above and so is not
        // effectively final.
        int paidFee = feeCopper;
        store(server).place(server, b, key -> {
            if (!key.equals("ok")) {
                // "unsure": the bounty may have been stored, so the coins are not handed back.
                if (coins && !key.equals("unsure")) giveCoins(server, placer, b.coinPart(0, b.held()), paidFee);
                then.accept(Result.fail(key)); return;
            }
            BSPCore.LOGGER.info("BSP-Core bounty: {} placed bounty {} on {}: {}{}, fee {} pieces, ends in {} h",
                    pname, b.id, b.targetName, b.describe(b.amount),
                    b.bonus > 0 ? " + bonus " + b.describe(b.bonus) : "", b.fee, ask.durationMs() / HOUR_MS);
            NetworkStorage.tellOrKeepSafely(server, b.target, () -> Component.m_237110_(
                    "message.bsp_core.bounty.placed_on_you", b.describe(b.amount), span(ask.durationMs())));
            then.accept(new Result("ok", b));
        });
    }

    /** Hands coins (and a copper fee) back: into the inventory of a player still here, with whatever
     *  doesn't fit, or everything for a disconnected player, kept for collection at the market. */
    static void giveCoins(MinecraftServer server, Player player, List<ItemStack> stacks, int feeCopper) {
        // A player counted as gone gets nothing in the inventory. The stacks are copied into a
        // growable list so the fee coins can be added to them.
        boolean gone = player instanceof ServerPlayer sp && sp.m_9232_();
        List<ItemStack> left = gone ? new ArrayList<>(stacks) : Market.intoInventory(player, stacks);
        if (feeCopper > 0) {
            // Dividing by a copper coin's value turns the fee into a coin count; Math.max keeps
            // the divisor at least 1.
            if (gone) left.addAll(Bounty.coinStacks(CoinTier.COPPER, feeCopper / Math.max(1, CoinTier.COPPER.value())));
            else CoinWallet.give(player, feeCopper);
        }
        // Whatever did not fit, or everything for a gone player, is kept under the player's id for
        // collection.
        if (!left.isEmpty()) Market.store(server).addCollect(server, player.m_20148_(), left);
    }

    /** The hunter accepts an open bounty. Refuses ended or missing bounties and whoever
     *  {@link #hunterRefusal} refuses; the store enforces the hunter limit. */
    public static void accept(MinecraftServer server, UUID hunter, String name, String id,
            Consumer<Result> then) {
        Bounty seen = find(server, id).orElse(null);
        // These checks use this server's view of the open list; the store still enforces the
        // hunter limit and may refuse.
        String fail = NetworkStorage.down() ? "unreachable"
                : seen == null || seen.endedBy(now()) ? "gone" : hunterRefusal(server, seen, hunter);
        if (fail != null) { then.accept(Result.fail(fail)); return; }
        store(server).accept(server, id, new Bounty.Hunter(hunter, name, now()), maxAccepted(),
                a -> then.accept(new Result(a.key(), a.bounty())));
    }

    /** Steps back from an accepted bounty. */
    public static void abandon(MinecraftServer server, UUID hunter, String id, Consumer<Result> then) {
        if (NetworkStorage.down()) { then.accept(Result.fail("unreachable")); return; }
        store(server).abandon(server, id, hunter, a -> then.accept(new Result(a.key(), a.bounty())));
    }

    // ---- the placer's rail ----

    /** The placer takes it back, only while nobody's accepted it; the target is told. */
    public static void cancel(MinecraftServer server, UUID by, String id, Consumer<Result> then) {
        Bounty seen = find(server, id).orElse(null);
        // Cancelling is refused once any hunter has accepted, judged on the snapshot read above.
        String fail = NetworkStorage.down() ? "unreachable"
                : seen == null ? "gone"
                : !seen.placer.equals(by) ? "not_yours"
                : !seen.hunters().isEmpty() ? "accepted" : null;
        if (fail != null) { then.accept(Result.fail(fail)); return; }
        store(server).end(server, id, BountyStore.Ending.CANCELLED, seen.placerName, a -> {
            if (a.ok()) {
                BSPCore.LOGGER.info("BSP-Core bounty: {} cancelled bounty {} on {}",
                        seen.placerName, id, seen.targetName);
                NetworkStorage.tellOrKeepSafely(server, seen.target, () -> Component.m_237115_(
                        "message.bsp_core.bounty.ended_on_you"));
            }
            then.accept(new Result(a.key(), a.bounty()));
        });
    }

    // ---- expiry ----

    /** Ends bounties whose time has run out. A bounty placed on this server expires as soon as it ends;
     *  another server's only after a grace period. Returns how many were ended. */
    public static final long SWEEP_GRACE_MS = 10 * 60_000L;

    public static int expireDue(MinecraftServer server) {
        long now = now();
        String here = Bank.serverId();
        List<Bounty> due = new ArrayList<>();
        // A bounty from this server ends at endsMs. Another server's bounty waits ten more
        // minutes, so its own server's sweep normally ends it first and this one only picks up
        // what is left.
        for (Bounty b : open(server))
            if (b.endedBy(now) && (b.server.equals(here) || now >= b.endsMs + SWEEP_GRACE_MS)) due.add(b);
        // The counter is an array so the callback can change it. The return value counts only
        // answers given before the loop finishes.
        int[] n = {0};
        for (Bounty b : due) store(server).end(server, b.id, BountyStore.Ending.EXPIRED, "", a -> {
            if (!a.ok()) return; // another server's sweep (or a claim) got there first
            n[0]++;
            BSPCore.LOGGER.info("BSP-Core bounty: bounty {} on {} by {} ran out",
                    b.id, b.targetName, b.placerName);
            if (!b.placer.equals(SERVER))
                NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                        b.coins() ? "message.bsp_core.bounty.expired_coins" : "message.bsp_core.bounty.expired",
                        b.targetName, b.describe(b.held())));
            NetworkStorage.tellOrKeepSafely(server, b.target, () -> Component.m_237115_(
                    "message.bsp_core.bounty.ended_on_you"));
        });
        return n[0];
    }

    // ---- staff rails ----

    /** A staff placement in the Server's name: no fee, nothing held, the same validation. */
    public static void addByStaff(MinecraftServer server, String by, Ask ask, Consumer<Result> then) {
        String fail = NetworkStorage.down() ? "unreachable" : askRefusal(ask);
        // With the Server as placer, a Server target is refused as "self" before the staff check
        // is reached.
        if (fail == null) fail = targetRefusal(server, SERVER, ask.target(), ask.targetName());
        if (fail != null) { then.accept(Result.fail(fail)); return; }
        long now = now();
        Bounty b = new Bounty(newId(server), ask.target(), ask.targetName(), SERVER, SERVER_NAME,
                ask.coinTier(), ask.amount(), ask.bonus(), ask.bonus() > 0 ? now + ask.bonusWithinMs() : 0,
                0, now, now + ask.durationMs(), cleanNotes(ask.notes()), Bank.serverId(), List.of());
        store(server).place(server, b, key -> {
            if (!key.equals("ok")) { then.accept(Result.fail(key)); return; }
            BSPCore.LOGGER.info("BSP-Core bounty: staff {} placed bounty {} on {}: {}",
                    by, b.id, b.targetName, b.describe(b.amount));
            NetworkStorage.tellOrKeepSafely(server, b.target, () -> Component.m_237110_(
                    "message.bsp_core.bounty.placed_on_you", b.describe(b.amount), span(ask.durationMs())));
            then.accept(new Result("ok", b));
        });
    }

    /** Ends any bounty at once, with or without a refund; the placer, the hunters and the target are told. */
    public static void removeByStaff(MinecraftServer server, String id, boolean refund, String by,
            Consumer<Result> then) {
        if (NetworkStorage.down()) { then.accept(Result.fail("unreachable")); return; }
        store(server).end(server, id, refund ? BountyStore.Ending.REMOVED : BountyStore.Ending.REMOVED_NO_REFUND, by, a -> {
            Bounty b = a.bounty();
            if (a.ok() && b != null) {
                BSPCore.LOGGER.info("BSP-Core bounty: staff {} removed bounty {} on {} by {}{}",
                        by, b.id, b.targetName, b.placerName, refund ? " with a refund" : ", no refund");
                if (!b.placer.equals(SERVER)) NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                        !refund ? "message.bsp_core.bounty.removed_no_refund"
                        : b.coins() ? "message.bsp_core.bounty.removed_coins" : "message.bsp_core.bounty.removed",
                        b.targetName, b.describe(b.held())));
                for (Bounty.Hunter hu : b.hunters()) NetworkStorage.tellOrKeepSafely(server, hu.id(), () -> Component.m_237110_(
                        "message.bsp_core.bounty.removed_hunter", b.targetName));
                NetworkStorage.tellOrKeepSafely(server, b.target, () -> Component.m_237115_(
                        "message.bsp_core.bounty.ended_on_you"));
            }
            then.accept(new Result(a.key(), b));
        });
    }

    // ---- the clock ----

    /** Receives the note of every staff extension when set. */
    public static Consumer<String> extendLogWatch;

    /** Staff extend the clock: adds time, capped at maxDays from now. */
    public static void extendByStaff(MinecraftServer server, String id, long addMs, String by,
            Consumer<Result> then) {
        String fail = NetworkStorage.down() ? "unreachable" : addMs <= 0 ? "time" : null;
        if (fail != null) { then.accept(Result.fail(fail)); return; }
        long now = now();
        // The cap runs from now, not from placement: an extension can push the end at most maxDays
        // days ahead, 2,592,000,000 ms at the default 30.
        long cap = now + maxDays() * DAY_MS;
        store(server).extend(server, id, addMs, now, cap, a -> {
            Bounty b = a.bounty();
            if (a.ok() && b != null) {
                // The time left is measured from when the store answered, while the cap was fixed
                // at the time of the request.
                long at = now();
                long ends = b.endsMs;
                // What actually moved, not addMs: the cap can eat the tail.
                String note = extendedNote(ends - Math.max(a.endsBefore(), now), ends, at);
                if (extendLogWatch != null) extendLogWatch.accept(note);
                BSPCore.LOGGER.info("BSP-Core bounty: staff {} extended bounty {} on {} {}",
                        by, b.id, b.targetName, note);
                String left = spanNearest(ends - at);
                if (!b.placer.equals(SERVER))
                    NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                            "message.bsp_core.bounty.extended", b.targetName, left));
                for (Bounty.Hunter hu : b.hunters())
                    NetworkStorage.tellOrKeepSafely(server, hu.id(), () -> Component.m_237110_(
                            "message.bsp_core.bounty.extended", b.targetName, left));
            }
            then.accept(new Result(a.key(), b));
        });
    }

    /** Staff blank a bounty's notes; no player is told. */
    public static void blankNotes(MinecraftServer server, String id, String by, Consumer<Result> then) {
        if (NetworkStorage.down()) { then.accept(Result.fail("unreachable")); return; }
        store(server).setNotes(server, id, "", a -> {
            if (a.ok()) BSPCore.LOGGER.info("BSP-Core bounty: staff {} blanked the notes of bounty {}", by, id);
            then.accept(new Result(a.key(), a.bounty()));
        });
    }

    // ---- the book's section ----

    /** The ended bounties, for the history section. */
    public static List<BountyStore.Closed> history(MinecraftServer server) { return store(server).closed(server); }

    // ---- the kill ----

    /** Claims every bounty on the victim that the killer has accepted and that hadn't ended at the kill.
     *  While the network is down the kill is kept in the ledger for a retry; the callback gets the
     *  number of claims that went through. */
    public static void claimKill(MinecraftServer server, UUID target, String targetName,
            UUID hunter, String hunterName, long killMs, Consumer<Integer> then) {
        // Whether a bounty has ended is judged at the kill time, not now. A retried kill still
        // counts a bounty that ran out after the kill, as long as it is still open.
        List<Bounty> mine = on(server, target).stream()
                .filter(b -> b.hasHunter(hunter) && !b.endedBy(killMs)).toList();
        if (mine.isEmpty()) { then.accept(0); return; }
        BountyLedger.PendingKill kill = new BountyLedger.PendingKill(target, targetName, hunter, hunterName, killMs);
        if (NetworkStorage.down()) {
            BSPCore.LOGGER.warn("BSP-Core bounty: {} killed {} but the network cannot be reached: the claim waits",
                    hunterName, targetName);
            ledger(server).addKill(kill);
            then.accept(0);
            return;
        }
        // done[0] counts successful claims and done[1] counts answers; the callback fires once,
        // when every bounty has answered.
        int[] done = {0, 0};
        for (Bounty b : mine) store(server).claim(server, b.id, hunter, hunterName, killMs, a -> {
            // Only an "unreachable" answer parks the kill; any other refusal is dropped. A parked
            // kill is retried as a whole claim, which filters the bounties again.
            if (a.ok()) { done[0]++; told(server, b, hunter, hunterName, a.bonusPaid(), killMs); }
            else if (a.key().equals("unreachable")) ledger(server).addKill(kill);
            if (++done[1] == mine.size()) then.accept(done[0]);
        });
    }

    // Tells the hunter, the placer and the target about a successful claim.
    private static void told(MinecraftServer server, Bounty b, UUID hunter, String hunterName,
            boolean bonus, long killMs) {
        long paid = b.payFor(killMs);
        BSPCore.LOGGER.info("BSP-Core bounty: {} claimed bounty {} on {} placed by {}: {}{}",
                hunterName, b.id, b.targetName, b.placerName, b.describe(paid), bonus ? " (bonus included)" : "");
        NetworkStorage.tellSafely(server, hunter, () -> Component.m_237110_(
                b.coins() ? "message.bsp_core.bounty.claimed_hunter_coins" : "message.bsp_core.bounty.claimed_hunter",
                b.placerName, b.targetName, b.describe(paid)));
        if (!b.placer.equals(SERVER)) {
            // The late message goes only when a bonus was offered and this claim did not get it.
            if (b.bonus > 0 && !bonus) NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                    b.coins() ? "message.bsp_core.bounty.claimed_placer_late_coins"
                    : "message.bsp_core.bounty.claimed_placer_late", hunterName, b.targetName, b.describe(b.bonus)));
            else NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                    "message.bsp_core.bounty.claimed_placer", hunterName, b.targetName));
        }
        NetworkStorage.tellOrKeepSafely(server, b.target, () -> Component.m_237110_(
                "message.bsp_core.bounty.claimed_target", hunterName, b.placerName));
    }

    /** How long an owed kill may wait before it's given up. */
    private static final long KILL_RETRY_MAX_MS = 10 * 60 * 1000L;

    /** Re-claims the owed kills while the network is up; returns how many were retried. */
    public static int retryKills(MinecraftServer server) {
        if (NetworkStorage.down()) return 0;
        long now = now();
        int n = 0;
        for (BountyLedger.PendingKill k : ledger(server).takeKills()) {
            // Kills more than ten minutes (600,000 ms) older than now are dropped with a warning.
            // takeKills has already taken them out of the ledger.
            if (now - k.killMs() > KILL_RETRY_MAX_MS) {
                BSPCore.LOGGER.warn("BSP-Core bounty: gave up claiming {}'s kill of {} from {} min ago",
                        k.hunterName(), k.targetName(), (now - k.killMs()) / 60_000);
                continue;
            }
            // This counts retries started, not claims made. A retry that finds the network down
            // again parks the kill afresh through claimKill.
            n++;
            claimKill(server, k.target(), k.targetName(), k.hunter(), k.hunterName(), k.killMs(), x -> {});
        }
        return n;
    }

    // ---- the roster ----

    public record Known(UUID id, String name, boolean online) {}

    public static final int KNOWN_MAX = 200;

    /** Known players whose names contain the query (blank: everyone): the online players plus the bank's
     *  accounts, online ones first, then by name, at most KNOWN_MAX. */
    public static void knownPlayers(MinecraftServer server, String search, Consumer<List<Known>> then) {
        // A null or blank search becomes "", which every name contains, so everyone matches.
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        Consumer<List<Map.Entry<UUID, String>>> sort = entries -> {
            List<Known> out = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            for (Map.Entry<UUID, String> e : entries) {
                UUID id = e.getKey();
                String name = e.getValue();
                // The first name seen for an id wins. With the network the bank rows come first,
                // so their name beats the online player's; without it the online players come
                // first.
                if (name == null || name.isEmpty() || id.equals(Market.POT) || id.equals(SERVER)
                        || !seen.add(id) || !name.toLowerCase(Locale.ROOT).contains(q)) continue;
                // Online includes players on other servers of the network.
                boolean online = server.m_6846_().m_11259_(id) != null
                        || NetworkStorage.onlineElsewhere(id).isPresent();
                out.add(new Known(id, name, online));
            }
            // Sorting on !online puts online players (false) before offline ones (true).
            out.sort(Comparator.comparing((Known k) -> !k.online())
                    .thenComparing(k -> k.name().toLowerCase(Locale.ROOT)));
            then.accept(out.size() > KNOWN_MAX ? List.copyOf(out.subList(0, KNOWN_MAX)) : out);
        };
        if (NetworkStorage.enabled()) {
            // Fetch more than KNOWN_MAX so the list can still fill after duplicates drop.
            NetworkStorage.bankNames(q, 400, rows -> {
                List<Map.Entry<UUID, String>> entries = new ArrayList<>(rows);
                server.m_6846_().m_11314_()
                        .forEach(p -> entries.add(Map.entry(p.m_20148_(), p.m_36316_().getName())));
                sort.accept(entries);
            });
        } else {
            List<Map.Entry<UUID, String>> all = new ArrayList<>();
            server.m_6846_().m_11314_()
                    .forEach(p -> all.add(Map.entry(p.m_20148_(), p.m_36316_().getName())));
            BankLedger.get(server).all().forEach((id, acct) -> all.add(Map.entry(id, acct.name)));
            sort.accept(all);
        }
    }

    /** Ends the open bounties on a player who turns out to be staff; the placers are told. */
    public static int endIfStaff(MinecraftServer server, UUID player, String name) {
        List<Bounty> on = on(server, player);
        // The cheap checks come first: with no bounties on the player, the staff query is never
        // made.
        if (on.isEmpty() || NetworkStorage.down() || !isStaff(server, player, name)) return 0;
        int[] n = {0};
        for (Bounty b : on) store(server).end(server, b.id, BountyStore.Ending.TARGET_STAFF, "", a -> {
            if (!a.ok()) return;
            n[0]++;
            BSPCore.LOGGER.info("BSP-Core bounty: bounty {} on {} ended: {} is staff",
                    b.id, b.targetName, b.targetName);
            if (!b.placer.equals(SERVER))
                NetworkStorage.tellOrKeepSafely(server, b.placer, () -> Component.m_237110_(
                        "message.bsp_core.bounty.target_staff", b.targetName));
        });
        return n[0];
    }

    /** "4 d 0 h" / "11 h 20 m" / "45 m". */
    public static String span(long ms) {
        // Seconds are truncated and negatives clamp to zero, so -5 s and 59 s both show "0 m".
        // From a day up the minutes drop: exactly four days is "4 d 0 h".
        long m = Math.max(0, ms) / 60_000, d = m / 1440, h = m / 60 % 24, mm = m % 60;
        return d > 0 ? d + " d " + h + " h" : h > 0 ? h + " h " + mm + " m" : mm + " m";
    }

    /** The extension's result: the new end, or -1 when the bounty was already at the cap. now floors
     *  the base so a lapsed end restarts from the present, not the past. */
    public static long extendedEnd(long endsMs, long addMs, long now, long capMs) {
        if (endsMs >= capMs) return -1;
        // Example: an end of 500 with now 1,000, add 100 and cap 10,000 gives 1,100, since a
        // lapsed end restarts from now. A result past the cap is clipped to it.
        return Math.min(capMs, Math.max(endsMs, now) + addMs);
    }

    /** Exact span naming every unit from a day up: "1 d 3 h 15 m"; shorter spans as {@link #span}. */
    public static String spanExact(long ms) {
        long m = Math.max(0, ms) / 60_000;
        // From a day up all three units show, zeros included: 86,400,000 ms is "1 d 0 h 0 m".
        if (m >= 1440) return m / 1440 + " d " + m / 60 % 24 + " h " + m % 60 + " m";
        return span(ms);
    }

    /** Spans under a day stay to the minute; longer ones are rounded to the nearest hour. */
    public static String spanNearest(long ms) {
        // Adding half an hour before truncating rounds a day or more half up: 25 h 30 m becomes 26
        // h, shown as "1 d 2 h".
        return ms >= DAY_MS ? span((ms + HOUR_MS / 2) / HOUR_MS * HOUR_MS) : span(ms);
    }

    /** The extension's log text: how much was added, the new end, and the time left. */
    public static String extendedNote(long added, long ends, long now) {
        return "by " + spanExact(added) + ", to end " + Refunds.when(ends) + " (in " + spanExact(ends - now) + ")";
    }

    // A "b" plus seven base-36 digits, unused by any open bounty.
    private static String newId(MinecraftServer server) {
        List<Bounty> open = open(server);
        while (true) {
            // The bounds are 36^6 = 2,176,782,336 and 36^7 = 78,364,164,096, so every draw prints
            // as exactly seven base-36 digits, from "1000000" up to "zzzzzzz".
            String id = "b" + Long.toString(ThreadLocalRandom.current().nextLong(2176782336L, 78364164096L), 36);
            // A draw is compared only with the open list read once before the loop, not with ended
            // bounties.
            if (open.stream().noneMatch(b -> b.id.equals(id))) return id;
        }
    }
}
