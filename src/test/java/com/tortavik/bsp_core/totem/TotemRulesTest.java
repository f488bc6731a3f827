/*
 * Checks the rules that limit where totems may stand, and what the ledger check and new-player
 * protection do. Each test starts with alice logged in and holding a totem. settingsBack empties
 * the no-totem list and allows the three vanilla dimensions again after every test, because
 * BSPConfig values outlive a test. A refused place shows up as a chat reply and leaves the ledger
 * empty. The ledger check is seen only through its effect after 1200 ticks.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.data.TotemLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Where totems may not stand, the item refuses; the ledger check drops what no longer stands; protection hides new players' totems. */
class TotemRulesTest extends HostTest {

    @BeforeEach
    void aliceHoldsATotem() {
        start("alice");
        host.run("alice", "/hold bsp_core:shatter_totem");
    }

    @AfterEach
    void settingsBack() {
        BSPConfig.NO_TOTEM_SERVERS.set(List.of());
        BSPConfig.ALLOWED_DIMENSIONS.set(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
    }

    @Test
    void noTotemServersAndDimensionsWithoutTotemsRefuseThePlace() {
        BSPConfig.NO_TOTEM_SERVERS.set(List.of("server"));
        // The running server's own name is on the list, so the place is refused with a message
        // instead of standing.
        has(host.run("alice", "/place 2 0 0"), "[alice] message.bsp_core.no_totem.no_place");
        // With no argument, isNoTotemServer checks the running server; with a name, it checks that
        // name against the list.
        assertTrue(BspZones.isNoTotemServer() && BspZones.noTotemServers().equals(List.of("server")));
        assertFalse(BspZones.isNoTotemServer("hub"));
        BSPConfig.NO_TOTEM_SERVERS.set(List.of());
        // With only the nether allowed, the place is refused on the dimension, and after both
        // refusals the ledger holds nothing.
        BSPConfig.ALLOWED_DIMENSIONS.set(List.of("minecraft:the_nether"));
        has(host.run("alice", "/place 2 0 0"), "[alice] message.bsp_core.shatter_totem.dimension_blocked");
        assertTrue(TotemLedger.get(host.server).allPlaced().isEmpty());
    }

    @Test
    void aTotemTossedOnANoTotemServerWithAFullInventoryStaysWithThePlayer() {
        BSPConfig.NO_TOTEM_SERVERS.set(List.of("server"));
        ServerPlayer alice = host.player("alice");
        tossWithAFullInventoryAndKeep(alice);
    }

    @Test
    void theLedgerCheckForgetsATotemThatNoLongerStands() {
        UUID alice = host.player("alice").m_20148_();
        host.run("alice", "/place 2 0 0");
        GlobalPos ghost = GlobalPos.m_122643_(Level.f_46428_, new BlockPos(9, 0, 9));
        // A ledger entry for alice at 9 0 9, where no totem stands, sits beside the real one at 2
        // 0 0.
        TotemLedger.get(host.server).recordPlaced(alice, ghost, 0);
        // After 1200 ticks the check has run: it keeps the standing totem and drops the ghost,
        // leaving one entry.
        host.tick(1200);
        assertEquals(1, TotemLedger.get(host.server).placedFor(alice).size());
        assertFalse(TotemLedger.get(host.server).placedFor(alice).contains(ghost));
    }

    @Test
    void protectionHidesANewPlayersLowTierTotems() {
        UUID alice = host.player("alice").m_20148_();
        // In PLAYTIME mode with 24, the just-joined alice counts as new, so her totems at 1 are
        // hidden while those at 2 are not.
        NewPlayerProtection.get(host.server).applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 24);
        assertTrue(NewPlayerProtection.hides(host.server, alice, 1));
        assertFalse(NewPlayerProtection.hides(host.server, alice, 2));
        // OFF hides nothing, not even at 0.
        NewPlayerProtection.get(host.server).applySettings(NewPlayerProtection.Mode.OFF, "", 24);
        assertFalse(NewPlayerProtection.hides(host.server, alice, 0));
    }
}
