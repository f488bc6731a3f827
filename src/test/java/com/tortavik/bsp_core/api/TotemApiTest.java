/*
 * Checks the public totem lookups and the transfer hold from outside the mod. The first test
 * places a shatter totem by command, reads it back through each BspTotems query, breaks it, and
 * watches the TotemEvents posted on the way. The second writes an upgrade level onto a carried
 * totem, runs a transfer through BspTransfer, and checks that the level is gone while the totem is
 * held and back once it is returned.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Another mod finds totems through BspTotems, hears them placed and removed, and holds them over a transfer with BspTransfer. */
class TotemApiTest extends HostTest {

    @Test
    void aPlacedTotemIsFoundNearAndItsPlacingAndRemovalArePosted() {
        start("alice");
        // The list is taken before anything happens, so it collects each TotemEvent posted from
        // here on, in posting order.
        List<TotemEvent> events = posted(TotemEvent.class);
        UUID alice = host.player("alice").m_20148_();
        ServerLevel level = host.server.m_129783_();
        BlockPos at = new BlockPos(2, 0, 0);
        // The level's dimension key plus the block position: Placed records and events are
        // compared against this value below.
        GlobalPos where = GlobalPos.m_122643_(level.m_46472_(), at);
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        assertEquals(List.of(new BspTotems.Placed(alice, where)), BspTotems.allPlaced(host.server));
        // The totem sits two blocks along x from the origin, so a radius of 2 finds it and a
        // radius of 1, on the next line, does not.
        assertEquals(1, BspTotems.placedNear(level, BlockPos.f_121853_, 2).size());
        assertTrue(BspTotems.placedNear(level, BlockPos.f_121853_, 1).isEmpty());
        assertTrue(BspTotems.isTotem(level.m_8055_(at)));
        assertTrue(BspTotems.totemAt(host.server, where).orElseThrow().isOwner(alice));
        // No one is taking this totem, so both theft lookups come back empty.
        assertTrue(BspTotems.thiefAt(level, at).isEmpty());
        assertTrue(BspTotems.beingStolen(host.server, alice).isEmpty());

        host.run("alice", "/break 2 0 0");
        assertTrue(BspTotems.allPlaced(host.server).isEmpty());
        // Placing and breaking post exactly two events, Placed then Removed, compared by their
        // simple class names.
        assertEquals(List.of("Placed", "Removed"), events.stream().map(e -> e.getClass().getSimpleName()).toList());
        // The Removed event names the same global position as the placement.
        assertEquals(where, events.get(1).getWhere());
    }

    @Test
    void aTransferHoldsTheCarriedTotemsAndHandsThemBackWithTheirUpgrades() {
        start("alice");
        ServerPlayer alice = host.player("alice");
        // The padded name still resolves, so the lookup ignores surrounding spaces; an unknown
        // name such as flying gives null rather than throwing.
        TotemUpgrades.Buff featherfall = BspTotems.upgrade(" featherfall ");
        assertNull(BspTotems.upgrade("flying"));
        // The first totem stack among those the player starts with; orElseThrow fails the test if
        // there is none.
        ItemStack carried = alice.m_150109_().f_35974_.stream().filter(BspTotems::isTotem).findFirst().orElseThrow();
        TotemUpgrades.setLevel(carried, featherfall, 2);
        // The server-wide lookup by UUID reads the level just written onto the carried stack.
        assertEquals(2, BspTotems.highestLevel(host.server, alice.m_20148_(), featherfall));

        // beginTransfer returns how many totems it took into hold: the single one carried.
        assertEquals(1, BspTransfer.beginTransfer(alice));
        assertTrue(BspTransfer.isTransferring(alice.m_20148_()));
        assertEquals(1, BspTransfer.heldTotems(alice.m_20148_()));
        // While held, the totem is gone from the player's items and the per-player lookup sees
        // level 0.
        assertEquals(0, count("alice", ModItems.SHATTER_TOTEM.get()));
        assertEquals(0, BspTotems.highestLevel(alice, featherfall));
        assertTrue(BspTransfer.endTransfer(alice));
        // A second endTransfer finds nothing held and returns false.
        assertFalse(BspTransfer.endTransfer(alice));
        List<String> told = host.take();
        has(told, "[alice] message.bsp_core.transfer.stored[1]");
        has(told, "[alice] message.bsp_core.transfer.returned");
        // The returned stack still carries featherfall at level 2.
        assertEquals(2, BspTotems.highestLevel(alice, featherfall));

        // forgetPlayer reports one totem, and afterwards the player carries none.
        assertEquals(1, BspTotems.forgetPlayer(host.server, alice.m_20148_()));
        assertEquals(0, count("alice", ModItems.SHATTER_TOTEM.get()));
    }
}
