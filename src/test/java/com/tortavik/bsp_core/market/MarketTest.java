/*
 * Tests the market three ways. First, the /bsp market command tree. Second, the trade post, driven
 * by TradePostActionPacket, with each reply read from the newest TradePostDataPacket. Third,
 * expiry, tested by swapping Market's clock. Each test starts with alice and bob, alice holding
 * two vendor posts, and the after-each hook clears the swapped clock. A last test runs
 * NetworkMarket against a proxy MarketDb whose first call throws after its work is done, and
 * checks that the Collect box write is stored only once.
 */
package com.tortavik.bsp_core.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.network.TradePostActionPacket.Action;
import com.tortavik.bsp_core.network.TradePostDataPacket;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /bsp market tree, and lots and buy orders at the trade post with the Collect box and expiry. */
class MarketTest extends HostTest {

    /**
     * Each test starts with alice holding both vendor posts, the stack that selling and listing
     * take from.
     */
    @BeforeEach
    void sellerWithPosts() {
        start("alice", "bob");
        host.run("console", "/give alice bsp_core:vendor_post 2");
        host.run("alice", "/hold bsp_core:vendor_post");
    }

    @AfterEach
    void realClock() {
        // Passes Market a null clock after each test, undoing the fixed clock that
        // lotsAndOrdersRunOut installs.
        Market.useClock(null);
    }

    /**
     * Fails, printing the open list, unless exactly one lot is open, and returns that lot's id.
     */
    private String onlyLot() {
        List<MarketLot> open = Market.open(host.server);
        assertEquals(1, open.size(), open::toString);
        return open.get(0).id;
    }

    @Test
    void theAdminTree() {
        // Before alice is an operator the admin subcommand is not accepted, so the parser reports
        // an incorrect argument.
        mentions(host.run("alice", "/bsp market list"), "Incorrect argument");
        host.run("console", "/op alice");
        host.run("console", "/op bob");
        // Selling lists the held stack of two posts for 200; the 10 alice pays to list is what the
        // pot then holds.
        mentions(host.run("alice", "/bsp market sell 200"), "[alice] Listed lot ");
        String id = onlyLot();
        mentions(host.run("console", "/bsp market list alice"), id + "  alice  2 ");
        has(host.run("console", "/bsp market pot"), "[console] The lottery pot holds 10 pieces.");
        // bob pays 210 for the 200 lot, and alice, 10 down from listing, receives the 200.
        mentions(host.run("bob", "/bsp market buy " + id), "Bought lot " + id);
        assertEquals(2, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(550 - 210, pieces("bob"));
        assertEquals(550 - 10 + 200, pieces("alice"));

        host.run("bob", "/hold bsp_core:vendor_post");
        host.run("bob", "/bsp market sell 300");
        String second = onlyLot();
        // A cancelled lot goes to the seller's Collect box, not back to the hand.
        mentions(host.run("console", "/bsp market cancel " + second), "Collect box");
        mentions(host.run("console", "/bsp market box bob"), "bob's Collect box: 1 stack(s)");
        mentions(host.run("bob", "/bsp market collect"), "1 stack(s) collected.");
        assertEquals(2, count("bob", ModItems.VENDOR_POST.get()));
        // Nothing has run out yet, so expire reports zero of each kind.
        has(host.run("console", "/bsp market expire"),
                "[console] 0 lot(s) ran out and went to their sellers' Collect boxes; 0 buy order(s) ran out and gave back what was held.");
    }

    /**
     * Sends an action as from the trade post screen and returns the message of the newest data
     * packet the player has received.
     */
    private String at(String who, Action action, String text, long amount) {
        host.send(who, new TradePostActionPacket(action, text, amount, false));
        List<Object> packets = host.player(who).packets;
        for (int i = packets.size() - 1; i >= 0; i--) {
            if (packets.get(i) instanceof TradePostDataPacket d) return d.view().message();
        }
        throw new AssertionError(who + " got no trade post view");
    }

    private void open(String who) {
        has(host.run(who, "/use 0 0 1"), "[" + who + "] opened bsp_core:trade_post");
    }

    @Test
    void lotsAndOrdersAtTheTradePost() {
        host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        host.run("console", "/bsp bank give bob 5000");
        open("alice");
        open("bob");
        ServerPlayer alice = host.player("alice");
        TradePostMenu menu = (TradePostMenu) alice.f_36096_;
        // Splits one post off the held stack into the first lot slot.
        menu.lotSlots().m_6836_(0, alice.m_21205_().m_41620_(1));
        // Listing for 1000 costs alice 50 up front.
        assertEquals("message.bsp_core.market.listed", at("alice", Action.LIST, "", 1000));
        assertEquals(550 - 50, pieces("alice"));
        // bob, with 5000 added, pays 1050 for the 1000 lot; alice ends at 500 + 1000 = 1500.
        assertEquals("message.bsp_core.market.bought", at("bob", Action.BUY, onlyLot(), 0));
        assertEquals(5550 - 1050, pieces("bob"));
        assertEquals(1, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(1500, pieces("alice"));

        menu.lotSlots().m_6836_(0, alice.m_21205_().m_41620_(1));
        at("alice", Action.LIST, "", 1000);
        // Cancelling moves the post into her Collect box, so her inventory holds none until
        // COLLECT.
        assertEquals("message.bsp_core.market.cancelled", at("alice", Action.CANCEL, onlyLot(), 0));
        assertEquals(0, count("alice", ModItems.VENDOR_POST.get()));
        assertEquals("message.bsp_core.market.collected", at("alice", Action.COLLECT, "", 0));
        assertEquals(1, count("alice", ModItems.VENDOR_POST.get()));

        // An order for two posts at 300 each holds 600 of bob's pieces.
        assertEquals("message.bsp_core.order.placed", at("bob", Action.ORDER, "bsp_core:vendor_post 2", 300));
        assertEquals(4500 - 600, pieces("bob"));
        String order = BuyOrders.open(host.server).get(0).id;
        assertEquals("message.bsp_core.order.sent", at("alice", Action.FILL, order, 1));
        assertEquals(0, count("alice", ModItems.VENDOR_POST.get()));
        // alice, at 1450 after paying 50 for the second listing, gains 300 less Market.tax(300).
        assertEquals(1450 + 300 - Market.tax(300), pieces("alice"));
        // Cancelling the half-filled order returns the 300 still held for the unfilled post, and
        // the filled post waits in bob's Collect box.
        assertEquals("message.bsp_core.order.cancelled", at("bob", Action.UNORDER, order, 0));
        assertEquals(4500 - 300, pieces("bob"));
        assertEquals(1, Market.collectBox(host.server, host.player("bob").m_20148_()).size());
    }

    @Test
    void lotsAndOrdersRunOut() {
        host.run("console", "/op alice");
        host.run("alice", "/bsp market sell 200");
        host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        open("bob");
        // An order for one post at 100 holds 100 of bob's 550.
        at("bob", Action.ORDER, "bsp_core:vendor_post 1", 100);
        assertEquals(450, pieces("bob"));
        // The clock jumps 30 days ahead and 600 ticks let the expiry run; the lot goes to alice's
        // Collect box and bob gets his 100 back.
        long later = System.currentTimeMillis() + 30 * DAY_MS;
        Market.useClock(() -> later);
        host.tick(600);
        assertTrue(Market.open(host.server).isEmpty());
        assertTrue(BuyOrders.open(host.server).isEmpty());
        assertEquals(1, Market.collectBox(host.server, host.player("alice").m_20148_()).size());
        assertEquals(550, pieces("bob"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCollectBoxWriteWhoseAnswerIsLostIsWrittenOnce() {
        // A database whose first write goes in and then loses its answer.
        Set<String> batches = new HashSet<>();
        List<ItemStack> written = new ArrayList<>();
        // A one-element array, so the lambda can clear the flag.
        boolean[] lose = {true};
        MarketDb db = (MarketDb) Proxy.newProxyInstance(MarketDb.class.getClassLoader(), new Class<?>[] {MarketDb.class},
                (proxy, m, a) -> {
                    // committed reports whether a batch id has been seen; flush adds a batch's
                    // stacks only the first time its id arrives, so a resent batch is not written
                    // twice.
                    switch (m.getName()) {
                        case "committed" -> { return batches.contains(a[0]); }
                        case "openIds" -> { return List.of(); }
                        case "peekCollect" -> { return new ArrayList<>(written); }
                        case "addCollect" -> written.addAll((List<ItemStack>) a[1]);
                        case "flush" -> {
                            if (batches.add((String) a[0])) ((Map<UUID, List<ItemStack>>) a[3]).values().forEach(written::addAll);
                        }
                        default -> throw new AssertionError(m.getName());
                    }
                    // The first call of any kind does its work and then throws, as if the write
                    // went in but its answer was lost.
                    if (lose[0]) {
                        lose[0] = false;
                        throw new SQLException("answer lost");
                    }
                    return null;
                });
        MarketLedger held = new MarketLedger();
        // The Runnable::run executors run the work on the calling thread, so the results are there
        // as soon as the calls return.
        NetworkMarket net = new NetworkMarket(db, Runnable::run, Runnable::run, () -> { }, s -> held);
        UUID alice = host.player("alice").m_20148_();
        net.addCollect(host.server, alice, List.of(new ItemStack(ModItems.VENDOR_POST.get())));
        net.refresh(host.server);
        // After the lost answer and the refresh, exactly one stack is stored, and the box reads
        // back one.
        assertEquals(1, written.size());
        assertEquals(1, net.peekCollect(host.server, alice).size());
    }

    private static final long DAY_MS = 86_400_000L;
}
