/*
 * Drives a running host through chat-style commands and menu calls to check the compass tuner
 * block and the totem compass item. The first test places a tuner, pays coins for a range level,
 * loads a compass and materials, supplies energy, advances time and then inspects the tuned stack.
 * The second test records a rival totem in the ledger, loads a coin into a compass and starts
 * tracking. It then checks the target, the tracking time left and the player's wait, including
 * after the host is stopped and started again.
 */
package com.tortavik.bsp_core.compass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Compass Tuner sells levels and tunes a compass; the totem compass tracks and keeps its cooldown. */
class CompassTest extends HostTest {

    @Test
    void theTunerSellsALevelAndTunesACompassWithIt() {
        start("alice", "bob");
        host.run("console", "/give alice bsp_core:compass_tuner");
        host.run("alice", "/hold bsp_core:compass_tuner");
        host.run("alice", "/place 0 64 0");
        host.run("console", "/give alice bsp_core:copper_coin 10");
        host.run("console", "/give bob bsp_core:copper_coin 10");
        // The menu cast two lines down depends on this use having opened the tuner's screen for
        // alice.
        mentions(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:compass_tuner");
        ServerPlayer alice = host.player("alice");
        CompassTunerMenu menu = (CompassTunerMenu) alice.f_36096_;
        CompassTunerBlockEntity tuner = (CompassTunerBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(0, 64, 0));
        // The ladder's ordinal serves as the button id; the 10 copper coins given above pay for
        // level 1 and leave none, as the next asserts check.
        assertTrue(menu.m_6366_(alice, CompassTunerBlockEntity.Ladder.ACROSS.ordinal()), "the first range level sells");
        assertEquals(1, tuner.across());
        assertEquals(0, alice.m_150109_().m_18947_(CoinTier.COPPER.coin()), "for its 10 copper coins");
        // The tuner answers to alice, who placed it, so bob's use is refused.
        mentions(host.run("bob", "/use 0 64 0"), "message.bsp_core.compass_tuner.not_yours");

        for (String item : new String[] {"bsp_core:totem_compass", "lapis_lazuli 16", "quartz 16", "redstone 16"}) {
            host.run("console", "/give alice " + item);
            String id = item.split(" ")[0];
            host.run("alice", "/hold " + id);
            // The slot index adds 5 + 27 to alice's selected hotbar slot, so hotbar slot 0 gives
            // 32; each pass gives, holds and shift-clicks one item stack.
            host.run("alice", "/shiftclick " + (5 + 27 + alice.m_150109_().f_35977_));
        }
        // Energy is set directly, and if the tune is still refused, checkTune's answer appears in
        // the failure message.
        tuner.putEnergy(100_000);
        assertTrue(menu.m_6366_(alice, CompassTunerMenu.BTN_TUNE), "the tune starts: " + tuner.checkTune(alice));
        // Advancing to 121 minutes past now is expected to finish the tune in one call; the
        // compass is then read from slot 0 and the materials from slot 1.
        tuner.advance(System.currentTimeMillis() + 121 * 60_000L);
        ItemStack compass = tuner.getItems().getStackInSlot(0);
        assertTrue(TotemCompassItem.isTuned(compass));
        assertEquals(1, TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS));
        // Range level 1 of ACROSS is expected to give 250 blocks.
        assertEquals(250, TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.ACROSS));
        assertTrue(tuner.getItems().getStackInSlot(1).m_41619_(), "the materials are spent");
    }

    @Test
    void aLoadedCompassPointsAtARivalTotemAndKeepsThePlayerWaiting() {
        start("alice", "bob");
        ServerPlayer alice = host.player("alice");
        alice.m_6034_(0.5, 64, 0.5);
        GlobalPos rival = GlobalPos.m_122643_(host.server.m_129783_().m_46472_(), new BlockPos(60, 64, 0));
        TotemLedger ledger = TotemLedger.get(host.server);
        // bob's totem stands at 60 64 0, 60 blocks east of alice.
        ledger.recordPlaced(host.player("bob").m_20148_(), rival, 4);
        ledger.recordLevels(rival, Map.of("output", 116));

        host.run("console", "/give alice bsp_core:totem_compass");
        host.run("console", "/give alice bsp_core:copper_coin 1");
        host.run("alice", "/hold bsp_core:totem_compass");
        mentions(host.run("alice", "/useitem"), "[alice] opened bsp_core:totem_compass");
        TotemCompassMenu menu = (TotemCompassMenu) alice.f_36096_;
        assertTrue(menu.m_6366_(alice, CoinTier.COPPER.ordinal()));
        ItemStack compass = alice.m_21120_(InteractionHand.MAIN_HAND);
        // One copper coin loads 30 into the compass; with no coin left, the second press keeps it
        // at 30.
        assertEquals(30, TotemCompassItem.stored(compass));
        menu.m_6366_(alice, CoinTier.COPPER.ordinal());
        assertEquals(30, TotemCompassItem.stored(compass), "no second coin to load");

        assertTrue(menu.m_6366_(alice, TotemCompassMenu.BTN_START));
        long now = System.currentTimeMillis();
        // A tolerance of one second allows for the clock moving between the start and this check.
        assertTrue(Math.abs(TotemCompassItem.trackingLeft(compass, now) - 30) <= 1);
        assertEquals(rival.m_122646_(), TotemCompassItem.target(compass), "the needle points at bob's totem");
        // The expected wait is 30 seconds of tracking plus a 600-second cooldown, 630 in all.
        assertTrue(Math.abs(TotemCompassItem.playerWaitLeft(alice) - (30 + 600)) <= 1, "alice waits the tracking and the cooldown");

        ItemStack second = new ItemStack(ModItems.TOTEM_COMPASS.get());
        second.m_41784_().m_128405_("Stored", 30);
        // The wait is kept on the player rather than on the stack, so a fresh compass with its own
        // 30 stored still cannot start.
        assertFalse(TotemCompassItem.startTracking(alice, second), "a second compass waits too");
        host.stop();
        start("alice");
        // The tolerance widens to 2 seconds to cover the time spent in the stop and restart.
        assertTrue(Math.abs(TotemCompassItem.playerWaitLeft(host.player("alice")) - 630) <= 2, "the wait outlasts a restart");
    }
}
