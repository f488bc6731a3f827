/*
 * Covers two money paths. One is bank balances changed by charge, credit and refund, with a log to
 * refund against. The other is coins carried in the inventory, which are valued, paid and given.
 * The second test also sets ADMINS to check the staff checks and asks which dimensions are
 * allowed.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Another mod charges, credits, reads and refunds through BspBank, and pays in coins through BspCoins and BspPlayers. */
class MoneyApiTest extends HostTest {

    /**
     * ADMINS is shared config; the coin test sets it, so it is cleared after each test.
     */
    @AfterEach
    void noAdmins() {
        BSPConfig.ADMINS.set(List.of());
    }

    @Test
    void aChargeTheBalanceCoversIsTakenLoggedAndRefundedOnce() {
        start("alice", "bob");
        UUID alice = host.player("alice").m_20148_();
        // The starting balance is read, not assumed, so every sum below is relative to it.
        long before = BspBank.balance(host.server, alice);
        List<Boolean> paid = new ArrayList<>();
        BspBank.charge(host.server, alice, 100, "Hat Shop", "a hat", paid::add);
        // After 100 is gone, the whole starting balance is no longer covered, so this adds false
        // and takes nothing.
        BspBank.charge(host.server, alice, before, "Hat Shop", "a crown", paid::add);
        BspBank.credit(host.server, alice, 40, "Hat Shop", "an old hat", paid::add);
        assertEquals(List.of(true, false, true), paid);
        // before - 100 + 40 = before - 60.
        assertEquals(before - 60, BspBank.balance(host.server, alice));

        List<BspBank.Row> log = new ArrayList<>();
        BspBank.log(host.server, alice, log::addAll);
        BspBank.Row hat = log.stream().filter(r -> r.detail().equals("a hat")).findFirst().orElseThrow();
        assertEquals("BOUGHT", hat.type());
        List<String> keys = new ArrayList<>();
        // The first refund of 100 succeeds; the second on the same row asks more than remains and
        // answers "too_much". Balance: before - 60 + 100 = before + 40.
        BspBank.refund(host.server, alice, hat.id(), 100, 0, false, "staff", keys::add);
        BspBank.refund(host.server, alice, hat.id(), 100, 0, false, "staff", keys::add);
        assertEquals(List.of("ok", "too_much"), keys);
        assertEquals(before + 40, BspBank.balance(host.server, alice));

        List<BspBank.Account> accounts = new ArrayList<>();
        BspBank.account(host.server, alice, accounts::add);
        // An unknown id is reported as not known, yet still has one coin entry per tier.
        BspBank.account(host.server, UUID.randomUUID(), accounts::add);
        assertEquals(before + 40, accounts.get(0).pieces());
        assertTrue(accounts.get(0).known());
        assertFalse(accounts.get(1).known());
        assertEquals(BspCoins.tiers().size(), accounts.get(1).coins().size());

        List<BspBank.Named> found = new ArrayList<>();
        BspBank.findPlayer(host.server, "bob", found::add);
        // An unknown name reaches the callback as null.
        BspBank.findPlayer(host.server, "nobody", found::add);
        assertEquals(host.player("bob").m_20148_(), found.get(0).id());
        assertNull(found.get(1));
    }

    @Test
    void coinsArePaidFromThePocketOnlyWhenTheyCoverTheValue() {
        start("alice");
        ServerPlayer alice = host.player("alice");
        host.run("console", "/give alice bsp_core:diamond_coin 2");
        // The name lookup ignores surrounding spaces and case; an unknown coin name is worth 0.
        assertEquals(CoinTier.DIAMOND.value(), BspCoins.value(" Diamond "));
        assertEquals(0, BspCoins.value("brass"));
        assertEquals(8, BspCoins.worth(alice));

        // 9 is more than the 8 she carries, so nothing is paid.
        assertFalse(BspCoins.pay(alice, 9));
        // 5 is covered, leaving 8 - 5 = 3.
        assertTrue(BspPlayers.payCoins(alice, 5));
        assertEquals(3, BspPlayers.coinValue(alice));
        // Giving 6 raises her worth from 3 to 9.
        BspCoins.give(alice, 6);
        assertEquals(9, BspCoins.worth(alice));

        assertFalse(BspPlayers.isModerator(alice));
        BSPConfig.ADMINS.set(List.of("alice"));
        // Being listed in ADMINS makes alice both admin and moderator.
        assertTrue(BspPlayers.isAdmin(alice) && BspPlayers.isModerator(alice));
        assertTrue(BspPlayers.isDimensionAllowed(new ResourceLocation("minecraft", "the_nether")));
        assertFalse(BspPlayers.isDimensionAllowed(new ResourceLocation("compactmachines", "compact_world")));
    }
}
