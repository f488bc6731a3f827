/*
 * Checks radiation shielding on a hosted world. Covers coating panels with the coating item,
 * coating both halves of a door and opening them together, and the edge masks ShieldJoins computes
 * between neighbouring panels. Also covers the lead-lined chest keeping its items across a host
 * restart and the totem ledger counting closed coated shells around a placed totem. The last test
 * shortens the radiation check radius and period and sets them back to 32 and 30 in finally.
 */
package com.tortavik.bsp_core.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemRadiation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/** Coating shielding blocks, how they join, and the lead-lined chest. */
class ShieldingTest extends HostTest {

    private ServerLevel level() {
        return host.server.m_129783_();
    }

    @Test
    void coatingTakesOnceAndOnlyOnShielding() {
        start("alice");
        host.run("console", "/setblock 0 64 0 bsp_core:radiation_shielding_panel");
        host.run("console", "/setblock 2 64 0 bsp_core:lead_lined_chest");
        // Two coatings are given, so one left after the first use shows that exactly one was
        // consumed.
        host.run("console", "/give alice bsp_core:totem_radiation_coating 2");
        host.run("alice", "/hold bsp_core:totem_radiation_coating");
        host.run("alice", "/useon 0 64 0");
        assertTrue(TotemCoating.coated(level().m_8055_(new BlockPos(0, 64, 0))));
        assertEquals(1, host.player("alice").m_150109_().m_18947_(ModItems.TOTEM_RADIATION_COATING.get()));
        // A second coat on the same panel and a coat on the chest are both refused, and the count
        // stays at 1.
        mentions(host.run("alice", "/useon 0 64 0"), "message.bsp_core.coating.already");
        mentions(host.run("alice", "/useon 2 64 0"), "message.bsp_core.coating.only_shielding");
        assertEquals(1, host.player("alice").m_150109_().m_18947_(ModItems.TOTEM_RADIATION_COATING.get()));
    }

    @Test
    void aDoorIsCoatedWholeAndPanelsJoin() {
        start("alice");
        BlockPos door = new BlockPos(0, 64, 0);
        var lower = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_();
        level().m_7731_(door, lower, 3);
        // The upper half is the same state as the lower one, with its half property set to UPPER.
        level().m_7731_(door.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
        // Only the lower half is coated here, yet the upper half must read as coated too.
        assertTrue(TotemCoating.coat(level(), door));
        assertTrue(TotemCoating.coated(level().m_8055_(door.m_7494_())), "the upper half is coated too");
        host.run("alice", "/use 0 64 0");
        // Using the lower half must leave the upper half's open property true.
        assertTrue(level().m_8055_(door.m_7494_()).m_61143_(DoorBlock.f_52727_), "both halves open together");

        // b is the block directly east of a.
        BlockPos a = new BlockPos(5, 64, 0), b = a.m_121945_(Direction.EAST);
        var panel = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_();
        level().m_7731_(a, panel, 3);
        // A panel with no neighbours has every bit of ALONE set.
        assertEquals(ShieldJoins.ALONE, ShieldJoins.mask(level(), a, panel, Direction.NORTH));
        level().m_7731_(b, panel, 3);
        int joined = ShieldJoins.mask(level(), a, panel, Direction.NORTH);
        // With a panel to the east and facing north, only the LEFT bit clears, because seen from
        // the north, east is on the left.
        assertEquals(ShieldJoins.ALONE & ~ShieldJoins.LEFT, joined & ShieldJoins.ALONE, "the east edge joins");
        // This panel goes one block north of b, in front of the neighbour for a north facing.
        level().m_7731_(b.m_121945_(Direction.NORTH), panel, 3);
        assertEquals(ShieldJoins.ALONE, ShieldJoins.mask(level(), a, panel, Direction.NORTH) & ShieldJoins.ALONE,
                "a solid block in front of the neighbour breaks the join");
    }

    @Test
    void theLeadLinedChestOpensAndKeepsItsItemsOverARestart() {
        start("alice");
        host.run("console", "/setblock 0 64 0 bsp_core:lead_lined_chest");
        host.run("console", "/give alice bsp_core:tetrium_ingot 5");
        mentions(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:lead_lined_chest");
        assertTrue(host.player("alice").f_36096_ instanceof LeadLinedChestMenu);
        // Finds the index, in the list read through f_35974_, of the first stack of tetrium
        // ingots.
        int ingots = host.player("alice").m_150109_().f_35974_.indexOf(host.player("alice").m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(ModItems.TETRIUM_INGOT.get())).findFirst().orElseThrow());
        // Menu slots 0 to 26 are the chest, 27 to 53 are inventory indexes 9 to 35, and 54 to 62
        // are indexes 0 to 8. So index 0 maps to 54 and index 9 maps to 27.
        host.run("alice", "/shiftclick " + (27 + (ingots < 9 ? 27 + ingots : ingots - 9)));
        assertEquals(0, host.player("alice").m_150109_().m_18947_(ModItems.TETRIUM_INGOT.get()));
        // The host is stopped and started again, so the chest is read back after a restart.
        host.stop();

        start("alice");
        var chest = level().m_7702_(new BlockPos(0, 64, 0));
        // Gets the chest's item handler capability, and throws IllegalStateException if the chest
        // has none.
        var items = chest.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow(IllegalStateException::new);
        // All five ingots must sit in slot 0 as a single stack.
        assertTrue(items.getStackInSlot(0).m_150930_(ModItems.TETRIUM_INGOT.get()) && items.getStackInSlot(0).m_41613_() == 5,
                () -> "the chest kept " + items.getStackInSlot(0));
        mentions(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:lead_lined_chest");
        // Opening the chest again leaves slot 0 filled.
        assertFalse(items.getStackInSlot(0).m_41619_());
    }

    @Test
    void aPlacedTotemCountsItsCoatedLayersIntoTheLedgerAndAgainEveryCheck() {
        start("alice");
        // A radius of 4 and a five-second period keep the shells and the recount below within
        // short waits.
        BSPConfig.RADIATION_CHECK_RADIUS.set(4);
        BSPConfig.RADIATION_CHECK_SECONDS.set(5);
        try {
            var coated = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_().m_61124_(TotemCoating.COATED, true);
            // Fills the 7×7×7 cube around 0 64 0 except its inner 3×3×3 core, placing 343 − 27 =
            // 316 coated panels.
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++) {
                // the shells at distance 2 and 3 round 0 64 0
                if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) >= 2) {
                    level().m_7731_(new BlockPos(x, 64 + y, z), coated, 3);
                }
            }
            host.run("alice", "/hold bsp_core:shatter_totem");
            // The totem goes into the hollow centre of the cube.
            host.run("alice", "/place 0 64 0");
            GlobalPos at = GlobalPos.m_122643_(level().m_46472_(), new BlockPos(0, 64, 0));
            TotemLedger ledger = TotemLedger.get(host.server);
            // Two ticks let the ledger count the shells after the totem is placed.
            host.tick(2);
            assertEquals(2, ledger.coatedLayers(at), "two closed coated shells");
            ((ShatterTotemBlockEntity) level().m_7702_(at.m_122646_())).setTier(5);
            // The ledger-based value is compared with seenAt(5, 0), the same tier with 0 as the
            // second argument.
            assertTrue(TotemRadiation.seenAt(ledger, at) < TotemRadiation.seenAt(5, 0), "the compass sees it less far");

            // 0 66 0 is two blocks above the totem, in the inner shell. An uncoated panel there
            // leaves only the outer shell closed.
            level().m_7731_(new BlockPos(0, 66, 0), coated.m_61124_(TotemCoating.COATED, false), 3);
            // 100 ticks is the five-second period at twenty ticks a second, so a recount runs
            // within it.
            host.tick(100);
            assertEquals(1, ledger.coatedLayers(at), "a plain block in the inner roof, counted at the next check");
        } finally {
            // Restores 32 and 30 even when an assertion fails.
            BSPConfig.RADIATION_CHECK_RADIUS.set(32);
            BSPConfig.RADIATION_CHECK_SECONDS.set(30);
        }
    }
}
