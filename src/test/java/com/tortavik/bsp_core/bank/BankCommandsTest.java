/*
 * Runs the player-facing /bank commands through the dispatcher for two players and checks the
 * printed translation keys, with their arguments, and the balances afterwards. It covers a plain
 * pay, the confirm step for large amounts, each refusal including a payee who has turned payments
 * off, and the paged transaction log.
 */
package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /bank, /bank pay, /bank log and /bank paytoggle, run through the dispatcher as a player. */
class BankCommandsTest extends HostTest {

    @BeforeEach
    void players() {
        start("alice", "bob");
    }

    @Test
    void balanceAndPay() {
        // 550 is the starting balance: the 500 welcome plus the 50 daily reward.
        has(host.run("alice", "/bank"), "[alice] message.bsp_core.bank.balance[550]");
        List<String> out = host.run("alice", "/bank pay bob 100");
        // The payer sees amount, payee and new balance; the payee sees the amount and who paid.
        has(out, "[alice] message.bsp_core.bank.paid[100, bob, 450]");
        has(out, "[bob] message.bsp_core.bank.received[100, alice]");
        assertEquals(450, pieces("alice"));
        assertEquals(650, pieces("bob"));
    }

    @Test
    void largePaysNeedAMatchingConfirm() {
        host.run("console", "/bsp bank give alice 5000");
        // 2000 is held pending a confirm; the message's last argument is the amount without
        // grouping.
        has(host.run("alice", "/bank pay bob 2000"), "[alice] message.bsp_core.bank.confirm[2,000, bob, bob, 2000]");
        // A confirm for another amount fails and uses up the pending pay.
        has(host.run("alice", "/bank pay bob 1500 confirm"), "[alice] message.bsp_core.bank.confirm_first");
        // The mismatched confirm used up the pending pay, so even the right amount now asks to
        // confirm first.
        has(host.run("alice", "/bank pay bob 2000 confirm"), "[alice] message.bsp_core.bank.confirm_first");
        // Nothing moved: 550 + 5000 = 5550.
        assertEquals(5550, pieces("alice"));
        host.run("alice", "/bank pay bob 2000");
        // A fresh pay and then its matching confirm go through: 5550 − 2000 = 3,550.
        has(host.run("alice", "/bank pay bob 2000 confirm"), "[alice] message.bsp_core.bank.paid[2,000, bob, 3,550]");
        assertEquals(2550, pieces("bob"));
    }

    @Test
    void refusals() {
        // 999 is over the 550 balance.
        has(host.run("alice", "/bank pay bob 999"), "[alice] message.bsp_core.bank.short[bob]");
        has(host.run("alice", "/bank pay alice 10"), "[alice] message.bsp_core.bank.self[alice]");
        has(host.run("alice", "/bank pay nobody 10"), "[alice] message.bsp_core.bank.no_player[nobody]");
        has(host.run("bob", "/bank paytoggle"), "[bob] message.bsp_core.bank.refusing");
        has(host.run("alice", "/bank pay bob 10"), "[alice] message.bsp_core.bank.refused[bob]");
        has(host.run("bob", "/bank paytoggle"), "[bob] message.bsp_core.bank.accepting");
        host.run("alice", "/bank pay bob 10");
        // Once bob accepts again, the 10 goes through: 550 − 10 = 540.
        assertEquals(540, pieces("alice"));
    }

    @Test
    void logPagesNewestFirstAndClampToTheLast() {
        // Pays 1 to 9 in turn, so the newest row is the payment of 9.
        for (int i = 1; i <= 9; i++) host.run("alice", "/bank pay bob " + i);
        // 9 payments, the daily reward and the welcome: 11 rows, 2 pages of 8.
        List<String> first = host.run("alice", "/bank log");
        has(first, "[alice] message.bsp_core.bank.log_head[1, 2]");
        // The first row after the head is the newest one, the payment of 9.
        assertTrue(first.get(1).endsWith("paid  bob  -9"), first.get(1));
        // Page 7 is past the end and comes back as page 2 of 2, whose last row is the oldest, the
        // welcome grant.
        List<String> last = host.run("alice", "/bank log 7");
        has(last, "[alice] message.bsp_core.bank.log_head[2, 2]");
        assertTrue(last.get(last.size() - 1).endsWith("grant  Shatter Bank, welcome  +500"), last.toString());
    }
}
