/*
 * Runs game tests for buy orders. The first two tests swap the global market and order stores for
 * local stores backed by in-memory ledgers. They then place, fill and cancel orders through
 * BuyOrders and compare bank balances, the tax pot, Collect boxes and the open-order list with
 * worked figures. The third test points two NetworkOrders instances at one FakeOrderDb to play two
 * servers sharing a database, including a lost answer, a failed commit, an unreachable database
 * and a refused cancel. Each test saves the stores that useStore returns and puts them back in a
 * finally block, so the stores it swapped in do not outlive it.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.LocalOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketDb;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.market.NetworkOrders;
import com.tortavik.bsp_core.market.OrderDb;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.market.OrderStore;
import com.tortavik.bsp_core.market.OrderSummary;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Buy orders: {@code BuyOrders} on one server, and {@code NetworkOrders}
 *  against a fake database shared by several servers. */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class OrderGameTests {

    private static final String EMPTY = "empty";

    /**
     * Every test and helper below gets the server through this one chain.
     */
    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /**
     * Makes a survival mock player, ensures a bank account for it, then sets its balance to the
     * given pieces. Each player therefore starts from a known balance, and any later balance is
     * exactly what the test moved. Both callbacks are ignored.
     */
    private static ServerPlayer player(GameTestHelper h, long pieces) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        Bank.ensure(server(h), p.m_20148_(), p.m_36316_().getName(), g -> {});
        Bank.set(server(h), p.m_20148_(), pieces, "gametest", r -> {});
        return p;
    }

    /**
     * Turns the callback-style BuyOrders.place into a return value through a one-element array.
     * The answer is read right after the call, so this gives null unless the store has already
     * called back by then.
     */
    private static OrderStore.Answer place(MinecraftServer server, ServerPlayer buyer, Item item,
                                            int count, long each) {
        OrderStore.Answer[] a = new OrderStore.Answer[1];
        BuyOrders.place(server, buyer.m_20148_(), buyer.m_36316_().getName(), item, count, each,
                x -> a[0] = x);
        return a[0];
    }

    /**
     * Same pattern as place. The whole ServerPlayer is passed so the store can take the items out
     * of the seller's inventory.
     */
    private static OrderStore.Answer fill(MinecraftServer server, ServerPlayer seller, String id, int count) {
        OrderStore.Answer[] a = new OrderStore.Answer[1];
        BuyOrders.fill(server, seller, id, count, x -> a[0] = x);
        return a[0];
    }

    /**
     * Sums every inventory slot holding the item, named or not, unlike BuyOrders.carried. After
     * the first fill below, slots of 30, 7 and a named 5 leave 5, which is the named stack.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_150930_(item)) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    /**
     * Total item count across a box's stacks, so one stack of 37 counts as 37.
     */
    private static int count(List<ItemStack> box) {
        return box.stream().mapToInt(ItemStack::m_41613_).sum();
    }

    // ---- one server, no network ----------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void buy_orders_hold_the_price_fill_bit_by_bit_and_give_back_what_is_left(GameTestHelper h) {
        MinecraftServer server = server(h);
        // Kept as locals so the test can read the Collect boxes and the open orders directly, not
        // only through BuyOrders.
        MarketLedger boxes = new MarketLedger();
        OrderLedger ledger = new OrderLedger();
        // useStore hands back the store it replaces, which is saved for the finally block. Both
        // swaps come before any order is made so that every call below hits these ledgers.
        MarketStore oldMarket = Market.useStore(new LocalMarket(boxes));
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(ledger));
        try {
            // Only the buyer has money, so any balance the sellers end with is exactly what their
            // fills paid.
            ServerPlayer buyer = player(h, 1000L);
            ServerPlayer seller = player(h, 0L);
            ServerPlayer other = player(h, 0L);
            // The pot may already hold pieces, so tax is checked as the rise over this snapshot.
            long pot = Market.pot(server);

            // a Shatter Totem and a Totem Core cannot be ordered
            h.m_246336_(place(server, buyer, ModItems.SHATTER_TOTEM.get(), 1, 10).key().equals("refused"),
                    "a Shatter Totem cannot be ordered");
            h.m_246336_(place(server, buyer, ModItems.TOTEM_CORE.get(), 1, 10).key().equals("refused"),
                    "nor a Totem Core");
            // an operator's block cannot be ordered either
            h.m_246336_(place(server, buyer, Items.f_42116_, 1, 10).key().equals("refused"),
                    "nor an operator's block");

            // limits
            h.m_246336_(place(server, buyer, Items.f_41982_, 0, 10).key().equals("count"),
                    "at least one");
            // One item more than maxStacks full stacks of a 64-stack item, the first count over
            // the limit.
            h.m_246336_(place(server, buyer, Items.f_41982_, Market.maxStacks() * 64 + 1, 1).key().equals("count"),
                    "at most " + Market.maxStacks() + " stacks");
            h.m_246336_(BuyOrders.maxCount(BuyOrders.plain(Items.f_42390_)) == Market.maxStacks(),
                    "of a tool, that is one per stack");
            // A price of 0 is refused as "price" before the bank is looked at.
            h.m_246336_(place(server, buyer, Items.f_41982_, 64, 0).key().equals("price"),
                    "at least a piece each");
            // 64 at 100 each needs 6400 pieces, more than the 1000 the buyer has, so the answer is
            // "short".
            h.m_246336_(place(server, buyer, Items.f_41982_, 64, 100).key().equals("short"),
                    "the whole price must be in the bank");
            // The refusals above must leave the balance at 1000 and open no order.
            h.m_246336_(Bank.pieces(server, buyer.m_20148_()) == 1000L && ledger.open().isEmpty(),
                    "nothing refused cost anything");

            // place: the whole price is held at once
            OrderStore.Answer a = place(server, buyer, Items.f_41982_, 64, 12);
            h.m_246336_(a.ok() && a.order() != null && ledger.open().size() == 1, "placed: " + a);
            BuyOrder order = a.order();
            // The whole price is taken at placement: 64 x 12 = 768 held, and 1000 - 768 = 232 left
            // in the bank.
            h.m_246336_(Bank.pieces(server, buyer.m_20148_()) == 232L
                            && order.held() == 768L,
                    "768 pieces held for it");
            // the end is fixed at placement
            h.m_246336_(order.endsMs - order.placedMs
                            == Market.listingDays() * 24L * 60L * 60L * 1000L,
                    "it lasts " + Market.listingDays() + " days");

            // what is carried is every plain stack of the item; named ones
            // do not count
            seller.m_150109_().m_6836_(0, new ItemStack(Items.f_41982_, 30));
            seller.m_150109_().m_6836_(1, new ItemStack(Items.f_41982_, 7));
            ItemStack named = new ItemStack(Items.f_41982_, 5);
            named.m_41714_(Component.m_237113_("Prickles"));
            // Slot 2 holds the named stack, so carried counts only 30 + 7 = 37 from slots 0 and 1.
            seller.m_150109_().m_6836_(2, named);
            h.m_246336_(BuyOrders.carried(seller, order) == 37,
                    "37 plain cactus carried, the named ones not: " + BuyOrders.carried(seller, order));

            // the buyer cannot fill their own order
            h.m_246336_(fill(server, buyer, order.id, 5).key().equals("own"),
                    "the buyer cannot fill their own order");
            // other has no cactus yet, so the fill answers "none" before anything moves.
            h.m_246336_(fill(server, other, order.id, 5).key().equals("none"),
                    "someone with none sends nothing");

            // 50 asked, 37 carried: 37 are taken, nothing comes back, and the
            // order is still open for the next seller
            a = fill(server, seller, order.id, 50);
            // 37 x 12 = 444 paid from the hold. The seller started at 0, so they must end at 444
            // minus the order tax, and the pot must rise by that tax.
            long pay = 37 * 12L;
            long tax = BuyOrders.tax(pay);
            h.m_246336_(a.ok() && a.sent() == 37 && a.back() == 0 && !a.closed(), "37 sent: " + a);
            h.m_246336_(Bank.pieces(server, seller.m_20148_()) == pay - tax
                            && Market.pot(server) == pot + tax,
                    "the seller got " + (pay - tax) + ", the pot " + tax);
            // Of the 42 cactus, 37 plain ones left, and the 5 remaining are the named stack still
            // in slot 2.
            h.m_246336_(count(seller, Items.f_41982_) == 5 && seller.m_150109_().m_8020_(2).m_41788_(),
                    "the named cactus stayed");
            // what was sent goes to the buyer's Collect box
            h.m_246336_(count(boxes.peekCollect(buyer.m_20148_())) == 37,
                    "the buyer's Collect box holds the 37");

            // the rest are still wanted, their price still held
            BuyOrder now = ledger.get(order.id);
            // 64 - 37 = 27 still to go, and the hold shrinks to match: 27 x 12 = 324.
            h.m_246336_(now != null && now.filled == 37 && now.toGo() == 27
                            && now.held() == 27 * 12L,
                    "27 still wanted, their price still held");

            // a second seller finishes it
            other.m_150109_().m_6836_(0, new ItemStack(Items.f_41982_, 40));
            // other carries and asks 40, but the order needs only 27, so 27 are sent and the order
            // closes.
            a = fill(server, other, order.id, 40);
            h.m_246336_(a.ok() && a.sent() == 27 && a.closed() && ledger.open().isEmpty(),
                    "27 sent and the order is filled: " + a);
            // With the local store the 40 - 27 = 13 extra never leave the inventory.
            h.m_246336_(count(other, Items.f_41982_) == 13, "the 13 it did not need stayed in their inventory");
            h.m_246336_(count(boxes.peekCollect(buyer.m_20148_())) == 64, "the buyer has all 64");
            // A closed order is no longer found, so a further fill answers "gone".
            h.m_246336_(fill(server, other, order.id, 1).key().equals("gone"), "a filled order is gone");
            // Fills pay sellers out of the hold, so the buyer's balance stays at 232 from
            // placement onward.
            h.m_246336_(Bank.pieces(server, buyer.m_20148_()) == 232L,
                    "the buyer paid exactly 768 for 64");

            // a second order, partly filled
            a = place(server, buyer, Items.f_41837_, 20, 5);
            h.m_246336_(a.ok(), "a second order");
            String id = a.order().id;
            other.m_150109_().m_6836_(1, new ItemStack(Items.f_41837_, 8));
            // After 8 of 20 are sent, 12 remain, and 12 x 5 = 60 is still held.
            h.m_246336_(fill(server, other, id, 8).sent() == 8, "8 of 20 sent");

            // the buyer can change their mind; the 12 left come back
            OrderStore.Answer[] c = new OrderStore.Answer[1];
            // The false flag makes this an ordinary cancel, which only the buyer may make.
            BuyOrders.cancel(server, other.m_20148_(), id, false, x -> c[0] = x);
            h.m_246336_(c[0].key().equals("not_yours"), "only the buyer cancels");
            long before = Bank.pieces(server, buyer.m_20148_());
            // The refund is the price still held: 12 x 5 = 60.
            BuyOrders.cancel(server, buyer.m_20148_(), id, false, x -> c[0] = x);
            h.m_246336_(c[0].ok() && c[0].refund() == 12 * 5L
                            && Bank.pieces(server, buyer.m_20148_()) == before + 12 * 5L
                            && ledger.open().isEmpty(),
                    "12 x 5 back: " + c[0]);

            // --- an admin cancels ---
            a = place(server, buyer, Items.f_42401_, 4, 3);
            // Taken after placing, so the 4 x 3 = 12 hold is already out of this figure.
            before = Bank.pieces(server, buyer.m_20148_());
            // With the flag true a non-buyer's cancel goes through, and the held 12 still returns
            // to the buyer.
            BuyOrders.cancel(server, other.m_20148_(), a.order().id, true, x -> c[0] = x);
            h.m_246336_(c[0].ok() && Bank.pieces(server, buyer.m_20148_()) == before + 4 * 3L,
                    "an admin cancels it and the buyer gets the 12 back");

            // --- a fill of one piece pays no tax ---
            a = place(server, buyer, Items.f_42398_, 1, 1);
            other.m_150109_().m_6836_(2, new ItemStack(Items.f_42398_, 1));
            long otherBefore = Bank.pieces(server, other.m_20148_());
            // Pay is 1 x 1 = 1 and tax(1) is 0, so the seller gains exactly 1 piece.
            OrderStore.Answer one = fill(server, other, a.order().id, 1);
            h.m_246336_(one.ok() && one.closed() && one.tax() == 0
                            && Bank.pieces(server, other.m_20148_()) == otherBefore + 1,
                    "1 piece for 1 stick, no tax: " + one);
            // The order tax matches Market.tax on large sums but leaves the seller at least one
            // piece on tiny ones: 1 pays 0 and 2 pays 1.
            h.m_246336_(BuyOrders.tax(1) == 0 && BuyOrders.tax(2) == 1
                            && BuyOrders.tax(1000) == Market.tax(1000),
                    "the order tax leaves at least a piece");

            // --- what is worn does not count, but what is in the off hand does ---
            // A helmet a seller is wearing is not a helmet they are selling:
            // sending it would strip the seller.
            a = place(server, buyer, Items.f_42468_, 1, 50);
            ServerPlayer wearer = player(h, 0);
            // Filling the head slot makes this a worn helmet, which carried ignores, so the fill
            // finds "none".
            wearer.m_8061_(EquipmentSlot.HEAD, BuyOrders.plain(Items.f_42468_));
            h.m_246336_(BuyOrders.carried(wearer, a.order()) == 0
                            && fill(server, wearer, a.order().id, 1).key().equals("none"),
                    "the helmet worn does not count");
            // ...but what is in the off hand does: it is not worn, and the
            // worn helmet must survive the fill.
            wearer.m_8061_(EquipmentSlot.OFFHAND, BuyOrders.plain(Items.f_42468_));
            // The helmet in the off hand is sent and that hand is left empty, while the worn one
            // stays on the head.
            h.m_246336_(fill(server, wearer, a.order().id, 1).ok()
                            && wearer.m_21206_().m_41619_()
                            && !wearer.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    "one in the off hand is sent; the worn one stays");

            // --- past its end an order takes nothing, and the sweep closes it ---
            a = place(server, buyer, Items.f_42500_, 10, 2);
            // The clock reads one millisecond past the order's end, the first instant it counts as
            // ended.
            long[] clock = {a.order().endsMs + 1L};
            before = Bank.pieces(server, buyer.m_20148_());
            // Every Market time read inside this block sees the fixed clock. The finally block
            // clears it with null even if a step throws.
            Market.useClock(() -> clock[0]);
            try {
                h.m_246336_(fill(server, other, a.order().id, 1).key().equals("gone"),
                        "an order past its end takes nothing");
                // expireDue reports how many orders it closed, here exactly this one.
                h.m_246336_(BuyOrders.expireDue(server) == 1 && ledger.open().isEmpty(),
                        "the sweep closes it");
            } finally {
                Market.useClock(null);
            }
            // The sweep refunds the whole hold, 10 x 2 = 20, since nothing was filled.
            h.m_246336_(Bank.pieces(server, buyer.m_20148_()) == before + 20, "and gives back the 20 held");
        } finally {
            // Runs even when a step above throws, so the swapped stores never leak into other
            // tests.
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void buy_orders_limit_each_player_and_show_on_the_screen_and_the_board(GameTestHelper h) {
        MinecraftServer server = server(h);
        OrderLedger ledger = new OrderLedger();
        MarketStore oldMarket = Market.useStore(new LocalMarket(new MarketLedger()));
        // Same swap as the first test. This ledger is kept to remove orders straight from it
        // below.
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(ledger));
        try {
            // A million pieces means the balance never limits how many orders can be placed.
            ServerPlayer buyer = player(h, 1_000_000);
            ServerPlayer viewer = player(h, 0);

            // a player may have at most maxOrders open; one more is refused
            for (int i = 0; i < BuyOrders.maxOrders(); i++) {
                // Each order gets its own price, 1 + i, so the loop below can pick orders by
                // price.
                h.m_246336_(place(server, buyer, Items.f_42329_, 1, 1 + i).ok(), "order " + i);
            }
            // One order past maxOrders is refused with "orders".
            h.m_246336_(place(server, buyer, Items.f_42329_, 1, 1).key().equals("orders"),
                    "at most " + BuyOrders.maxOrders() + " open");

            // closed orders free their places
            for (BuyOrder o : ledger.open()) {
                // Only the orders priced 1 and 2 are kept, which frees room for the two placed
                // next and gives the four counted on the screen.
                if (o.each > 2) {
                    ledger.remove(o.id);
                }
            }
            // Cactus 64 at 12 and a second item 32 at 40, the best-paying order.
            h.m_246336_(place(server, buyer, Items.f_41982_, 64, 12).ok()
                    && place(server, buyer, Items.f_42416_, 32, 40).ok(), "two more");

            // the screen: best pay first, then best carried
            viewer.m_150109_().m_6836_(0, new ItemStack(Items.f_41982_, 9));
            // Sort mode 1 with an empty search puts the 40-each order first among all four.
            TradePostMenu.OrdersView v = TradePostMenu.ordersView(server, viewer, viewer.m_20148_(),
                    "", 1, 0);
            h.m_246336_(v.total() == 4 && v.orders().size() == 4
                            && v.orders().get(0).each() == 40,
                    "best pay first: " + v.orders());
            // Sort mode 2 puts first the order the viewer can fill, the cactus, with the 9 they
            // carry.
            v = TradePostMenu.ordersView(server, viewer, viewer.m_20148_(), "", 2, 0);
            h.m_246336_(v.orders().get(0).item().m_150930_(Items.f_41982_)
                            && v.orders().get(0).carried() == 9,
                    "what the viewer can fill first, with how many they carry");

            // The search text "cact" matches only the cactus order.
            h.m_246336_(TradePostMenu.ordersView(server, viewer, viewer.m_20148_(), "cact", 0, 0)
                            .orders().size() == 1,
                    "the search finds the item");
            // mine counts the viewer's own open orders, four for the buyer.
            h.m_246336_(TradePostMenu.ordersView(server, buyer, buyer.m_20148_(), "", 0, 0).mine() == 4,
                    "the buyer's own count");

            // the public board
            List<OrderSummary.Entry> board = OrderSummary.build(server);
            // The board reads the same store, so it holds the same four orders, led by the 40-each
            // one with all 32 still to go.
            h.m_246336_(board.size() == 4 && board.get(0).each() == 40
                            && board.get(0).toGo() == 32,
                    "the Wanted board: best pay first: " + board);
        } finally {
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        h.m_177412_();
    }

    // ---- two servers, one database -------------------------------------

    /** An in-memory database that a test can hold down or make lose an answer. */
    private static class FakeOrderDb implements OrderDb {
        /**
         * Balances per player. Market.POT is also a key here, so tax paid in fills is visible.
         */
        final Map<UUID, Long> pieces = new HashMap<>();
        /**
         * Insertion order is placement order, and orders() reverses it to list the newest first.
         */
        final Map<String, BuyOrder> orders = new LinkedHashMap<>();
        /**
         * Collect boxes per player: items sent to buyers and items returned to sellers.
         */
        final Map<UUID, List<ItemStack>> boxes = new HashMap<>();
        /**
         * Ids of every place, fill or settle that went in. committed() answers from this set, and
         * settleFill boxes items only when it adds a new id here.
         */
        final Set<String> attempts = new HashSet<>();
        /**
         * While set, every call throws MarketDb.Untouched before changing anything.
         */
        boolean down;
        /**
         * One-shot: the next change is made and then its answer throws, so the caller cannot tell
         * it went in.
         */
        boolean lose;
        /**
         * Whether the database stays down after the lost answer, so that a follow-up check also
         * fails.
         */
        boolean downAfterLose;
        /**
         * A buyer whose cancel is refused with "buyer" before anything is removed.
         */
        UUID noBank;

        private void check() throws SQLException {
            if (down) throw new MarketDb.Untouched("down (gametest)");
        }

        /**
         * Called only after a change has been made, so a lost answer never undoes it. lose is
         * cleared, so only one answer is lost.
         */
        private void answer() throws SQLException {
            if (lose) {
                lose = false;
                down = downAfterLose;
                throw new SQLException("answer lost (gametest)");
            }
        }

        long bal(UUID id) {
            return pieces.getOrDefault(id, 0L);
        }

        int box(UUID id) {
            return count(boxes.getOrDefault(id, List.of()));
        }

        @Override
        public Done place(BuyOrder o, int maxOrders) throws Exception {
            check();
            if (orders.values().stream().filter(x -> x.buyer.equals(o.buyer)).count() >= maxOrders)
                return Done.no("orders");
            if (bal(o.buyer) < o.held()) return Done.no("short");
            pieces.put(o.buyer, bal(o.buyer) - o.held());
            orders.put(o.id, o);
            attempts.add(o.id);
            answer();
            return new Done("ok", o, 0, 0, 0, 0, false, bal(o.buyer), -1);
        }

        @Override
        public List<BuyOrder> orders() throws Exception {
            check();
            List<BuyOrder> out = new ArrayList<>(orders.values());
            Collections.reverse(out);
            return out;
        }

        @Override
        public Done fill(String id, UUID seller, int count, String attempt, long now) throws Exception {
            check();
            BuyOrder o = orders.get(id);
            // A missing, ended or fully filled order all answer "gone".
            if (o == null || o.endedBy(now) || o.toGo() <= 0) return Done.no("gone");
            if (o.buyer.equals(seller)) return Done.no("own");
            int n = Math.min(count, o.toGo());
            long pay = (long) n * o.each;
            long tax = BuyOrders.tax(pay);
            pieces.put(seller, bal(seller) + pay - tax);
            pieces.put(Market.POT, bal(Market.POT) + tax);
            // What the order takes goes to the buyer's Collect box; the rest
            // to the seller's own.
            boxes.computeIfAbsent(o.buyer, k -> new ArrayList<>())
                    .addAll(BuyOrders.stacks(o.item(), n));
            // The items already left the seller's inventory, so anything over what the order takes
            // must land in their box here.
            if (count > n) boxes.computeIfAbsent(seller, k -> new ArrayList<>())
                    .addAll(BuyOrders.stacks(o.item(), count - n));
            BuyOrder after = o.filledBy(n);
            // A filled order is removed outright, so a second fill finds "gone".
            if (after.toGo() <= 0) orders.remove(id);
            else orders.put(id, after);
            // Recorded before answer() can throw, so a lost answer still shows the fill as
            // committed.
            attempts.add(attempt);
            answer();
            return new Done("ok", after, n, pay - tax, tax, 0, after.toGo() <= 0,
                    bal(seller), bal(Market.POT));
        }

        @Override
        public Done close(String id) throws Exception {
            check();
            // Checked before removal, so a refused cancel leaves the order and its hold in place.
            if (orders.containsKey(id) && orders.get(id).buyer.equals(noBank)) return Done.no("buyer");
            BuyOrder o = orders.remove(id);
            if (o == null) return Done.no("gone");
            // Refunds whatever is still held: the unfilled count times the price.
            pieces.put(o.buyer, bal(o.buyer) + o.held());
            answer();
            return new Done("ok", o, 0, 0, 0, o.held(), false, bal(o.buyer), -1);
        }

        @Override
        public boolean committed(String attempt) throws Exception {
            check();
            // Lets a caller whose answer was lost ask whether that attempt went in.
            return attempts.contains(attempt);
        }

        @Override
        public void settleFill(String attempt, UUID seller, List<ItemStack> items) throws Exception {
            check();
            if (attempts.add(attempt)) boxes.computeIfAbsent(seller, k -> new ArrayList<>()).addAll(items);
            answer();
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void buy_orders_on_a_network_never_overfill_and_lose_nothing_with_an_answer(GameTestHelper h) {
        MinecraftServer server = server(h);
        // One database shared by both NetworkOrders, the way two servers would share one.
        FakeOrderDb db = new FakeOrderDb();
        // a hands this ledger out for any server, so the test can read a's unsure holds.
        OrderLedger heldA = new OrderLedger();
        List<UUID> boxNotices = new ArrayList<>();
        // Runnable::run runs each task at once on the calling thread, so the helpers get their
        // answers before the call returns.
        NetworkOrders a = new NetworkOrders(db, Runnable::run, Runnable::run, () -> {},
                s -> heldA, boxNotices::add);
        // b gets a fresh ledger each time and ignores box notices.
        NetworkOrders b = new NetworkOrders(db, Runnable::run, Runnable::run, () -> {},
                s -> new OrderLedger(), boxId -> {});
        MarketStore oldMarket = Market.useStore(new LocalMarket(new MarketLedger()));
        OrderStore oldOrders = BuyOrders.useStore(a);
        try {
            ServerPlayer buyer = player(h, 0);
            ServerPlayer s1 = player(h, 0);
            ServerPlayer s2 = player(h, 0);
            db.pieces.put(buyer.m_20148_(), 1000L);
            // The buyer's balance is set in the database and in the local bank alike. The price is
            // held from the database one.
            Bank.set(server, buyer.m_20148_(), 1000L, "gametest", r -> {});

            // the order is placed in the database, and its price held there
            OrderStore.Answer r = place(server, buyer, Items.f_41982_, 30, 10);
            // 30 x 10 = 300 held in the database: 1000 - 700.
            h.m_246336_(r.ok() && db.bal(buyer.m_20148_()) == 700 && db.orders.size() == 1,
                    "placed in the database, 300 held: " + r);
            String id = r.order().id;
            // The other server sees it only after its own refresh.
            BuyOrders.useStore(b);
            // b learns of the order only through this refresh, and without it b would not know the
            // id.
            b.refresh(server);

            s1.m_150109_().m_6836_(0, new ItemStack(Items.f_41982_, 20));
            s2.m_150109_().m_6836_(0, new ItemStack(Items.f_41982_, 20));

            // Both fill. No overfill: the database takes exactly the rest,
            // and anything over goes back to a box in the same step.
            BuyOrders.useStore(a);
            // 20 of 30 go through a, leaving 10 to go in the database.
            OrderStore.Answer f1 = fill(server, s1, id, 20);
            h.m_246336_(f1.ok() && f1.sent() == 20 && db.orders.get(id).toGo() == 10,
                    "the first sends 20: " + f1);
            BuyOrders.useStore(b);
            // b asks for 20, and the database caps the sale at the 10 still needed.
            OrderStore.Answer f2 = fill(server, s2, id, 20);
            h.m_246336_(f2.ok() && f2.sent() == 10 && f2.closed() && db.orders.isEmpty(),
                    "the second sends only 10 and fills it: " + f2);
            // 20 from the first seller plus 10 from the second make exactly 30, with no overfill.
            h.m_246336_(db.box(buyer.m_20148_()) == 30, "the buyer's box holds exactly 30");
            // The 10 s2 was carrying for nothing went to its Collect box in
            // the same step.
            h.m_246336_(count(s2, Items.f_41982_) == 0
                            && db.box(s2.m_20148_()) == 10,
                    "the 10 it did not need went to the second seller's Collect "
                            + "box in the same step");
            // The first seller was paid for 20 x 10 = 200 and the second for 10 x 10 = 100, each
            // less its tax.
            h.m_246336_(db.bal(s1.m_20148_()) == 200 - BuyOrders.tax(200)
                            && db.bal(s2.m_20148_()) == 100 - BuyOrders.tax(100),
                    "each was paid for what went, less the tax");
            // the fill is heard: the other servers are told, and the buyer's
            // box is read again without waiting for it to be looked at
            BuyOrders.useStore(a);
            // a's notice function was called with the buyer's id after the fill.
            h.m_246336_(boxNotices.contains(buyer.m_20148_()),
                    "the buyer's box is read again and the other servers told");

            // a fill whose answer is lost: the items that just left are held
            // as unsure, not handed back to the seller
            r = place(server, buyer, Items.f_42500_, 10, 5);
            h.m_246336_(r.ok(), "another order");
            String bone = r.order().id;
            // Four items for the 10-item order at 5 each.
            s1.m_150109_().m_6836_(1, new ItemStack(Items.f_42500_, 4));
            db.lose = true;
            // The fill commits, its answer is lost, and the database then stays down, so a cannot
            // confirm what happened.
            db.downAfterLose = true;
            OrderStore.Answer lost = fill(server, s1, bone, 4);
            // The 4 items have left the inventory and sit in heldA's unsure list, not back with
            // the seller.
            h.m_246336_(lost.key().equals("unsure") && count(s1, Items.f_42500_) == 0
                            && heldA.unsure().size() == 1,
                    "unsure: the items are held, not handed back: " + lost);
            // The fill really went in: 4 filled, and the buyer's box rose from 30 to 34.
            h.m_246336_(db.orders.get(bone).filled == 4 && db.box(buyer.m_20148_()) == 34,
                    "the fill went in");
            db.down = false;
            db.downAfterLose = false;
            // With the database back, refresh finds the attempt committed, so the unsure hold
            // clears and the seller's box stays empty.
            a.refresh(server);
            h.m_246336_(heldA.unsure().isEmpty() && db.box(s1.m_20148_()) == 0,
                    "settled once it answers: it went in, so nothing goes to the "
                            + "seller's box");

            // a fill whose commit fails never went in: it is settled at once
            // into the seller's Collect box, and only once
            s1.m_150109_().m_6836_(1, new ItemStack(Items.f_42500_, 3));
            db.lose = false;
            String[] attempt = new String[1];
            // Throws before changing anything, but keeps the attempt id it was given to check the
            // settle later.
            FakeOrderDb failing = new FakeOrderDb() {
                @Override
                public Done fill(String o, UUID s, int n, String at, long now) throws Exception {
                    attempt[0] = at;
                    throw new SQLException("commit failed (gametest)");
                }
            };
            // Copies the open orders, including bone, so c can find them after its refresh.
            failing.orders.putAll(db.orders);
            OrderLedger heldC = new OrderLedger();
            NetworkOrders c = new NetworkOrders(failing, Runnable::run, Runnable::run, () -> {},
                    s -> heldC, x -> {});
            BuyOrders.useStore(c);
            c.refresh(server);
            // The failed commit also answers "unsure", and the 3 items leave the inventory.
            OrderStore.Answer gone = fill(server, s1, bone, 3);
            h.m_246336_(gone.key().equals("unsure") && count(s1, Items.f_42500_) == 0,
                    "unsure again, nothing handed back: " + gone);
            // The settle ran at once: the attempt is recorded and the 3 items are in the seller's
            // box, so nothing is left unsure.
            h.m_246336_(heldC.unsure().isEmpty() && failing.box(s1.m_20148_()) == 3
                            && failing.attempts.contains(attempt[0]),
                    "it never went in: settled at once, the 3 are in the seller's "
                            + "Collect box");
            c.refresh(server);
            // A second refresh must not box them again, because settleFill sees the recorded
            // attempt.
            h.m_246336_(failing.box(s1.m_20148_()) == 3, "and only once");

            // When the database is known NOT to have been reached, the items
            // are handed back.
            BuyOrders.useStore(a);
            // While down, every database call throws Untouched, so nothing can have changed.
            db.down = true;
            s1.m_150109_().m_6836_(1, new ItemStack(Items.f_42500_, 2));
            a.refresh(server);
            OrderStore.Answer down = fill(server, s1, bone, 2);
            // Since the database is known not to have been reached, the 2 items stay with the
            // seller and the answer is "unreachable".
            h.m_246336_(down.key().equals("unreachable") && count(s1, Items.f_42500_) == 2,
                    "unreachable: the 2 are handed back: " + down);
            db.down = false;

            // a close on server B; server A still shows the order until it
            // reads again
            r = place(server, buyer, Items.f_42401_, 5, 1);
            String closedId = r.order().id;
            BuyOrders.useStore(b);
            // b must see the new order before it can cancel it.
            b.refresh(server);
            OrderStore.Answer[] other = new OrderStore.Answer[1];
            BuyOrders.cancel(server, buyer.m_20148_(), closedId, false, x -> other[0] = x);
            BuyOrders.useStore(a);
            // a has not read the database since, so it still lists the order closed through b.
            h.m_246336_(other[0].ok() && a.open(server).stream().anyMatch(o -> o.id.equals(closedId)),
                    "closed on b; a still shows it until it reads");
            a.refresh(server);
            h.m_246336_(a.open(server).stream().noneMatch(o -> o.id.equals(closedId)),
                    "a's refresh drops it");
            // A fresh order for the refused cancel below.
            r = place(server, buyer, Items.f_42401_, 5, 1);
            String stuck = r.order().id;
            // a cancel whose bank did not answer changes nothing: the order
            // stays open
            db.noBank = buyer.m_20148_();
            BuyOrders.cancel(server, buyer.m_20148_(), stuck, false, x -> other[0] = x);
            // The order stays in the database and in a's list.
            h.m_246336_(other[0].key().equals("buyer") && db.orders.containsKey(stuck)
                            && a.open(server).stream().anyMatch(o -> o.id.equals(stuck)),
                    "still open: " + other[0]);
            db.noBank = null;
            // Clearing noBank lets this cancel go through, so stuck does not remain open for the
            // final empty check.
            BuyOrders.cancel(server, buyer.m_20148_(), stuck, false, x -> other[0] = x);

            // cancelling what is left of bone gives back the price still held
            OrderStore.Answer[] cancel = new OrderStore.Answer[1];
            // bone had 4 of 10 filled, leaving 6 x 5 = 30 held.
            long before = db.bal(buyer.m_20148_());
            BuyOrders.cancel(server, buyer.m_20148_(), bone, false, x -> cancel[0] = x);
            // With stuck and closedId already gone, cancelling bone leaves the database with no
            // open orders.
            h.m_246336_(cancel[0].ok() && cancel[0].refund() == 30
                            && db.bal(buyer.m_20148_()) == before + 30 && db.orders.isEmpty(),
                    "6 x 5 back: " + cancel[0]);
        } finally {
            // The previous stores come back even when a step throws, so a, b and c are not left in
            // place for other tests.
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        h.m_177412_();
    }
}
