/*
 * Checks what the bank tells a player at login and on the server tick: the one-time 500 welcome,
 * the 50 daily reward, a summary of payments received while logged out, and that the balance and
 * the welcome survive a stop and restart on the same world. DailyReward's clock is faked in one
 * test and reset after each.
 */
package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tortavik.bsp_core.HostTest;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The welcome balance, the daily reward, what arrived while away, and the saved bank across starts. */
class BankLoginTest extends HostTest {

    @AfterEach
    void realClock() {
        // Puts DailyReward back on the real clock so a faked day does not carry into later tests.
        DailyReward.useClock(null);
    }

    @Test
    void welcomeOnceThenSavedAcrossStarts() {
        // Starts the host directly on the test's world folder so the second start below reopens
        // the same saved data.
        host = Host.start(world);
        host.login("alice");
        List<String> first = host.take();
        has(first, "[alice] message.bsp_core.bank.welcome[500]");
        has(first, "[alice] message.bsp_core.bank.daily_reward[50]");
        host.run("console", "/bsp bank give alice 25");
        host.stop();

        host = Host.start(world);
        host.login("alice");
        List<String> again = host.take();
        assertFalse(again.stream().anyMatch(l -> l.contains("welcome") || l.contains("daily_reward")), again.toString());
        // The saved 550 plus the 25 given: 575.
        assertEquals(575, Bank.pieces(host.server, host.player("alice").m_20148_()));
    }

    @Test
    void paymentsWhileAwayAreSummedAtLogin() throws InterruptedException {
        start("alice", "bob");
        host.logout("bob");
        // Only rows strictly newer than the logout count, to the millisecond.
        Thread.sleep(5);
        host.run("alice", "/bank pay bob 100");
        host.run("alice", "/bank pay bob 20");
        host.login("bob");
        // Two payments, 100 + 20 = 120.
        has(host.take(), "[bob] message.bsp_core.bank.while_away[2, 120]");
    }

    @Test
    void dailyRewardAtTheDayChangeForPlayersOnline() {
        start("alice");
        long tomorrow = System.currentTimeMillis() + 86_400_000L;
        // A clock one day ahead makes the next tick's check see a new day.
        DailyReward.useClock(() -> tomorrow);
        host.tick(40);
        has(host.take(), "[alice] message.bsp_core.bank.daily_reward[50]");
        // The same day again pays nothing more, leaving 550 + 50 = 600.
        host.tick(40);
        assertFalse(host.take().stream().anyMatch(l -> l.contains("daily_reward")));
        assertEquals(600, Bank.pieces(host.server, host.player("alice").m_20148_()));
    }
}
