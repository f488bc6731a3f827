package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.network.CreditNoticePacket;
import com.tortavik.bsp_core.shop.Shops;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Pays a price out of store credit first and the player's bank account for whatever the credit does
 * not cover.
 *
 * <p>When both are needed, the bank half is taken first. Only when it has gone through are the
 * tickets drawn on; if that then fails, or the player has walked off in the meantime, the money is
 * given back to the account.
 *
 * <pre>
 *   credit only        draw the credit
 *   bank only          charge the bank
 *   both               charge the bank, then draw the credit
 * </pre>
 */
public final class CreditSpend {

    private CreditSpend() {
    }

    /** One ticket's share of a payment. */
    public record Part(String serial, long pieces) {
    }

    /**
     * What a completed payment took. {@code total()} is what left the player; {@code credit} is how
     * much of it came off tickets.
     */
    public record Receipt(UUID player, long credit, long bank, List<Part> parts, String ticketName,
                          long creditLeft, boolean ticketSpent) {

        public long total() {
            return credit + bank;
        }
    }

    /** The result of a {@link #pay}. {@code receipt} is null when it did not go through. */
    public record Result(@Nullable Receipt receipt, String failKey) {

        public boolean ok() {
            return receipt != null;
        }

        static Result fail(String key) {
            return new Result(null, key);
        }
    }

    /**
     * Players who chose not to pay with store credit. Kept in memory only, so everyone pays with
     * credit by default.
     */
    private static final Set<UUID> NO_CREDIT = new HashSet<>();

    public static boolean wants(UUID player) {
        return !NO_CREDIT.contains(player);
    }

    public static void setWants(UUID player, boolean on) {
        if (on) {
            NO_CREDIT.remove(player);
        } else {
            NO_CREDIT.add(player);
        }
    }

    /** When each player's request to {@link #pay} was last made, by epoch millis. */
    private static final Map<UUID, Long> PAYING = new HashMap<>();

    /** How long a request is held against the same player before another one is let through. */
    private static final long PAYING_MS = 60_000L;

    /** Drops a player's in flight marker. */
    public static void forget(UUID player) {
        PAYING.remove(player);
    }

    /**
     * The tickets this player holds that can pay for something in {@code place}, the one running out
     * soonest first.
     */
    public static List<Usable> usable(ServerPlayer player, CreditPlace place) {
        long now = StoreCredit.now();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);

        Map<String, Usable> found = new LinkedHashMap<>();
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            String serial = StoreCredit.isTicket(s) ? StoreCredit.serialOf(s) : "";
            // A serial held in several slots is counted once; the first slot found wins.
            if (serial.isEmpty() || found.containsKey(serial)) {
                continue;
            }

            CreditTicket t = ledger.ticket(serial);
            CreditKind k = t == null ? null : ledger.kind(t.kind);
            if (t == null || k == null || t.voided || t.left <= 0 || !t.usableBy(player.m_20148_())
                    || t.expired(k, now) || !place.coveredBy(k)) {
                continue;
            }

            // The ticket's own end if it has one; otherwise a ticket with a duration would end a whole
            // duration from now, and one without a duration never runs out.
            long end = t.endsMs(k);
            long runsOut = end > 0 ? end
                    : k.durationMs > 0 ? now + k.durationMs : Long.MAX_VALUE;
            found.put(serial, new Usable(t, k, runsOut));
        }

        List<Usable> out = new ArrayList<>(found.values());
        // Ties fall back to the smaller balance and then the serial, so the order is fixed. draw
        // and the summaries both rely on this order to pick the same tickets.
        out.sort(Comparator.comparingLong(Usable::runsOut)
                .thenComparingLong(u -> u.ticket().left)
                .thenComparing(u -> u.ticket().serial));
        return out;
    }

    /** The total credit this player can spend in {@code place}. */
    public static long available(ServerPlayer player, CreditPlace place) {
        long sum = 0;
        for (Usable u : usable(player, place)) {
            sum += u.ticket().left;
        }
        return sum;
    }

    /**
     * Pays {@code price}, taking credit first and the bank for the rest. See the class doc for the
     * order.
     *
     * @param from   who it is paid to, for the bill
     * @param what   what it was paid for
     * @param then   gets the outcome
     */
    public static void pay(ServerPlayer player, long price, CreditPlace place, String from, String what,
                           Consumer<Result> then) {
        pay(player, price, place, from, what, "", "", then);
    }

    /**
     * Pays {@code price}, taking credit first and the bank for the rest. The bank half is charged
     * first; the credit is drawn only once that has gone through.
     *
     * <p>If the credit cannot be drawn, or the player walks off while the bank half runs, the money
     * taken from the bank is given back.
     *
     * @param shopId shop id for the bank row, or empty
     * @param itemId bare catalog item id, or empty
     */
    public static void pay(ServerPlayer player, long price, CreditPlace place, String from, String what,
                           String shopId, String itemId, Consumer<Result> then) {
        // A price of zero or less succeeds at once with an empty receipt, before any hold or busy
        // check.
        if (price <= 0) {
            then.accept(new Result(new Receipt(player.m_20148_(), 0, 0, List.of(), "", 0, false), ""));
            return;
        }

        // One purchase at a time. Every outcome below is asynchronous, so a second request while the
        // first is still waiting would spend against the same credit. Rejecting it is harmless.
        UUID id = player.m_20148_();
        Long since = PAYING.get(id);
        // A hold older than PAYING_MS is ignored, so a request whose outcome never came back
        // blocks the player for at most a minute. For example, a hold set at t stops a request at
        // t+59999 but not one at t+60000.
        if (since != null && System.currentTimeMillis() - since < PAYING_MS) {
            then.accept(Result.fail("busy"));
            return;
        }

        // The split is fixed here. With price 500 and 320 usable, credit is 320 and bank is 180.
        // With 800 usable, credit is 500 and bank is 0.
        long credit = Math.min(price, available(player, place));
        long bank = price - credit;
        // The network is needed only when credit is involved, so a payment the bank covers alone
        // still goes ahead without it.
        if (credit > 0 && CreditSync.down()) {
            then.accept(Result.fail("unreachable"));
            return;
        }

        long started = System.currentTimeMillis();
        // The hold is taken only after the cheap checks, so a "busy" or "unreachable" answer never
        // holds the player.
        PAYING.put(id, started);
        // The unlock is conditional on this request still being the current one, so a stale request
        // cannot clear its successor's hold.
        Consumer<Result> done = r -> {
            // The two-argument remove clears the entry only while it still holds this request's
            // start time.
            PAYING.remove(id, started);
            then.accept(r);
        };

        Log log = new Log(from, what, shopId, itemId);
        if (bank <= 0) {
            draw(player, credit, 0, place, log, done);
            return;
        }

        // The bank half runs first and the credit waits on it.
        Bank.take(player.f_8924_, id, bank, BankTransaction.Type.BOUGHT, from,
                credit > 0 ? what + " (" + Bank.format(credit) + " of it with store credit)" : what,
                shopId, itemId, answer -> {
                    if (!answer.ok()) {
                        done.accept(Result.fail(answer.key()));
                        return;
                    }

                    // If the credit half fails, or the player has walked away, the bank has already
                    // taken the pieces: give them back.
                    Consumer<Result> refundBank = r -> {
                        // Only a failed result gives the money back; a successful draw passes
                        // straight through. If the give-back itself fails it is only logged, and
                        // the caller still sees the original failure key.
                        if (!r.ok()) {
                            Bank.give(player.f_8924_, id, bank, BankTransaction.Type.SOLD, from,
                                    what + " (refunded: " + r.failKey() + ")", back -> {
                                        if (!back.ok()) {
                                            BSPCore.LOGGER.error("Store credit: could not give {} pieces"
                                                            + " back to {} after a payment that did not go"
                                                            + " through ({}): {}",
                                                    bank, id, r.failKey(), back.key());
                                        }
                                    });
                        }
                        done.accept(r);
                    };

                    // The player may have walked off while the bank half ran.
                    if (gone(player)) {
                        refundBank.accept(Result.fail("gone"));
                        return;
                    }

                    // The bank amount is passed on only so the receipt and bill lines can show it;
                    // the credit path never charges the bank.
                    draw(player, credit, bank, place, log, refundBank);
                });
    }

    /** Whether the player has left the shop while a payment was in flight. */
    private static boolean gone(ServerPlayer player) {
        return Shops.gone(player);
    }

    /** Where a payment was paid to, for what, carried through for the bill. */
    private record Log(String from, String what, String shopId, String itemId) {
    }

    /** One slice of the plan: a ticket, how much it gives, and whether it is still unused. */
    private record Take(Usable ticket, long pieces, boolean first) {
    }

    /**
     * Takes {@code credit} pieces off the player's tickets. Tickets are named before they are debited,
     * so a payment is made against one consistent view of what is held.
     */
    private static void draw(ServerPlayer player, long credit, long bank, CreditPlace place, Log log,
                             Consumer<Result> then) {
        if (credit <= 0) {
            then.accept(new Result(new Receipt(player.m_20148_(), 0, bank, List.of(), "", 0, false), ""));
            return;
        }

        // Name exactly which tickets will be spent and how much.
        List<Take> plan = new ArrayList<>();
        long need = credit;
        // The tickets are looked up again rather than reused from pay, because the bank half may
        // have taken time and what is held may have changed.
        for (Usable u : usable(player, place)) {
            if (need <= 0) {
                break;
            }
            long take = Math.min(need, u.ticket().left);
            // A ticket with no first-use time is marked here, so finish can send the started
            // notice for it.
            plan.add(new Take(u, take, u.ticket().firstUseMs <= 0));
            need -= take;
        }

        // The credit was counted earlier; if there is no longer enough, nothing is spent.
        if (need > 0) {
            then.accept(Result.fail("changed"));
            return;
        }

        MinecraftServer server = player.f_8924_;
        if (!CreditSync.on()) {
            // Without the network the local ledger is spent directly.
            long now = StoreCredit.now();
            for (Take t : plan) {
                CreditTicket ticket = t.ticket().ticket();
                if (t.first()) {
                    ticket.firstUseMs = now;
                }
                // An unowned ticket becomes the payer's.
                if (ticket.owner == null) {
                    ticket.owner = player.m_20148_();
                    ticket.ownerName = player.m_36316_().getName();
                }
                // take never exceeds left, so a balance goes to zero at the lowest, never below.
                ticket.left -= t.pieces();
            }
            CreditLedger.get(server).m_77762_();
            then.accept(finish(player, plan, credit, bank, log, now));
            return;
        }

        // On the network the store spends every claim in one step and stamps the time itself.
        List<CreditStore.Claim> claims = new ArrayList<>();
        List<String> serials = new ArrayList<>();
        for (Take t : plan) {
            claims.add(new CreditStore.Claim(t.ticket().ticket().serial, t.pieces(),
                    t.ticket().kind().durationMs));
            serials.add(t.ticket().ticket().serial);
        }

        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        record Spent(long at, List<CreditTicket> rows) {
        }
        CreditSync.run("spend store credit", s -> {
            // A negative time means nothing was spent. The tickets are still read back so the
            // cache matches the store either way.
            long at = s.spend(claims, id, name);
            // Read the tickets back as the store now has them.
            List<CreditTicket> rows;
            try {
                rows = s.readTickets(serials);
            } catch (Exception e) {
                BSPCore.LOGGER.warn("Store credit: spent, but could not read the tickets back: {}",
                        e.toString());
                rows = null;
            }
            return new Spent(at, rows);
        }, "t:" + String.join(",", serials), spent -> {
            // A null result means the task produced nothing; it is reported as unreachable.
            if (spent == null) {
                then.accept(Result.fail("unreachable"));
                return;
            }
            CreditLedger ledger = CreditLedger.get(server);
            if (spent.rows() == null) {
                // The tickets could not be read back: apply a successful spend locally, then reload
                // them.
                if (spent.at() >= 0) {
                    for (Take t : plan) {
                        CreditTicket ticket = t.ticket().ticket();
                        if (t.first()) {
                            ticket.firstUseMs = spent.at();
                        }
                        if (ticket.owner == null) {
                            ticket.owner = id;
                            ticket.ownerName = name;
                        }
                        ticket.left -= t.pieces();
                    }
                    ledger.m_77762_();
                }
                CreditSync.reload(server, serials, null);
            } else {
                for (CreditTicket row : spent.rows()) {
                    ledger.adoptTicket(row);
                }
            }

            // This runs after the rows have been adopted, so the refreshed items show the store's
            // current balances.
            if (spent.at() < 0) {
                StoreCredit.refreshHeld(player);
                then.accept(Result.fail("changed"));
                return;
            }
            then.accept(finish(player, plan, credit, bank, log, spent.at()));
        });
    }

    /**
     * What both paths end in: the bill lines, the starting notices, and the receipt. {@code now} is
     * the time stamped on the bill lines.
     */
    private static Result finish(ServerPlayer player, List<Take> plan, long credit, long bank, Log log,
                                 long now) {
        String from = log.from();
        String what = log.what();
        MinecraftServer server = player.f_8924_;
        CreditLedger ledger = CreditLedger.get(server);
        List<Part> parts = new ArrayList<>();
        CreditTicket last = null;
        CreditKind lastKind = null;

        for (Take t : plan) {
            // The ledger's row is preferred, because on the network path it holds the balance
            // after the spend. The planned copy is used only if the ledger no longer has the
            // serial.
            CreditTicket ticket = ledger.ticket(t.ticket().ticket().serial);
            if (ticket == null) {
                ticket = t.ticket().ticket();
            }
            CreditKind kind = t.ticket().kind();

            parts.add(new Part(ticket.serial, t.pieces()));
            last = ticket;
            lastKind = kind;

            // Only the first line of a payment made wholly with credit opens with the item. Every
            // other line is marked as store credit toward it.
            String line = bank <= 0 && parts.size() == 1
                    ? what + " with store credit: " + Bank.format(t.pieces()) + " pieces from "
                            + kind.name + " #" + ticket.serial
                    : "store credit for " + what + ": " + Bank.format(t.pieces()) + " pieces from "
                            + kind.name + " #" + ticket.serial;

            Bank.record(server, player.m_20148_(), new BankTransaction(now, BankTransaction.Type.BOUGHT,
                    from, line, 0, 0, 0, Bank.serverId(), log.shopId(), log.itemId()));

            BSPCore.LOGGER.info("Store credit: {} paid {} pieces with ticket {} ({}), {} left, at {} for {}",
                    player.m_36316_().getName(), t.pieces(), ticket.serial, ticket.kind, ticket.left,
                    from, what);

            // Only a ticket spent for the first time, of a kind with a duration, gets the started
            // message and notice.
            if (t.first() && kind.durationMs > 0) {
                player.m_5661_(Component.m_237110_("message.bsp_core.credit.started",
                                kind.name, Bank.format(ticket.left), StoreCredit.date(ticket.endsMs(kind)))
                        .m_130940_(ChatFormatting.GOLD), false);
                StoreCredit.notice(player, new CreditNoticePacket(
                        false, kind.name, kind.colour, kind.mark, ticket.left, ticket.endsMs(kind)));
            }

            if (ticket.left <= 0) {
                // Spent out: the ticket item is taken away.
                StoreCredit.takeAway(player, ticket.serial);
                player.m_5661_(Component
                        .m_237110_("message.bsp_core.credit.used_up", kind.name)
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        }

        StoreCredit.refreshHeld(player);
        // credit is positive whenever this runs, so the plan has at least one entry and last is
        // set. The name and balance on the receipt are those of the last ticket drawn.
        return new Result(new Receipt(player.m_20148_(), credit, bank, List.copyOf(parts),
                lastKind.name, last.left, last.left <= 0), "");
    }

    /**
     * Gives back what a payment took. The bank half always goes back; each ticket's share goes back
     * only if the ticket still exists, is not voided and has not expired, and is lost otherwise.
     */
    public static void refund(MinecraftServer server, Receipt receipt, String why) {
        CreditLedger ledger = CreditLedger.get(server);
        long now = StoreCredit.now();

        List<Part> back = new ArrayList<>();
        // Tickets that were empty: their items were taken away and have to be handed back.
        Set<String> wereEmpty = new HashSet<>();
        // Whether a ticket was empty is read before any pieces go back, because finish took the
        // item away once left reached zero.
        for (Part p : receipt.parts()) {
            CreditTicket t = ledger.ticket(p.serial());
            CreditKind k = t == null ? null : ledger.kind(t.kind);
            if (t == null || k == null || t.voided || t.expired(k, now)) {
                BSPCore.LOGGER.info("Store credit refund of {} pieces to ticket {} lost: the ticket is"
                        + " gone ({})", p.pieces(), p.serial(), why);
                continue;
            }
            back.add(p);
            if (t.left <= 0) {
                wereEmpty.add(p.serial());
            }
        }

        // The bank half goes back whatever happens to the tickets; a failure there is only logged.
        if (receipt.bank() > 0) {
            Bank.give(server, receipt.player(), receipt.bank(), BankTransaction.Type.SOLD, "Store credit",
                    "refund: " + why, r -> {
                        if (!r.ok()) {
                            BSPCore.LOGGER.warn("Could not give {} pieces back to {} ({})",
                                    receipt.bank(), receipt.player(), why);
                        }
                    });
        }

        if (back.isEmpty()) {
            return;
        }

        if (!CreditSync.on()) {
            for (Part p : back) {
                // Each part was checked against the ledger above, so the ticket is present here.
                ledger.ticket(p.serial()).left += p.pieces();
            }
            ledger.m_77762_();
            handBack(server, receipt.player(), back, wereEmpty);
            return;
        }

        List<String> serials = new ArrayList<>();
        back.forEach(part -> serials.add(part.serial()));
        CreditSync.run("refund store credit", s -> {
            for (Part part : back) {
                // A refused refund is logged and skipped; the rest still go back, and every ticket
                // is read back.
                if (!s.refund(part.serial(), part.pieces())) {
                    BSPCore.LOGGER.info("Store credit refund of {} pieces to ticket {} lost: voided on"
                            + " the network ({})", part.pieces(), part.serial(), why);
                }
            }
            return s.readTickets(serials);
        }, "t:" + String.join(",", serials), rows -> {
            // If nothing could be written or read, no items are handed back.
            if (rows == null) {
                BSPCore.LOGGER.error("Store credit refund to {} could not be written ({}): {}",
                        receipt.player(), why, back);
                return;
            }
            rows.forEach(ledger::adoptTicket);

            // Items are handed back after the rows are adopted, so the check on left sees the
            // refunded balance.
            handBack(server, receipt.player(), back, wereEmpty);
        });
    }

    /**
     * Gives a new item for every refunded ticket whose item had been taken away, straight to the
     * player if online, by delivery otherwise.
     */
    private static void handBack(MinecraftServer server, UUID player, List<Part> back,
                                 Set<String> wereEmpty) {
        CreditLedger ledger = CreditLedger.get(server);
        ServerPlayer online = server.m_6846_().m_11259_(player);
        for (Part p : back) {
            CreditTicket t = ledger.ticket(p.serial());
            // An item is given again only for a ticket that was empty and now has pieces. A ticket
            // whose refund was refused stays at zero and gets nothing.
            if (t != null && wereEmpty.contains(p.serial()) && t.left > 0) {
                ItemStack item = StoreCredit.itemOf(t, ledger.kind(t.kind));
                if (online != null) {
                    AdminService.giveItems(online, List.of(item),
                            "message.bsp_core.credit.refunded");
                } else {
                    AdminService.deliver(server, player, List.of(item),
                            "message.bsp_core.credit.refunded");
                }
            }
        }

        if (online != null) {
            StoreCredit.refreshHeld(online);
        }
    }

    /** Drops every in flight marker. */
    public static void clearWaiting() {
        PAYING.clear();
    }

    /** One ticket that could pay for a purchase, paired with its kind and when it runs out. */
    public record Usable(CreditTicket ticket, CreditKind kind, long runsOut) {
    }
}
