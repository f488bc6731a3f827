/*
 * Checks the market read API against a loaded world: each test swaps in local market and order
 * stores over fresh ledgers and pins the market clock, so every lot, order and timestamp the API
 * returns can be compared exactly. Items and ledger rows go in through Market.list,
 * BuyOrders.place or direct puts, and then BspMarket's value types are read back. The first test
 * checks field mapping, copying and the filtering of ended or filled entries. The second checks
 * the exact millisecond at which a lot stops showing. Both tests put the previous stores and clock
 * back in a finally block.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.LocalOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.market.MarketResult;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.market.OrderStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The read API — BspMarket.openLots, openOrders, the read times and refresh — checked
 * against a loaded world with a local store swapped in.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class MarketApiGameTests {

    private static final String EMPTY = "empty";
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Makes a bank account under a fresh random id with the given name and balance, and discards
     * the results passed to both callbacks.
     */
    private static UUID account(MinecraftServer server, String name, long pieces) {
        UUID id = UUID.randomUUID();
        Bank.ensure(server, id, name, r -> {});
        Bank.set(server, id, pieces, "gametest", r -> {});
        return id;
    }

    /** Open lots and orders map to value types, alone, with their items and fields intact. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "market_api")
    public void the_api_lists_open_lots_and_orders_with_their_items_intact_and_leaves_out_ended_ones(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        MarketLedger lots = new MarketLedger();
        OrderLedger orders = new OrderLedger();
        // useStore hands back the store it replaces, and the finally block puts it back. Until
        // then the API sees only the rows in this test's ledgers.
        MarketStore oldMarket = Market.useStore(new LocalMarket(lots));
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(orders));
        long now = System.currentTimeMillis();
        // A fixed clock makes listedMs, placedMs and the read times equal now exactly, so they can
        // be compared with ==.
        Market.useClock(() -> now);
        try {
            UUID seller = account(server, "Sella", 10_000);
            UUID buyer = account(server, "Bo", 10_000);
            ItemStack sword = new ItemStack(Items.f_42388_);
            sword.m_41663_(Enchantments.f_44977_, 5);
            sword.m_41714_(Component.m_237113_("Edge"));
            sword.m_41721_(17);
            ItemStack diamonds = new ItemStack(Items.f_42415_, 64);

            // A one-slot array lets the callback lambda pass its result out. The check below reads
            // it straight away, so it only passes if list calls back before returning.
            MarketResult[] result = new MarketResult[1];
            Market.list(server, seller, "Sella", List.of(sword.m_41777_(), diamonds.m_41777_()), 2500, x -> result[0] = x);
            helper.m_246336_(result[0] != null && result[0].ok(), "the lot is listed: " + result[0]);
            // An ended lot goes straight into the ledger: listed eight days ago, ending one
            // millisecond before now.
            lots.put(new MarketLot("ended", seller, "Sella", List.of(new ItemStack(Items.f_42329_, 3)), 10, now - 8 * DAY, now - 1, Bank.serverId()));
            // The store still holds the ended lot, so leaving it out below comes from the API's
            // own filter and not from the ledger.
            helper.m_246336_(Market.open(server).size() == 2, "the market holds both lots");

            List<BspMarket.Lot> got = BspMarket.openLots(server);
            helper.m_246336_(got.size() == 1, "one open lot, the ended one left out: " + got.size());
            BspMarket.Lot lot = got.get(0);
            // endsMs is listedMs plus listingDays whole days. With seven listing days it would be
            // now + 604800000.
            helper.m_246336_(lot.id().equals(result[0].lot().id) && lot.seller().equals(seller)
                    && lot.sellerName().equals("Sella") && lot.price() == 2500
                    && lot.listedMs() == now && lot.endsMs() == now + Market.listingDays() * DAY
                    && lot.serverId().equals(Bank.serverId()),
                    "the lot's fields: " + lot);
            helper.m_246336_(lot.items().size() == 2 && ItemStack.m_41728_(lot.items().get(0), sword)
                            && ItemStack.m_41728_(lot.items().get(1), diamonds),
                    "the items come back intact: enchantment, name, damage and count: " + lot.items());
            // Changing the returned stacks must not reach the market, as the fresh read below
            // shows.
            lot.items().get(1).m_41764_(1);
            lot.items().get(0).m_41714_(Component.m_237113_("Mine"));
            BspMarket.Lot again = BspMarket.openLots(server).get(0);
            helper.m_246336_(ItemStack.m_41728_(again.items().get(0), sword) && again.items().get(1).m_41613_() == 64,
                    "the market's items are untouched");
            boolean refused = false;
            // The lot's item list must reject additions.
            try { lot.items().add(ItemStack.f_41583_); } catch (UnsupportedOperationException e) { refused = true; }
            helper.m_246336_(refused, "the list of items cannot be changed");

            OrderStore.Answer[] answer = new OrderStore.Answer[1];
            BuyOrders.place(server, buyer, "Bo", Items.f_41982_, 100, 3, x -> answer[0] = x);
            helper.m_246336_(answer[0] != null && answer[0].ok(), "the order is placed: " + answer[0]);
            // An order whose end lies one millisecond in the past, with nothing filled, should be
            // left out for its time alone.
            orders.put(new BuyOrder("ended", buyer, "Bo", new ItemStack(Items.f_41830_), 5, 0, 1,
                    now - 8 * DAY, now - 1, Bank.serverId()));
            // An order that ends tomorrow but has all 5 of its 5 wanted filled should be left out
            // for being filled.
            orders.put(new BuyOrder("filled", buyer, "Bo", new ItemStack(Items.f_41832_), 5, 5, 1,
                    now - DAY, now + DAY, Bank.serverId()));

            List<BspMarket.Order> openOrderList = BspMarket.openOrders(server);
            helper.m_246336_(openOrderList.size() == 1,
                    "one open order, the ended and the filled ones left out: " + openOrderList.size());
            BspMarket.Order order = openOrderList.get(0);
            // Placed with 100 wanted at 3 each and nothing filled, so toGo is 100 and price is 300
            // (100 × 3). The item comes back as a single stack of count 1.
            helper.m_246336_(order.id().equals(answer[0].order().id) && order.buyer().equals(buyer)
                            && order.buyerName().equals("Bo") && order.item().m_150930_(Items.f_41982_)
                            && order.item().m_41613_() == 1 && order.wanted() == 100
                            && order.filled() == 0 && order.toGo() == 100 && order.each() == 3
                            && order.price() == 300 && order.placedMs() == now
                            && order.endsMs() == now + Market.listingDays() * DAY
                            && order.serverId().equals(Bank.serverId()),
                    "the order's fields: " + order);
            // Setting the count on the returned item to 40 must leave the stored order's item at
            // 1.
            order.item().m_41764_(40);
            helper.m_246336_(BspMarket.openOrders(server).get(0).item().m_41613_() == 1, "the order's item is a copy");

            // With local stores on one server, both read times equal the pinned clock.
            helper.m_246336_(BspMarket.lotsReadMs(server) == now && BspMarket.ordersReadMs(server) == now,
                    "read now on a single server");
            boolean[] done = {false};
            // The refresh callback must have run by the time refresh returns.
            BspMarket.refresh(server, () -> done[0] = true);
            helper.m_246336_(done[0], "a refresh on a single server answers at once");
        } finally {
            // A null clock and the saved stores go back before the test finishes, so later tests
            // see the real clock and stores.
            Market.useClock(null);
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        helper.m_177412_();
    }

    /** A lot shows until its last millisecond, the same moment the sweep closes it. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "market_api")
    public void the_api_shows_a_lot_until_its_last_millisecond(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        MarketLedger lots = new MarketLedger();
        MarketStore oldMarket = Market.useStore(new LocalMarket(lots));
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(new OrderLedger()));
        long now = System.currentTimeMillis();
        try {
            UUID seller = UUID.randomUUID();
            // A lot whose end is now + 1, one millisecond after the pinned clock.
            lots.put(new MarketLot("edge", seller, "Sella", List.of(new ItemStack(Items.f_42329_)), 10,
                    now - DAY, now + 1, "local"));
            Market.useClock(() -> now);
            // At now, which is before endsMs, the lot is open.
            helper.m_246336_(BspMarket.openLots(server).size() == 1, "a lot one millisecond from its end is listed");
            Market.useClock(() -> now + 1);
            // At now + 1 the clock equals endsMs and the lot is gone. A lot shows only while the
            // clock is strictly below its end.
            helper.m_246336_(BspMarket.openLots(server).isEmpty(), "at its end it is left out, as the sweep closes it");
            // With no orders in the ledger the API returns an empty list.
            helper.m_246336_(BspMarket.openOrders(server).isEmpty(), "no orders, an empty list");
        } finally {
            Market.useClock(null);
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        helper.m_177412_();
    }
}
