/*
 * Tests the land office block against region plots put up for sale by console commands. It is
 * driven with the same action packets its screen sends, and each check reads the last data packet
 * it replies with. Balances are read from the bank in pieces; alice starts each test with 550, as
 * the refused purchase shows.
 */
package com.tortavik.bsp_core.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.network.LandOfficeActionPacket;
import com.tortavik.bsp_core.network.LandOfficeActionPacket.Action;
import com.tortavik.bsp_core.network.LandOfficeDataPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Land Office quotes, sells, enlarges and gives up Region Guard plots, with pieces or store credit. */
class LandOfficeTest extends HostTest {

    ServerPlayer alice;

    /**
     * Before each test, two plots go on sale at 300 and 5000 and alice opens the office.
     */
    @BeforeEach
    void players() {
        start("alice", "bob");
        alice = host.player("alice");
        host.run("console", "/rg sell plot1 0 0 15 15 300");
        host.run("console", "/rg sell dear 40 0 55 15 5000");
        host.run("console", "/setblock 5 64 5 bsp_core:land_office");
        has(host.run("alice", "/use 5 64 5"), "[alice] opened bsp_core:land_office");
    }

    /** Sends the action as alice's screen would; the office's answer. */
    private LandOfficeDataPacket act(Action action, String id) {
        // Clearing first keeps replies to earlier actions out; the get below throws if the office
        // sent no data packet.
        alice.packets.clear();
        host.send("alice", new LandOfficeActionPacket(action, id));
        List<LandOfficeDataPacket> replies = alice.packets.stream()
                .filter(LandOfficeDataPacket.class::isInstance).map(LandOfficeDataPacket.class::cast).toList();
        return replies.get(replies.size() - 1);
    }

    private long pieces() {
        return Bank.pieces(host.server, alice.m_20148_());
    }

    @Test
    void quoteBuyEnlargeAndAbandonWithPieces() {
        assertEquals("Plot plot1 costs 300.", act(Action.QUOTE_PLOT, "plot1").message());
        LandOfficeDataPacket bought = act(Action.BUY_PLOT, "plot1");
        assertTrue(bought.ok(), bought.message());
        // 550 minus the price of 300 leaves 250.
        assertEquals(250, pieces());
        has(host.run("alice", "/rg info plot1"), "[alice] plot1: claim of alice, 0 0 to 15 15, paid 300");

        // The wand outline is read as the office opens.
        host.run("alice", "/rg select 0 0 19 15");
        // Reopening the office reads the new 0 0 to 19 15 selection, which ENLARGE then applies to
        // the plot.
        host.run("alice", "/use 5 64 5");
        LandOfficeDataPacket grown = act(Action.ENLARGE, "plot1");
        assertTrue(grown.ok(), grown.message());
        has(host.run("alice", "/rg info plot1"), "[alice] plot1: claim of alice, 0 0 to 19 15, paid 300");

        assertTrue(act(Action.ABANDON, "plot1").ok());
        // Half of 300 is 150, which brings 250 back up to 400, so the enlargement cost nothing
        // here.
        assertEquals(400, pieces(), "half the price comes back");
        has(host.run("alice", "/rg info plot1"), "[alice] No region plot1");
    }

    @Test
    void aPlotTooDearIsRefusedAndStoreCreditPays() {
        LandOfficeDataPacket refused = act(Action.BUY_PLOT, "dear");
        assertFalse(refused.ok());
        assertEquals("You can't afford that: it costs 5000.", refused.message());
        assertEquals(550, pieces());

        host.run("console", "/bsp credit kind land create 200 Land credit");
        host.run("console", "/bsp credit kind land anyplot true");
        host.run("console", "/bsp credit give alice land 1");
        // Twenty ticks pass after the credit is given and before the purchase.
        host.tick(20);
        assertTrue(act(Action.BUY_PLOT, "plot1").ok());
        // The 200 in credit covers part of the 300, so 100 pieces are paid and 550 drops to 450.
        assertEquals(450, pieces(), "200 of the 300 paid in credit");
        host.tick(20);
        for (int i = 0; i < alice.m_150109_().m_6643_(); i++) {
            assertFalse(StoreCredit.isTicket(alice.m_150109_().m_8020_(i)), "the used-up ticket is gone");
        }
    }
}
