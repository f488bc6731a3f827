package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspBounties;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyDb;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.NetworkBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketDb;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Bounties with a database behind them: this server keeps a copy of the board,
 * but the database is what all the servers agree on. A memory version of the
 * database stands in, so the tests say what the real one says: who is on the
 * board, what moved between the banks, and that a try that failed never becomes
 * many tries.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyNetworkGameTests {

    private static final String EMPTY = "empty";
    /**
     * H is one hour in milliseconds (3_600_000) and D is one day (86_400_000).
     */
    private static final long H = 3_600_000L, D = 86_400_000L;

    /** How the pretend database fails one call, the way the real ones can. */
    enum Fail {
        NONE,
        /** Nothing went in: try again. */
        UNTOUCHED,
        /** The call went through, but the answer never arrived. */
        LOST
    }

    /** The database, in memory: the same rules, held in tables, with its failures. */
    static final class MemDb implements BountyDb {

        final Map<String, Bounty> open = new LinkedHashMap<>();
        final List<BountyStore.Closed> closed = new ArrayList<>();
        final Map<UUID, Long> bank = new HashMap<>();
        final Map<UUID, List<ItemStack>> boxes = new HashMap<>();
        Fail next = Fail.NONE;
        boolean askFails;

        private void before() throws Exception {
            // An untouched failure throws before any table changes, so the caller may safely try
            // again. It resets itself, so exactly one call fails.
            if (next == Fail.UNTOUCHED) {
                next = Fail.NONE;
                throw new MarketDb.Untouched("gametest");
            }
        }

        /** What a lost answer looks like: it happened, but we never knew. */
        private BountyDb.Done after(BountyDb.Done d) throws Exception {
            // A lost answer fires only after the tables have changed, so the call really happened.
            // The caller sees an SQLException and cannot tell this from a failure that changed
            // nothing; it must ask with placed() instead. The flag resets, so only one call fails.
            if (next == Fail.LOST) {
                next = Fail.NONE;
                throw new SQLException("answer lost (gametest)");
            }
            return d;
        }

        /**
         * Refuses to go below zero and changes nothing when it refuses. Each entry records the
         * balance after the move.
         */
        private boolean move(UUID id, long delta, List<BountyDb.Moved> moved) {
            long have = bank.getOrDefault(id, 0L);
            if (have + delta < 0) return false;
            bank.put(id, have + delta);
            moved.add(new BountyDb.Moved(id, have + delta, new BankTransaction(
                    System.currentTimeMillis(), BankTransaction.Type.BOUNTY, "test", "test", delta, -1, 0, "test")));
            return true;
        }

        /**
         * Nothing is given for zero or negative amounts or to SERVER. Coin bounties go to the box
         * as stacks and add the receiver to got, which drives the box notice; others move bank
         * pieces.
         */
        private void give(Bounty b, UUID to, long n, List<BountyDb.Moved> moved, List<UUID> got) {
            if (n <= 0 || to.equals(Bounties.SERVER)) return;
            if (b.coins()) {
                boxes.computeIfAbsent(to, k -> new ArrayList<>()).addAll(Bounty.coinStacks(b.tier(), n));
                got.add(to);
            } else {
                move(to, n, moved);
            }
        }

        @Override
        public BountyDb.Done place(Bounty b, int maxOpen) throws Exception {
            before();
            // The open-bounty limit is checked before any money moves, so a refusal takes nothing.
            if (open.values().stream().filter(x -> x.placer.equals(b.placer)).count() >= maxOpen)
                return BountyDb.Done.no("too_many");
            List<BountyDb.Moved> moved = new ArrayList<>();
            // Coin bounties and SERVER placers pay nothing from the bank here. Otherwise held plus
            // fee comes out in one move, or the call fails with "short".
            if (!b.coins() && !b.placer.equals(Bounties.SERVER))
                if (!move(b.placer, -(b.held() + b.fee), moved)) return BountyDb.Done.no("short");
            move(Market.POT, b.fee, moved);
            open.put(b.id, b);
            return after(new BountyDb.Done("ok", b, false, moved, List.of()));
        }

        @Override
        public boolean placed(String id) throws Exception {
            // askFails is separate from next: it makes placed() throw on every call until cleared,
            // so a lost answer cannot be settled while it is set.
            if (askFails) throw new SQLException("cannot ask (gametest)");
            // Closed bounties count as placed too, so one that was placed and already ended is
            // never handed back.
            return open.containsKey(id) || closed.stream().anyMatch(e -> e.bounty().id.equals(id));
        }

        @Override
        public List<Bounty> open() throws Exception {
            before();
            // Reversing insertion order makes the list newest first.
            List<Bounty> out = new ArrayList<>(open.values());
            Collections.reverse(out);
            return out;
        }

        @Override
        public List<BountyStore.Closed> closed(int limit) {
            // The limit is ignored. The list is already newest first because each close is
            // inserted at index 0.
            return new ArrayList<>(closed);
        }

        @Override
        public BountyDb.Done accept(String id, Bounty.Hunter hunter, int maxPerHunter, long now) throws Exception {
            before();
            Bounty b = open.get(id);
            if (b == null || b.endedBy(now)) return BountyDb.Done.no("gone");
            if (b.hasHunter(hunter.id())) return BountyDb.Done.no("already", b);
            if (open.values().stream().filter(x -> x.hasHunter(hunter.id())).count() >= maxPerHunter)
                return BountyDb.Done.no("too_many", b);
            Bounty after = b.withHunter(hunter);
            open.put(id, after);
            return after(new BountyDb.Done("ok", after, false, List.of(), List.of()));
        }

        @Override
        public BountyDb.Done abandon(String id, UUID hunter) throws Exception {
            before();
            Bounty b = open.get(id);
            if (b == null) return BountyDb.Done.no("gone");
            Bounty after = b.withoutHunter(hunter);
            open.put(id, after);
            return after(new BountyDb.Done("ok", after, false, List.of(), List.of()));
        }

        @Override
        public BountyDb.Done end(String id, BountyStore.Ending e, String by, long now) throws Exception {
            before();
            Bounty b = open.remove(id);
            if (b == null) return BountyDb.Done.no("gone");
            List<BountyDb.Moved> moved = new ArrayList<>();
            List<UUID> got = new ArrayList<>();
            // The held amount goes back to the placer unless the ending is REMOVED_NO_REFUND. The
            // fee is never returned here.
            if (e != BountyStore.Ending.REMOVED_NO_REFUND) give(b, b.placer, b.held(), moved, got);
            closed.add(0, new BountyStore.Closed(b, e, now, null, "", by, false));
            return after(new BountyDb.Done("ok", b, false, moved, got));
        }

        @Override
        public BountyDb.Done claim(String id, UUID hunter, String hunterName, long killMs, long now) throws Exception {
            before();
            Bounty b = open.get(id);
            if (b == null) return BountyDb.Done.no("gone");
            if (!b.hasHunter(hunter)) return BountyDb.Done.no("not_hunter", b);
            // The claim is judged by the time of the kill, not by now, so a retried kill keeps its
            // original standing.
            if (b.endedBy(killMs)) return BountyDb.Done.no("ended", b);
            open.remove(id);
            List<BountyDb.Moved> moved = new ArrayList<>();
            List<UUID> got = new ArrayList<>();
            // The bonus is decided by the kill time. An unearned bonus goes back to the placer,
            // while the reward goes to the hunter.
            boolean bonus = b.bonusLive(killMs);
            give(b, hunter, b.payFor(killMs), moved, got);
            if (b.bonus > 0 && !bonus) give(b, b.placer, b.bonus, moved, got);
            closed.add(0, new BountyStore.Closed(b, BountyStore.Ending.CLAIMED, now, hunter, hunterName, hunterName, bonus));
            return after(new BountyDb.Done("ok", b, bonus, moved, got));
        }

        @Override
        public BountyDb.Done extend(String id, long addMs, long now, long capMs) throws Exception {
            before();
            Bounty b = open.get(id);
            if (b == null) return BountyDb.Done.no("gone");
            // A negative result means the end would pass the cap, so the answer is "max" and the
            // end is left as it was.
            long ends = Bounties.extendedEnd(b.endsMs, addMs, now, capMs);
            if (ends < 0) return BountyDb.Done.no("max");
            open.put(id, b.withEnds(ends));
            // The old end from the database goes back with the answer, so the amount added can be
            // worked out from the database's own end.
            return after(new BountyDb.Done("ok", open.get(id), false, List.of(), List.of(), b.endsMs));
        }

        @Override
        public BountyDb.Done setNotes(String id, String notes) throws Exception {
            before();
            Bounty b = open.get(id);
            if (b == null) return BountyDb.Done.no("gone");
            open.put(id, b.withNotes(notes));
            return after(new BountyDb.Done("ok", open.get(id), false, List.of(), List.of()));
        }

        @Override
        public void sweep(long beforeMs) {
            // Drops closed records older than beforeMs. Open bounties are never touched.
            closed.removeIf(e -> e.closedMs() < beforeMs);
        }
    }

    private interface Body {
        void run(MinecraftServer server, MemDb db, NetworkBounties net, BountyLedger ledger, List<UUID> notices);
    }

    /** A network of one server: this test's memory and the database. */
    private static void run(GameTestHelper h, long now, Body body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemDb db = new MemDb();
        BountyLedger ledger = new BountyLedger();
        List<UUID> notices = new ArrayList<>();
        // Both executors run inline, so every callback has fired by the time its call returns. One
        // ledger serves every id, and box notices collect in the notices list.
        NetworkBounties net = new NetworkBounties(db, Runnable::run, Runnable::run, () -> {}, id -> ledger, notices::add);
        BountyStore oldB = Bounties.useStore(net);
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        Bounties.useLedger(ledger);
        Bounties.useClock(() -> now);
        Bounties.staffCheck = (id, name) -> false;
        Bounties.protectedCheck = id -> false;
        try {
            body.run(server, db, net, ledger, notices);
        } finally {
            Bounties.useStore(oldB);
            Market.useStore(oldM);
            Bounties.useLedger(null);
            Bounties.useClock(null);
            Bounties.staffCheck = null;
            Bounties.protectedCheck = null;
        }
        h.m_177412_();
    }

    private static ServerPlayer player(GameTestHelper h, MemDb db, long pieces) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MinecraftServer server = h.m_177100_().m_7654_();
        // The player starts with the same pieces in this server's bank and in the database, so the
        // two can be compared afterwards.
        Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), fresh -> {});
        Bank.set(server, p.m_20148_(), pieces, "gametest", fresh -> {});
        db.bank.put(p.m_20148_(), pieces);
        return p;
    }

    /**
     * Stands for another server writing straight to the database. The checked exception is wrapped
     * so lambdas can call it.
     */
    private static BountyDb.Done dbExtend(MemDb db, String id, long addMs, long now, long capMs) {
        try {
            return db.extend(id, addMs, now, capMs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private static Bounties.Result place(MinecraftServer server, ServerPlayer placer, Bounties.Ask ask) {
        // The result comes back through a callback. Because the executors run inline it is set
        // before return; it stays null if the callback never ran.
        Bounties.Result[] r = new Bounties.Result[1];
        Bounties.place(server, placer, ask, x -> r[0] = x);
        return r[0];
    }

    /**
     * Another server's extension lands in the database while this server's copy is
     * behind. An extension sends how much to add, and the database adds it to its
     * own end, so nothing is lost; the cap holds there too, and the copy follows
     * the database.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void an_extension_adds_to_the_end_in_the_database_even_when_this_servers_copy_is_behind(GameTestHelper h) {
        // A fixed start makes every expected end exact arithmetic.
        long start = 1_800_000_000_000L;
        run(h, start, (server, db, net, ledger, notices) -> {
            ServerPlayer placer = player(h, db, 100_000);
            UUID target = UUID.randomUUID();
            Bounties.Result placed = place(server, placer,
                    new Bounties.Ask(target, "Wanted", -1, 10_000, 0, 0, 2 * D, ""));
            h.m_246336_(placed != null && placed.key().equals("ok"), "placed: " + (placed == null ? null : placed.key()));
            String id = placed.bounty().id;
            // The latest end any extension may reach: start plus maxDays days.
            long cap = start + Bounties.maxDays() * D;

            // Another server adds a day directly in the database: this copy is behind.
            h.m_246336_(dbExtend(db, id, D, start, cap).ok()
                            && db.open.get(id).endsMs == start + 3 * D,
                    "the other server's day is in the database");
            // The other server's day went only to the database, so the copy still ends at start +
            // 2 D.
            h.m_246336_(net.open(server).get(0).endsMs == start + 2 * D, "this server's copy is still behind");

            // This server adds an hour on top of the other's day: it must not lose it,
            // and it shows in the log as added.
            List<String> logged = new ArrayList<>();
            Bounties.extendLogWatch = logged::add;
            try {
                BspBounties.Result[] r = new BspBounties.Result[1];
                // The hour is added to the database's end (start + 3 D), not to this copy's stale
                // end (start + 2 D). That gives start + 3 D + H.
                BspBounties.extend(server, id, H, "Mod (panel)", x -> r[0] = x);
                h.m_246336_(r[0] != null && r[0].ok()
                                && r[0].bounty().endsMs() == start + 3 * D + H
                                && db.open.get(id).endsMs == start + 3 * D + H,
                        "an hour on top of the other server's day, none lost: " + (r[0] == null ? null : r[0].bounty()));
                h.m_246336_(net.open(server).get(0).endsMs == start + 3 * D + H, "the copy follows the database");
                // Logged once, and as the hour that was sent, not as a day and an hour measured
                // from the stale copy.
                h.m_246336_(logged.size() == 1 && logged.get(0).startsWith("by 1 h 0 m, to end "),
                        "the log says an hour was added: " + logged);

                // A bounty this server never saw, real in the database, extends from
                // the database's end.
                Bounty elsewhere = new Bounty("bzzelse1", target, "Wanted", Bounties.SERVER,
                        "Server", -1, 5_000, 0, 0, 0, start, start + D, "", "other", List.of());
                // Written only to the database: this server's copy has never seen it.
                db.open.put(elsewhere.id, elsewhere);
                BspBounties.extend(server, elsewhere.id, H, "Mod (panel)", x -> r[0] = x);
                h.m_246336_(r[0].ok() && db.open.get(elsewhere.id).endsMs == start + D + H,
                        "extended from the database's record: " + r[0].key());

                // The cap holds in the database: past it is `max`, and nothing moves.
                h.m_246336_(dbExtend(db, id, 60 * D, start, cap).ok()
                                && db.open.get(id).endsMs == cap,
                        "the other server reached the cap");
                // The database is already at the cap, so one more hour must be refused and the end
                // must stay at cap.
                BspBounties.extend(server, id, H, "Mod (panel)", x -> r[0] = x);
                h.m_246336_(r[0].key().equals("max") && db.open.get(id).endsMs == cap,
                        "already at the cap: " + r[0].key());

                // And an id nobody placed is simply gone.
                h.m_246336_(dbExtend(db, "bnothere", H, start, cap).key().equals("gone"), "no such bounty: gone");
            } finally {
                // Clears the watcher even when an assertion fails.
                Bounties.extendLogWatch = null;
            }
        });
    }

    /**
     * On a network the board and the money live in the database; this server keeps
     * a copy of what it last read, and its bank copy follows what the database moved.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void on_a_network_the_database_moves_the_money_and_this_server_follows_it(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, db, net, ledger, notices) -> {
            ServerPlayer placer = player(h, db, 100_000);
            ServerPlayer hunter = player(h, db, 0);
            ServerPlayer target = player(h, db, 0);

            Bounties.Result r = place(server, placer,
                    new Bounties.Ask(target.m_20148_(), "T", -1, 20_000, 4_000, H, D, "notes"));
            h.m_246336_(r != null && r.ok(), "placed through the database: " + r);
            long fee = r.bounty().fee;
            // 100_000 - 20_000 reward - 4_000 bonus = 76_000, less the fee.
            h.m_246336_(db.bank.get(placer.m_20148_()) == 76_000 - fee, "the database took reward, bonus and fee");
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == db.bank.get(placer.m_20148_()),
                    "and this server's copy of the bank follows it");
            h.m_246336_(Bounties.open(server).size() == 1 && db.open.size() == 1, "the copy holds the bounty");

            // The hunter's accept goes through the database and shows in the copy.
            Bounties.Result[] accepted = new Bounties.Result[1];
            Bounties.accept(server, hunter.m_20148_(), "H", r.bounty().id, x -> accepted[0] = x);
            h.m_246336_(accepted[0].ok() && Bounties.open(server).get(0).hasHunter(hunter.m_20148_()),
                    "the copy shows the hunter");

            // The kill: reward and the live bonus.
            int[] claimed = {0};
            // The kill comes 30 minutes in, inside the one-hour bonus window, so the hunter gets
            // 20_000 + 4_000 = 24_000.
            Bounties.claimKill(server, target.m_20148_(), "T", hunter.m_20148_(), "H",
                    Bounties.now() + 30 * 60_000, x -> claimed[0] = x);
            h.m_246336_(claimed[0] == 1 && db.bank.get(hunter.m_20148_()) == 24_000
                            && Bank.pieces(server, hunter.m_20148_()) == 24_000,
                    "the claim pays reward and bonus");
            h.m_246336_(Bounties.open(server).isEmpty()
                            && net.closed(server).get(0).ending() == BountyStore.Ending.CLAIMED,
                    "off the board, in the history");

            // A coin bounty: the reward goes to the hunter's Collect box in the database.
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 10));
            Bounties.Result c = place(server, placer, new Bounties.Ask(target.m_20148_(), "T",
                    CoinTier.GOLD.ordinal(), 3, 0, 0, D, ""));
            Bounties.accept(server, hunter.m_20148_(), "H", c.bounty().id, x -> accepted[0] = x);
            Bounties.claimKill(server, target.m_20148_(), "T", hunter.m_20148_(), "H", Bounties.now(), x -> claimed[0] = x);
            // The 3 Gold reach the hunter through give(), which also queues the box notice.
            h.m_246336_(claimed[0] == 1
                            && db.boxes.get(hunter.m_20148_()).stream().mapToInt(ItemStack::m_41613_).sum() == 3
                            && notices.contains(hunter.m_20148_()),
                    "3 Gold coins in the hunter's Collect box in the database, and a box notice: " + notices);
        });
    }

    /**
     * A placing that failed before anything moved is simply not placed; one whose
     * answer was lost is settled by asking the database, and while that cannot be
     * asked the coins stay taken and the bounty is held in the ledger. Either way
     * nothing is taken or handed back twice.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_placing_that_failed_or_lost_its_answer_never_takes_twice_or_hands_back_twice(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, db, net, ledger, notices) -> {
            ServerPlayer placer = player(h, db, 100_000);
            UUID target = UUID.randomUUID();

            // Before anything moved: the database was never asked. Safe to try again.
            db.next = Fail.UNTOUCHED;
            // The database never took the call, so the result is "unreachable", the board is empty
            // and the balance is unchanged.
            Bounties.Result r = place(server, placer, new Bounties.Ask(target, "T", -1, 5_000, 0, 0, D, ""));
            h.m_246336_(r.key().equals("unreachable") && db.open.isEmpty()
                            && db.bank.get(placer.m_20148_()) == 100_000,
                    "nothing placed, nothing taken");

            // The database placed it but the answer was lost: found on the board, it stands.
            db.next = Fail.LOST;
            // The database placed it, but the answer was lost. placed() finds it, so the placing
            // stands.
            r = place(server, placer, new Bounties.Ask(target, "T", -1, 5_000, 0, 0, D, ""));
            h.m_246336_(r.ok() && db.open.size() == 1 && Bounties.open(server).size() == 1,
                    "the lost answer is settled as placed: " + r.key());

            // A coin try: the answer is lost AND the database cannot be asked.
            // The coins stay taken; the ledger holds the bounty until a refresh settles it.
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 10));
            int before = CoinWallet.totalValue(placer);
            // Lost answer plus a database that cannot be asked: the server cannot know whether it
            // placed, so it must neither refund nor forget.
            db.next = Fail.LOST;
            db.askFails = true;
            r = place(server, placer, new Bounties.Ask(target, "T", CoinTier.GOLD.ordinal(), 2, 0, 0, D, ""));
            h.m_246336_(r.key().equals("unsure") && ledger.unsure().size() == 1, "unsure, the bounty held here: " + r.key());
            h.m_246336_(CoinWallet.totalValue(placer) < before, "the coins stay taken (not handed back while unsure)");

            // The refresh finds it on the board: it went, and nothing comes back.
            db.askFails = false;
            // The bounty is found on the board, so the held entry is dropped and nothing goes to
            // the Collect box.
            net.refresh(server);
            h.m_246336_(ledger.unsure().isEmpty()
                            && Market.store(server).peekCollect(server, placer.m_20148_()).isEmpty(),
                    "found on the board: nothing comes back");

            // A held bounty the database never placed: its coins and fee go back to
            // the Collect box once.
            Bounty never = new Bounty("bnever1", target, "T", placer.m_20148_(), "P",
                    CoinTier.GOLD.ordinal(), 2, 1, Bounties.now() + H, 1_000,
                    Bounties.now(), Bounties.now() + D, "", Bank.serverId(), List.of());
            // This one is held in the ledger but was never put in the database. The refresh finds
            // it missing and returns its coins once: 2 Gold reward plus 1 Gold bonus make the 3
            // Gold, and the test expects the fee as 1 Copper.
            ledger.putUnsure(never);
            net.refresh(server);
            long gold = Market.store(server).peekCollect(server, placer.m_20148_()).stream()
                    .filter(st -> st.m_150930_(CoinTier.GOLD.coin())).mapToInt(ItemStack::m_41613_).sum();
            long copper = Market.store(server).peekCollect(server, placer.m_20148_()).stream()
                    .filter(st -> st.m_150930_(CoinTier.COPPER.coin())).mapToInt(ItemStack::m_41613_).sum();
            h.m_246336_(ledger.unsure().isEmpty() && gold == 3 && copper == 1,
                    "never placed: 3 Gold and the 1 Copper fee wait in the Collect box: "
                            + gold + ", " + copper);
        });
    }

    /**
     * A kill the database could not take is kept and tried again later. It is judged
     * by the kill's own time, not the retry's; a kill that is too old is dropped.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_kill_the_database_could_not_take_is_claimed_later_by_the_time_of_the_kill(GameTestHelper h) {
        long start = 1_800_000_000_000L;
        long[] now = {start};
        run(h, start, (server, db, net, ledger, notices) -> {
            // This test's clock can be moved, replacing the fixed one set by run.
            Bounties.useClock(() -> now[0]);
            ServerPlayer placer = player(h, db, 100_000);
            ServerPlayer hunter = player(h, db, 0);
            ServerPlayer target = player(h, db, 0);
            Bounty b = place(server, placer, new Bounties.Ask(target.m_20148_(), "T", -1, 8_000, 2_000, 5 * 60_000,
                    D, "")).bounty();
            Bounties.accept(server, hunter.m_20148_(), "H", b.id, x -> {});

            // One minute after placing, inside the 5 minute bonus window.
            long kill = now[0] + 60_000;
            db.next = Fail.UNTOUCHED;
            Bounties.claimKill(server, target.m_20148_(), "T", hunter.m_20148_(), "H", kill, x -> {});
            // The database refused untouched, so nothing was paid and the kill waits in the
            // ledger.
            h.m_246336_(db.bank.get(hunter.m_20148_()) == 0 && ledger.kills().size() == 1, "not paid yet; the kill is kept");

            // Eight minutes later: past the 5 minute bonus deadline by the retry's time.
            now[0] = start + 8 * 60_000;
            // The retry runs at minute 8, past the 5 minute bonus window, but the kill happened at
            // minute 1.
            h.m_246336_(Bounties.retryKills(server) == 1, "the kept kill is tried again");
            // 8_000 reward + 2_000 bonus = 10_000, which is only right if the kill's own time is
            // used.
            h.m_246336_(db.bank.get(hunter.m_20148_()) == 10_000 && ledger.kills().isEmpty(),
                    "paid with the bonus, judged by the kill's own time: " + db.bank.get(hunter.m_20148_()));

            // A kill far in the past is dropped.
            ledger.addKill(new BountyLedger.PendingKill(target.m_20148_(), "T", hunter.m_20148_(), "H",
                    now[0] - 600_000 - 1));
            // The kill is ten minutes and one millisecond old; the test expects it dropped without
            // any claim.
            h.m_246336_(Bounties.retryKills(server) == 0 && ledger.kills().isEmpty(), "an old kill is dropped");
        });
    }

    /**
     * A refresh takes in bounties placed and closed on other servers, keeps this
     * server's own, and a failed read changes nothing.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_refresh_keeps_this_servers_own_changes_made_while_it_read(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, db, net, ledger, notices) -> {
            ServerPlayer placer = player(h, db, 100_000);
            UUID target = UUID.randomUUID();
            Bounty mine = place(server, placer, new Bounties.Ask(target, "T", -1, 2_000, 0, 0, D, "")).bounty();

            // Another server placed one.
            Bounty theirs = new Bounty("btheirs1", target, "T", UUID.randomUUID(), "Other",
                    -1, 3_000, 0, 0, 150, Bounties.now(), Bounties.now() + D, "", "other", List.of());
            db.open.put(theirs.id, theirs);
            net.refresh(server);
            h.m_246336_(Bounties.open(server).size() == 2, "the other server's bounty shows after a refresh");

            // And one that closed on the other side goes with it.
            db.open.remove(theirs.id);
            // Gone from the database means gone from the copy, and this server's own bounty stays.
            net.refresh(server);
            h.m_246336_(Bounties.open(server).size() == 1 && Bounties.open(server).get(0).id.equals(mine.id),
                    "and goes when it closed elsewhere");

            // A read that fails changes nothing.
            db.next = Fail.UNTOUCHED;
            // The read throws before returning, and the copy keeps what it had.
            net.refresh(server);
            h.m_246336_(Bounties.open(server).size() == 1, "a failed read changes nothing");
        });
    }
}
