/*
 * Checks three bank rules on a running host where alice and bob are logged in. A coin delivery to
 * a logged-out player reaches them with its message at their next login. Paying and admin giving
 * are refused while the storage mode is mysql, and no money moves. BSPNetwork.sendChecked refuses
 * an oversized BankDataPacket without sending it, but sends a small one.
 */
package com.tortavik.bsp_core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BankDataPacket;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the bank jobs rest on: hand-over to offline players, storage being down, packet size. */
class CoreRulesTest extends HostTest {

    @BeforeEach
    void players() {
        // Each test gets a fresh server and world folder, and start drops the login lines so they
        // do not count as printed output.
        start("alice", "bob");
    }

    @Test
    void deliveriesToAnOfflinePlayerWaitForTheirLogin() {
        UUID bob = host.player("bob").m_20148_();
        host.logout("bob");
        // Bob is offline here, so neither the message nor the 2 gold coins can show until the
        // login below.
        AdminService.deliver(host.server, bob, List.of(new ItemStack(CoinTier.GOLD.coin(), 2)),
                "message.bsp_core.bank.coins_delivered");
        ServerPlayer back = host.login("bob");
        has(host.take(), "[bob] message.bsp_core.bank.coins_delivered");
        assertEquals(2, back.m_150109_().m_18947_(CoinTier.GOLD.coin()));
    }

    @Test
    void moneyChangesAreRefusedWhileNetworkStorageIsDown() {
        BSPConfig.STORAGE_MODE.set("mysql");
        // The finally puts the mode back to local even when an assertion fails, so later tests do
        // not run with storage down.
        try {
            has(host.run("alice", "/bank pay bob 10"), "[alice] message.bsp_core.bank.unreachable[bob]");
            has(host.run("console", "/bsp bank give alice 10"), "[console] message.bsp_core.bank.unreachable[alice]");
            // 550 is alice's starting balance on this host, as ResetsTest also expects. A balance
            // still at 550 shows that neither the pay nor the give went through.
            assertEquals(550, Bank.pieces(host.server, host.player("alice").m_20148_()));
        } finally {
            BSPConfig.STORAGE_MODE.set("local");
        }
    }

    @Test
    void packetsOverTheLimitAreNotSent() {
        ServerPlayer alice = host.player("alice");
        // Clearing the list means the counts below see only packets from this test.
        alice.packets.clear();
        // 70,000 names of 16 characters each make 1,120,000 characters of names, which is enough
        // to push the encoded packet past the limit.
        BankDataPacket big = new BankDataPacket(new BankAccount(), List.of(), "", new String[0],
                Collections.nCopies(70_000, "abcdefghijklmnop"));
        assertFalse(BSPNetwork.sendChecked(alice, big, BankDataPacket::encode, "a test page"));
        assertTrue(alice.packets.stream().noneMatch(BankDataPacket.class::isInstance));
        BankDataPacket small = new BankDataPacket(new BankAccount(), List.of(), "", new String[0], List.of("bob"));
        assertTrue(BSPNetwork.sendChecked(alice, small, BankDataPacket::encode, "a test page"));
        // Exactly one: the small packet, since the big one was never sent.
        assertEquals(1, alice.packets.stream().filter(BankDataPacket.class::isInstance).count());
    }
}
