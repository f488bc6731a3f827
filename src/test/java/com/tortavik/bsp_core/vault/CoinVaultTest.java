package com.tortavik.bsp_core.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A Coin Vault owned by its first user, holding coins, paying interest and prizes; an intruder breaking it. */
class CoinVaultTest extends HostTest {

    ServerPlayer alice;
    ServerPlayer bob;

    @BeforeEach
    void players() {
        start("alice", "bob");
        alice = host.player("alice");
        bob = host.player("bob");
        host.run("console", "/setblock 0 64 0 bsp_core:coin_vault");
        host.run("console", "/give alice bsp_core:gold_coin 40");
    }

    private int gold(ServerPlayer p) {
        return p.m_150109_().m_18947_(CoinTier.GOLD.coin());
    }

    /** alice opens the vault and shift-clicks her gold into it. */
    private CoinVaultMenu storeGold() {
        has(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:coin_vault");
        CoinVaultMenu menu = assertInstanceOf(CoinVaultMenu.class, alice.f_36096_);
        Slot coins = menu.f_38839_.stream().filter(s -> s.m_7993_().m_150930_(CoinTier.GOLD.coin())).findFirst().orElseThrow();
        menu.m_7648_(alice, menu.f_38839_.indexOf(coins));
        assertEquals(0, gold(alice));
        host.tick(1);
        return menu;
    }

    @Test
    void theOwnersHoardEarnsInterestAndPrizes() {
        CoinVaultMenu menu = storeGold();
        CoinVaultBlockEntity vault = (CoinVaultBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(0, 64, 0));
        assertEquals(alice.m_20148_(), vault.getOwner());
        VaultLedger ledger = VaultLedger.get(host.server);
        assertEquals(80, ledger.account(alice.m_20148_()).value(), "40 Gold coins are worth 80 Copper");

        // The interest clock started when the coins were recorded, and the saved ledger says so.
        assertTrue(ledger.m_7176_(new CompoundTag()).m_128437_("Accounts", 10).m_128728_(0).m_128454_("Last") > 0);
        // A day later: 80 / 10 x 1.5 = 12 XP a day, and two prize rolls.
        ledger.accrueAt(alice.m_20148_(), System.currentTimeMillis() + 86_400_000L);
        // The interest tab as the menu sends it: a third full, earning rolls, 720 minutes to the next, 12 XP and
        // 36 Tetrium a day (in tenths), a day of them owed and 2 rolls.
        List<Integer> figures = new ArrayList<>();
        for (int i = 0; i < CoinVaultMenu.DATA; i++) figures.add(menu.data().m_6413_(i));
        assertEquals(List.of(33, 0, 720, 120, 360, 0, 120, 360, 0, 20), figures);
        int xp = alice.f_36079_;
        assertTrue(menu.m_6366_(alice, CoinVaultMenu.BTN_COLLECT));
        assertEquals(12, alice.f_36079_ - xp);
        List<String> said = host.take();
        assertEquals(2, said.stream().filter(l -> l.startsWith("[alice] message.bsp_core.vault.prize")).count(), said::toString);

        // bob may look but not take, nor collect.
        has(host.run("bob", "/use 0 64 0"), "[bob] opened bsp_core:coin_vault");
        CoinVaultMenu his = assertInstanceOf(CoinVaultMenu.class, bob.f_36096_);
        assertTrue(his.locked());
        assertTrue(!his.f_38839_.get(0).m_8010_(bob) && !his.m_6366_(bob, CoinVaultMenu.BTN_COLLECT));
    }

    @Test
    void anIntrudersBreakKeepsTheCoinsForTheOwner() {
        storeGold();
        has(host.run("bob", "/break 0 64 0"), "[bob] Broke the block at 0 64 0 after 600 ticks of mining");
        assertEquals(0, gold(bob));
        assertEquals(0, VaultLedger.get(host.server).account(alice.m_20148_()).value());

        // alice collects them at her next vault.
        host.run("console", "/setblock 3 64 0 bsp_core:coin_vault");
        has(host.run("alice", "/use 3 64 0"), "[alice] message.bsp_core.vault.recovered[40]");
        assertEquals(40, gold(alice));
    }

    @Test
    void aSeasonResetDropsTheCoinsKeptOfTheEndedSeason() {
        storeGold();
        host.run("bob", "/break 0 64 0");
        host.run("console", "/bsp season reset confirm " + code());
        host.login("alice");
        host.login("bob");
        alice = host.player("alice");

        // Broken after the reset, only the new season's 40 come back, not the 40 kept before it.
        host.run("console", "/setblock 0 64 0 bsp_core:coin_vault");
        host.run("console", "/give alice bsp_core:gold_coin 40");
        storeGold();
        host.run("bob", "/break 0 64 0");
        host.run("console", "/setblock 3 64 0 bsp_core:coin_vault");
        has(host.run("alice", "/use 3 64 0"), "[alice] message.bsp_core.vault.recovered[40]");
        assertEquals(40, gold(alice));
    }
}
