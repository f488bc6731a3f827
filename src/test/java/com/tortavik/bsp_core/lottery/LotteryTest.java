/*
 * Drives the lottery end to end on a test host. It funds the pot from the console and starts a
 * draw, then shortens the draw's step time so the draw ends within a few ticks. It then checks the
 * bank balances, the API summary and entrants, the trade post page, and that the win is still on
 * record after the host restarts. A second test checks that the admin page answers only an
 * operator. LotteryDraw.stepMs is static and shared by every test, so the after-each hook sets it
 * back to 1000 ms.
 */
package com.tortavik.bsp_core.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspLottery;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.LotteryAdminActionPacket;
import com.tortavik.bsp_core.network.LotteryAdminPacket;
import com.tortavik.bsp_core.network.LotteryPageAskPacket;
import com.tortavik.bsp_core.network.LotteryPagePacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A draw among the players seen pays the pot to one of them and keeps the win; the pages answer. */
class LotteryTest extends HostTest {

    /**
     * Puts the step length back after each test, since a test that shortens it would otherwise
     * leave every later draw on 1 ms steps.
     */
    @AfterEach
    void realSteps() {
        LotteryDraw.stepMs = 1000L;
    }

    @Test
    void aDrawPaysTheWinnerAndKeepsTheWin() throws InterruptedException {
        start("alice", "bob");
        // Another mod's draw through the API is refused while the pot is empty, and while one runs.
        List<String> refused = new ArrayList<>();
        // Called before the pot is funded, so the first refusal recorded is "empty".
        BspLottery.draw(host.server, "Event Mod", refused::add);
        host.run("console", "/bsp lottery add 1000 test");
        // The drawing message carries the pot, 1,000, and the number of entrants, 2, alice and
        // bob.
        mentions(host.run("console", "/bsp lottery draw"), "message.bsp_core.lottery.drawing[1,000, 2]");
        // Called again while the console draw runs, which gives the second refusal, "busy".
        BspLottery.draw(host.server, "Event Mod", refused::add);
        assertEquals(List.of("empty", "busy"), refused);
        assertNotEquals(BspLottery.Phase.IDLE, BspLottery.phase());
        // With 1 ms steps, the 20 ms sleep lets the draw's steps fall due, and the following ticks
        // let the draw act on them.
        LotteryDraw.stepMs = 1;
        Thread.sleep(20);
        host.tick(3);
        assertEquals(0, Bank.pieces(host.server, Market.POT));
        long alice = Bank.pieces(host.server, host.player("alice").m_20148_());
        long bob = Bank.pieces(host.server, host.player("bob").m_20148_());
        // Each player starts with 550 pieces and the whole pot of 1000 goes to one of them, so the
        // two balances sum to 2100 and the pot is left at 0.
        assertEquals(550 + 550 + 1000, alice + bob);
        assertTrue(alice == 1550 || bob == 1550);
        // Only the winner can hold 1550, which is 550 + 1000, so that balance picks the name used
        // below.
        String winner = alice == 1550 ? "alice" : "bob";
        List<BspLottery.Summary> read = new ArrayList<>();
        BspLottery.summary(host.server, read::add);
        // The win list and its time are copied from the result itself, so the comparison covers
        // the pot, the entrant count, the phase, the name and the amount, but not the time.
        assertEquals(new BspLottery.Summary(0, 2, BspLottery.Phase.IDLE, read.get(0).lastWins()), read.get(0));
        assertEquals(new BspLottery.Win(winner, 1000, read.get(0).lastWins().get(0).atMs()), read.get(0).lastWins().get(0));
        List<List<String>> in = new ArrayList<>();
        BspLottery.entrants(host.server, in::add);
        assertEquals(List.of(List.of("alice", "bob")), in);

        // A trade post is placed and the winner uses it before asking for the lottery page.
        host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        host.run(winner, "/use 0 0 1");
        host.send(winner, new LotteryPageAskPacket());
        LotteryPagePacket page = last(winner, LotteryPagePacket.class);
        assertEquals(2, page.view().in());
        assertEquals(List.of(new LotteryPageView.Win(winner, 1000, page.view().wins().get(0).ms())), page.view().wins());

        // Stopping and starting again, with no players, checks that the win is still read from the
        // ledger after a restart.
        host.stop();
        start();
        mentions(host.run("console", "/bsp lottery"), ": " + winner + ", 1,000 pieces of 2 players");
        assertEquals(1, LotteryLedger.get(host.server).wins().size());
    }

    @Test
    void theAdminPageIsForOperators() {
        start("alice", "bob");
        host.run("console", "/op alice");
        // alice is now an operator, so her REFRESH gets an admin view that counts both entrants.
        host.send("alice", new LotteryAdminActionPacket(LotteryAdmin.Action.REFRESH, "", 0, false));
        assertEquals(2, last("alice", LotteryAdminPacket.class).view().in());
        host.send("bob", new LotteryAdminActionPacket(LotteryAdmin.Action.REFRESH, "", 0, false));
        // bob is not an operator, so no admin packet reaches him.
        assertTrue(host.player("bob").packets.stream().noneMatch(LotteryAdminPacket.class::isInstance));
    }

    /**
     * Scans the player's received packets from newest to oldest and returns the latest one of the
     * given type, failing the test if none came.
     */
    private <T> T last(String who, Class<T> type) {
        List<Object> packets = host.player(who).packets;
        for (int i = packets.size() - 1; i >= 0; i--) if (type.isInstance(packets.get(i))) return type.cast(packets.get(i));
        throw new AssertionError(who + " got no " + type.getSimpleName());
    }
}
