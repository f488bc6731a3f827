/*
 * Runs the op-only /bsp bank commands from the console and from a player, checking who may use
 * them and what each does to the account. Give, take and set move the balance in pieces, boxlapse
 * backdates the deposit box rental, and remote turns the remote shop and market access on, which
 * remote reset turns off again.
 */
package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The op-only /bsp bank subtree mounted under the /bsp root. */
class BankAdminCommandsTest extends HostTest {

    @BeforeEach
    void players() {
        start("alice");
    }

    private BankAccount alice() {
        return Bank.account(host.server, host.player("alice").m_20148_());
    }

    @Test
    void onlyOpsMayUseIt() {
        List<String> refused = host.run("alice", "/bsp bank give alice 500");
        // A non-op's command prints no admin_done line, and the balance below shows nothing
        // changed.
        assertFalse(refused.stream().anyMatch(l -> l.contains("admin_done")), refused.toString());
        // The starting 550 is the 500 welcome plus the 50 daily reward, untouched by the refused
        // give.
        assertEquals(550, alice().pieces);
        // From the console the give applies: 550 + 500 = 1,050, printed with a grouping comma.
        has(host.run("console", "/bsp bank give alice 500"), "[console] message.bsp_core.bank.admin_done[alice, 1,050]");
        host.run("console", "/op alice");
        // Once opped, the same player may run it: 1,050 − 50 = 1,000.
        has(host.run("alice", "/bsp bank take alice 50"), "[alice] message.bsp_core.bank.admin_done[alice, 1,000]");
    }

    @Test
    void takeSetAndTheirLimits() {
        // Taking 551 from 550 would go below zero, so it is refused with the short message and
        // nothing changes.
        has(host.run("console", "/bsp bank take alice 551"), "[console] message.bsp_core.bank.short[alice]");
        has(host.run("console", "/bsp bank set alice 0"), "[console] message.bsp_core.bank.admin_done[alice, 0]");
        assertEquals(0, alice().pieces);
        host.run("console", "/bsp bank set alice 300");
        assertEquals(300, alice().pieces);
        // 0 is refused by the argument's bound: give and take need at least 1.
        host.run("console", "/bsp bank give alice 0");
        assertEquals(300, alice().pieces);
    }

    @Test
    void boxlapseAndRemoteUnlocks() {
        long before = System.currentTimeMillis();
        host.run("console", "/bsp bank boxlapse alice 3");
        // Boxlapse leaves a 6-slot box whose end lies three days before the clock read above, plus
        // one second, matched within five seconds.
        assertEquals(6, alice().boxSlots);
        assertEquals(before - 3 * 86_400_000L + 1000L, alice().boxUntilMs, 5_000);

        host.run("console", "/bsp bank remote alice on");
        host.run("console", "/bsp bank remote alice market on");
        assertTrue(alice().remoteShops && alice().remoteMarket);
        // The reset prints 1 here and turns both remote flags off.
        has(host.run("console", "/bsp bank remote reset"), "[console] message.bsp_core.bank.remote_reset[1]");
        assertFalse(alice().remoteShops || alice().remoteMarket);
    }
}
