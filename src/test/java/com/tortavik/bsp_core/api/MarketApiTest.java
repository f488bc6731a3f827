/*
 * Sets up a market by commands. alice lists two vendor posts for 200, and bob, at a trade post,
 * places a buy order at 100. The test reads lots and orders through the market API, buys the lot
 * by command, then cancels as staff. MarketEvents are kept in posting order, so index 0 is the
 * listing and index 1 the sale.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.MarketEvent;
import com.tortavik.bsp_core.network.TradePostActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Another mod reads the market's lots and buy orders through BspMarket, cancels them as staff, and hears lots listed and sold. */
class MarketApiTest extends HostTest {

    @Test
    void lotsAndOrdersAreReadAndCancelledAndTheSaleIsPosted() {
        start("alice", "bob");
        List<MarketEvent> events = posted(MarketEvent.class);
        UUID alice = host.player("alice").m_20148_(), bob = host.player("bob").m_20148_();
        host.run("console", "/op alice");
        host.run("console", "/op bob");
        host.run("console", "/give alice bsp_core:vendor_post 2");
        host.run("alice", "/hold bsp_core:vendor_post");
        host.run("alice", "/bsp market sell 200");
        host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        host.run("bob", "/use 0 0 1");
        // A buy order for "bsp_core:vendor_post 1" at price 100, sent as the packet a client would
        // send.
        host.send("bob", new TradePostActionPacket(TradePostActionPacket.Action.ORDER, "bsp_core:vendor_post 1", 100, false));

        BspMarket.Lot lot = BspMarket.openLots(host.server).get(0);
        assertEquals(lot.id(), BspMarket.lotsOf(host.server, alice).get(0).id());
        assertTrue(BspMarket.lotsOf(host.server, bob).isEmpty());
        // The lot holds both posts alice was holding when she sold.
        assertEquals(2, lot.items().get(0).m_41613_());
        BspMarket.Order order = BspMarket.ordersOf(host.server, bob).get(0);
        assertEquals(100, order.price());
        // A listing at 200 is posted with a tax of 10.
        assertTrue(events.get(0) instanceof MarketEvent.Listed listed && listed.getLotId().equals(lot.id()) && listed.getTax() == 10);

        mentions(host.run("bob", "/bsp market buy " + lot.id()), "Bought lot " + lot.id());
        assertTrue(events.get(1) instanceof MarketEvent.Sold sold && sold.getBuyer().equals(bob) && sold.getPrice() == 200);
        assertTrue(BspMarket.openLots(host.server).isEmpty());

        List<BspMarket.Cancelled> cancelled = new ArrayList<>();
        // The lot was already bought, so cancelling it answers "gone".
        BspMarket.cancelLot(host.server, lot.id(), "Staff Mod", cancelled::add);
        // The first cancel of bob's order answers "ok" with 100; the repeat, on an order already
        // gone, answers a different key with 0.
        BspMarket.cancelOrder(host.server, order.id(), "Staff Mod", cancelled::add);
        BspMarket.cancelOrder(host.server, order.id(), "Staff Mod", cancelled::add);
        assertEquals("gone", cancelled.get(0).key());
        assertEquals(new BspMarket.Cancelled("ok", 100), cancelled.get(1));
        // Pins the amount of the repeated cancel to 0 whatever its key; the next line checks that
        // the key is not "ok".
        assertEquals(new BspMarket.Cancelled(cancelled.get(2).key(), 0), cancelled.get(2));
        assertNotEquals("ok", cancelled.get(2).key());
        assertTrue(BspMarket.openOrders(host.server).isEmpty());
    }
}
