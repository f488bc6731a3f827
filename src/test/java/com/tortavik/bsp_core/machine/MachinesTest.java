/*
 * Places the mod's machines in a test world by console command and runs them by ticking the host.
 * It feeds them through item, fluid and energy capabilities the way pipes and cables would. One
 * test runs the single-block Tetrium crucible and combination forge. The other builds the illyrium
 * crucible and magnetic centrifuge multiblocks part by part, then works them through their ports.
 * The helpers place a block and return its block entity, fetch one side's item handler, and set
 * every structure part before waiting for the controller to report itself formed.
 */
package com.tortavik.bsp_core.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

/** The crucibles, the combination forge and the centrifuge work their recipes, fed by pipes. */
class MachinesTest extends HostTest {

    /**
     * Sets the block by command at (x, 64, 0) and reads back its block entity; the cast fails if
     * the block there has no MachineBlockEntity.
     */
    private MachineBlockEntity place(String block, int x) {
        host.run("console", "/setblock " + x + " 64 0 bsp_core:" + block);
        return (MachineBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(x, 64, 0));
    }

    /**
     * Returns the item handler offered on one side, the view a pipe touching that face gets;
     * orElseThrow fails the test if the side offers none.
     */
    private static IItemHandler face(MachineBlockEntity m, Direction side) {
        return m.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElseThrow(IllegalStateException::new);
    }

    /**
     * Sets each part the controller lists to that part's registered block, then waits 20 ticks for
     * the structure check; the failure message names the parts still missing.
     */
    private void build(MultiblockControllerBlockEntity m) {
        for (MultiblockControllerBlockEntity.Part part : m.parts())
            host.run("console", "/setblock " + part.pos().m_123341_() + " " + part.pos().m_123342_() + " "
                    + part.pos().m_123343_() + " " + BuiltInRegistries.f_256975_.m_7981_(part.block()));
        host.tick(20);
        assertTrue(m.isFormed(), () -> "missing " + m.missingParts());
    }

    @Test
    void theCrucibleSmeltsOreOnLavaAndTheForgeJoinsNuggetsOnCoal() {
        start("alice");
        TetriumCrucibleBlockEntity crucible = (TetriumCrucibleBlockEntity) place("tetrium_crucible", 0);
        // 1000 mB of lava poured in from above is the crucible's only fuel; it pays part of it per
        // ore.
        crucible.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new)
                .fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE);
        // One yield upgrade goes straight into the inner inventory, so the nugget count expected
        // below is the base count plus one upgrade's share.
        crucible.getItems().insertItem(TetriumCrucibleBlockEntity.FIRST_YIELD, new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get()), false);
        assertTrue(face(crucible, Direction.NORTH).insertItem(TetriumCrucibleBlockEntity.ORE,
                new ItemStack(ModItems.RAW_TETRIUM.get()), false).m_41619_(), "a pipe feeds the ore");
        // Two ticks past the work time leave room for the job to start and finish.
        host.tick(crucible.workTime() + 2);
        ItemStack nuggets = face(crucible, Direction.DOWN).extractItem(TetriumCrucibleBlockEntity.NUGGETS, 64, false);
        assertEquals(BSPConfig.TCRUC_NUGGETS.get() + BSPConfig.TCRUC_PER_UPGRADE.get(), nuggets.m_41613_(), "one upgrade's nuggets");
        assertTrue(nuggets.m_150930_(ModItems.TETRIUM_NUGGET.get()));
        assertEquals(BSPConfig.TCRUC_SLAG.get(), crucible.getItems().getStackInSlot(TetriumCrucibleBlockEntity.SLAG).m_41613_());
        // The tank is short by exactly one ore's lava cost, and no other fuel was used.
        assertEquals(1000 - BSPConfig.TCRUC_LAVA_PER_ORE.get(), crucible.fluidAmount(), "paid in lava, no fuel");

        CombinationForgeBlockEntity forge = (CombinationForgeBlockEntity) place("combination_forge", 2);
        // One coal burns for the job, which turns nine of the ten nuggets into an ingot and leaves
        // one in the input.
        forge.getItems().insertItem(CombinationForgeBlockEntity.FUEL, new ItemStack(Items.f_42413_), false);
        forge.getItems().insertItem(CombinationForgeBlockEntity.IN, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 10), false);
        host.tick(forge.workTime() + 2);
        assertTrue(forge.getItems().getStackInSlot(CombinationForgeBlockEntity.OUT).m_150930_(ModItems.TETRIUM_INGOT.get()));
        assertEquals(1, forge.getItems().getStackInSlot(CombinationForgeBlockEntity.IN).m_41613_());
        assertTrue(forge.getItems().getStackInSlot(CombinationForgeBlockEntity.FUEL).m_41619_(), "the coal burns");

        // The input is replaced with nine illyrium nuggets, so it now holds a different metal.
        forge.getItems().setStackInSlot(CombinationForgeBlockEntity.IN, new ItemStack(ModItems.ILLYRIUM_NUGGET.get(), 9));
        // The remainder handed back is the whole 64, so tetrium nuggets are not mixed into a slot
        // of illyrium ones and none are lost.
        assertEquals(64, face(forge, Direction.NORTH).insertItem(CombinationForgeBlockEntity.IN,
                new ItemStack(ModItems.TETRIUM_NUGGET.get(), 64), false).m_41613_(), "other nuggets do not go in, nor vanish");
        // All nine come back out from below, because the forge has no upgrade to work illyrium
        // nuggets.
        assertEquals(9, face(forge, Direction.DOWN).extractItem(CombinationForgeBlockEntity.IN, 64, false).m_41613_(),
                "without the upgrade, illyrium nuggets come back out");
        // Using the forge opens the shared machine menu.
        mentions(host.run("alice", "/use 2 64 0"), "[alice] opened bsp_core:machine");
        assertInstanceOf(MachineMenu.class, host.player("alice").f_36096_);
    }

    @Test
    void theMultiblocksSmeltOnTheirPylonsAndChargeOnRf() {
        start("alice");
        IllyriumCrucibleBlockEntity crucible = (IllyriumCrucibleBlockEntity) place("illyrium_crucible", 0);
        // Before its parts are set, using the controller reports the missing structure.
        mentions(host.run("alice", "/use 0 64 0"), "message.bsp_core.multiblock.missing");
        build(crucible);
        // The lava pylon is found among the parts by its block; the full 1000 mB accepted from
        // above shows it takes lava.
        BlockPos pylon = crucible.parts().stream().filter(p -> p.block() == ModBlocks.LAVA_PYLON.get()).findFirst().orElseThrow().pos();
        assertEquals(1000, host.server.m_129783_().m_7702_(pylon).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP)
                .orElseThrow(IllegalStateException::new).fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE));
        // Port 1 is used as the input and port 0 as the output, both reached from above.
        IItemHandler input = host.server.m_129783_().m_7702_(crucible.itemPorts().get(1))
                .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new);
        // MAIN takes the ore and SECOND takes the tetrium slag; the two together make the dirty
        // ingot.
        input.insertItem(IllyriumCrucibleBlockEntity.MAIN, new ItemStack(ModBlocks.ILLYRIUM_ORE.get()), false);
        input.insertItem(IllyriumCrucibleBlockEntity.SECOND, new ItemStack(ModItems.TETRIUM_SLAG.get()), false);
        host.tick(crucible.workTime() + 2);
        IItemHandler output = host.server.m_129783_().m_7702_(crucible.itemPorts().get(0))
                .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new);
        assertTrue(output.extractItem(IllyriumCrucibleBlockEntity.OUT, 64, false).m_150930_(ModItems.DIRTY_ILLYRIUM_INGOT.get()),
                "ore and slag smelt to a dirty illyrium ingot");

        MagneticCentrifugeBlockEntity centrifuge = (MagneticCentrifugeBlockEntity) place("magnetic_centrifuge", 10);
        build(centrifuge);
        // Four magnatite nuggets go in the coil slot, and a job uses one of them.
        centrifuge.getItems().insertItem(MagneticCentrifugeBlockEntity.COIL, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 4), false);
        centrifuge.getItems().insertItem(MagneticCentrifugeBlockEntity.IN, new ItemStack(ModItems.RESONANCE_CRYSTAL.get(), 2), false);
        host.tick(centrifuge.workTime() + 2);
        // No energy has been given yet, so a full work time passes with nothing made.
        assertTrue(centrifuge.getItems().getStackInSlot(MagneticCentrifugeBlockEntity.OUT).m_41619_(), "nothing without RF");
        // fed as a cable below it feeds it, through a face
        centrifuge.getCapability(ForgeCapabilities.ENERGY, Direction.DOWN).orElseThrow(IllegalStateException::new).receiveEnergy(100_000, false);
        // After 100,000 RF reach it through its bottom face, the same wait charges a crystal.
        host.tick(centrifuge.workTime() + 2);
        assertTrue(centrifuge.getItems().getStackInSlot(MagneticCentrifugeBlockEntity.OUT).m_150930_(ModItems.CHARGED_RESONANCE_CRYSTAL.get()));
        assertEquals(3, centrifuge.getItems().getStackInSlot(MagneticCentrifugeBlockEntity.COIL).m_41613_(), "one nugget a job");
    }
}
