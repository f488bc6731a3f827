package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.machine.CombinationForgeBlockEntity;
import com.tortavik.bsp_core.machine.IllyriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.MachineBlock;
import com.tortavik.bsp_core.machine.MachineBlockEntity;
import com.tortavik.bsp_core.machine.MachineMenu;
import com.tortavik.bsp_core.machine.MagneticCentrifugeBlockEntity;
import com.tortavik.bsp_core.machine.MultiblockControllerBlockEntity;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Machine automation: the hatches and faces a pipe reaches — what goes in, what comes out, and what a
 * pipe is offered.
 *
 * Several tests hold a handler across ticks: a conduit asks once when it connects and keeps the answer,
 * so that answer has to keep working as the machine changes.
 *
 * It also covers keeping what a machine still needs: upgrades, fluid containers, nuggets and ingots
 * stay in place while they are in use.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class MachineAutomationGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "automation";

    /**
     * The per-tick tests set TICKS + 300 in their annotation, so that value stays above the last
     * scheduled step at TICKS + 1.
     */
    private static final int TICKS = 1000;

    /**
     * How long a structure gets to form or break before a test gives up; pushAndPull also uses it
     * as its cutoff.
     */
    private static final int FORM_TICKS = 60;

    // Runs `then` once `ok` comes true, checking once a tick, and fails rather than hang if it has not
    // within `ticks` ticks.
    private static void when(GameTestHelper h, int ticks, BooleanSupplier ok, Runnable then, String why) {
        // The condition is checked before anything is scheduled, so one already true runs `then`
        // in this same tick; with ticks at 60 it is checked up to 61 times, once now and once on
        // each of the next 60 ticks.
        if (ok.getAsBoolean()) {
            then.run();
        } else if (ticks <= 0) {
            h.m_177284_(why);
        } else {
            // Each retry goes one tick ahead with one tick fewer; a `when` nested inside `then`
            // starts its own fresh budget rather than sharing this one.
            h.m_177306_(1, () -> when(h, ticks - 1, ok, then, why));
        }
    }

    // The item handler on this face, looked up fresh on every call; null if there is no block entity.
    private static IItemHandler handler(GameTestHelper h, BlockPos absolute, Direction side) {
        BlockEntity be = h.m_177100_().m_7702_(absolute);
        return be == null ? null : be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
    }

    /**
     * The amount taken is not checked, so a smaller tank simply ends up holding what it takes; a
     * face without a fluid handler throws.
     */
    private static void fillLava(BlockEntity be, Direction side) {
        be.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElseThrow(IllegalStateException::new)
                .fill(new FluidStack(Fluids.f_76195_, 8000), IFluidHandler.FluidAction.EXECUTE);
    }

    // Pushes `feed` in through `inAt`/`inSide` and pulls every output slot out through `outAt`/`outSide`,
    // once a tick, for TICKS ticks, then checks that something came out.
    private static void pushAndPull(GameTestHelper h, String name, MachineBlockEntity m, BlockPos inAt,
            Direction inSide, BlockPos outAt, Direction outSide, ItemStack feed, int feedSlot) {
        // A one-element array, so the scheduled lambdas can add to a shared count while the
        // captured variable stays effectively final.
        int[] pulled = {0};
        // All TICKS tasks are scheduled up front, one per tick, rather than one task rescheduling
        // itself.
        for (int t = 1; t <= TICKS; t++) {
            final int tick = t;
            h.m_177306_(t, () -> {
                // Until the structure forms there is nothing to feed; it has FORM_TICKS ticks to do so.
                if (!m.isFormed()) {
                    // An unformed tick before FORM_TICKS is skipped; one at or after FORM_TICKS
                    // fails the run.
                    h.m_246336_(tick < FORM_TICKS, name + ": never formed");
                    return;
                }

                IItemHandler in = handler(h, inAt, inSide);
                h.m_246336_(in != null, name + ": no item handler on the input side at tick " + tick);

                // Accepted, or refused only for lack of room in the feed slot.
                ItemStack slot = m.getItems().getStackInSlot(feedSlot);
                // Room means the feed slot is empty, or holds a matching stack whose count plus
                // the feed's count stays within the limit read from that stack; with 62 in a slot
                // capped at 64 and a feed of 3, there is no room.
                boolean room = slot.m_41619_()
                        || ItemStack.m_150942_(slot, feed) && slot.m_41613_() + feed.m_41613_() <= slot.m_41741_();
                // The feed is copied so every tick starts from the full count, and any handler
                // slot may take it, not only feedSlot.
                ItemStack left = feed.m_41777_();
                for (int s = 0; s < in.getSlots() && !left.m_41619_(); s++) {
                    left = in.insertItem(s, left, false);
                }
                // Only a refusal while `room` is true fails; a partial take counts as a refusal,
                // and a refusal when the slot is full or holds something else is expected
                // back-pressure.
                h.m_246336_(!room || left.m_41619_(),
                        name + ": " + feed + " refused at tick " + tick + " with room in the slot (" + slot + ")");

                IItemHandler out = handler(h, outAt, outSide);
                h.m_246336_(out != null, name + ": no item handler on the output side at tick " + tick);
                // Output slot indices from the pipe's handler are read against m.layout(), so this
                // relies on the face's slots lining up one to one with the machine's own slots.
                for (int s = 0; s < out.getSlots(); s++) {
                    if (m.layout().get(s).role() != MachineBlockEntity.Role.OUTPUT
                            || out.getStackInSlot(s).m_41619_()) {
                        continue;
                    }
                    // 64 asks for a whole stack; a shown output slot that gives nothing fails,
                    // since a pipe would see the item and never get it.
                    ItemStack got = out.extractItem(s, 64, false);
                    h.m_246336_(!got.m_41619_(),
                            name + ": output " + out.getStackInSlot(s) + " would not come out at tick " + tick);
                    pulled[0] += got.m_41613_();
                }
            });
        }
        // This runs one tick after the last per-tick task; the message carries progress and the
        // missing requirements, so a stall shows what held it up.
        h.m_177306_(TICKS + 1, () -> {
            h.m_246336_(pulled[0] > 0, name + ": nothing came out in " + TICKS + " ticks (progress "
                    + m.progressFraction() + ", "
                    + m.missing(m.fluidAmount(), m.isBurning()).stream()
                        .map(n -> n.text().getString()).toList() + ")");
            h.m_177412_();
        });
    }

    private static ItemStack item(String id, int count) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core", id)), count);
    }

    // Places an Illyrium Crucible facing north and every part of its structure around it.
    private static IllyriumCrucibleBlockEntity buildCrucible(GameTestHelper h, BlockPos at) {
        h.m_177252_(at, ModBlocks.ILLYRIUM_CRUCIBLE.get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH));
        IllyriumCrucibleBlockEntity c = (IllyriumCrucibleBlockEntity) h.m_177347_(at);
        for (MultiblockControllerBlockEntity.Part part : c.parts()) {
            // part.pos() goes to the level unchanged, the same way handler() uses absolute
            // positions.
            h.m_177100_().m_46597_(part.pos(), part.block().m_49966_());
        }
        return c;
    }

    // A single-block machine fed through one face and emptied through another, every tick for the run.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = TICKS + 300)
    public void automation_tetrium_crucible_every_tick(GameTestHelper h) {
        BlockPos p = new BlockPos(2, 1, 2);
        h.m_177245_(p, ModBlocks.TETRIUM_CRUCIBLE.get());
        TetriumCrucibleBlockEntity be = (TetriumCrucibleBlockEntity) h.m_177347_(p);
        // Lava goes in through the top face before the feeding starts.
        fillLava(be, Direction.UP);

        // handler() takes absolute positions, so the relative p goes through the helper first.
        pushAndPull(h, "Tetrium Crucible", be,
                h.m_177449_(p), Direction.NORTH, h.m_177449_(p), Direction.DOWN,
                item("raw_tetrium", 1), 0);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = TICKS + 300)
    public void automation_combination_forge_every_tick(GameTestHelper h) {
        BlockPos p = new BlockPos(2, 1, 2);
        h.m_177245_(p, ModBlocks.COMBINATION_FORGE.get());
        CombinationForgeBlockEntity be = (CombinationForgeBlockEntity) h.m_177347_(p);
        fillLava(be, Direction.UP);

        pushAndPull(h, "Combination Forge", be,
                h.m_177449_(p), Direction.EAST, h.m_177449_(p), Direction.DOWN,
                new ItemStack(ModItems.TETRIUM_NUGGET.get(), 3), 0);
    }

    // A multiblock fed and emptied through its item hatches rather than the controller.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 1400)
    public void automation_illyrium_crucible_hatches_every_tick(GameTestHelper h) {
        IllyriumCrucibleBlockEntity c = buildCrucible(h, new BlockPos(3, 1, 3));
        // A null side asks for the controller's unsided fluid handler.
        fillLava(c, null);
        // A full stack of ore, so the crucible keeps working for the whole run.
        c.getItems().setStackInSlot(0,
                new ItemStack(ModBlocks.ILLYRIUM_ORE.get(), 64));

        // Index 1 is the input hatch and index 0 the output hatch, as every test here relies on;
        // changing the order of itemPorts() breaks them.
        BlockPos in = c.itemPorts().get(1);
        BlockPos out = c.itemPorts().get(0);
        // feedSlot 1 is the second slot, where the slag goes.
        pushAndPull(h, "Illyrium Crucible", c, in, Direction.UP, out, Direction.UP,
                new ItemStack(ModItems.TETRIUM_SLAG.get(), 1), 1);
    }

    // A conduit asks a hatch for its handler once and keeps that answer, so the answer has to keep
    // working before the machine forms, after it forms, after it breaks and after it forms again.
    //
    // This asks once, the way a conduit does, and reads back through that one handler — which the
    // per-tick tests above cannot see, since they fetch a fresh handler every tick.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void automation_hatch_follows_the_structure(GameTestHelper h) {
        BlockPos at = new BlockPos(3, 1, 3);
        h.m_177252_(at, ModBlocks.ILLYRIUM_CRUCIBLE.get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH));
        IllyriumCrucibleBlockEntity c = (IllyriumCrucibleBlockEntity) h.m_177347_(at);

        BlockPos casing = c.parts().stream().filter(p -> p.block() == ModBlocks.ILLYRIUM_CASING.get())
                .findFirst().orElseThrow().pos();
        // Only the hatches go in for now, so the crucible stays unfinished.
        for (MultiblockControllerBlockEntity.Part part : c.parts()) {
            if (part.block() == ModBlocks.ITEM_HATCH.get()) {
                h.m_177100_().m_46597_(part.pos(), part.block().m_49966_());
            }
        }

        BlockPos in = c.itemPorts().get(1);
        ItemStack slag = new ItemStack(ModItems.TETRIUM_SLAG.get(), 4);

        // While the machine is unfinished the hatch already hands out a handler, but one that reaches
        // nothing.
        h.m_177306_(25, () -> {
            LazyOptional<IItemHandler> held = h.m_177100_().m_7702_(in)
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP);
            h.m_246336_(held.isPresent(),
                    "a hatch that has joined its controller hands pipes a handler at once");
            IItemHandler pipe = held.orElseThrow(IllegalStateException::new);
            // No slots and all 4 handed back: an unfinished crucible's hatch accepts nothing.
            h.m_246336_(pipe.getSlots() == 0 && pipe.insertItem(0, slag.m_41777_(), false).m_41613_() == 4,
                    "while the crucible is unfinished it reaches nothing");
            // A hatch is item-only: a pipe asked for fluid is not handed the controller's tank.
            h.m_246336_(!h.m_177100_().m_7702_(in)
                    .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).isPresent(),
                    "an Item Hatch carries no fluid");

            // Complete the structure, then read it back through the handler that was already held.
            for (MultiblockControllerBlockEntity.Part part : c.parts()) {
                h.m_177100_().m_46597_(part.pos(), part.block().m_49966_());
            }
            // Each stage is nested in the one before, and each gets its own FORM_TICKS budget.
            when(h, FORM_TICKS, c::isFormed, () -> {
                // The == compares the LazyOptional by identity: the DOWN face must hand back the
                // very object the UP face handed out, not an equal one, so a pipe on any face
                // shares one handler.
                h.m_246336_(h.m_177100_().m_7702_(in)
                        .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN) == held,
                        "the hatch hands every pipe the same handler");
                h.m_246336_(pipe.getSlots() == c.getItems().getSlots()
                        && pipe.insertItem(1, slag.m_41777_(), false).m_41619_()
                        && c.getItems().getStackInSlot(1).m_41613_() == 4,
                        "formed, the handler a pipe already held reaches the machine");

                // Taking out one casing is enough to break the structure.
                h.m_177100_().m_46597_(casing, Blocks.f_50016_.m_49966_());
                when(h, FORM_TICKS, () -> !c.isFormed(), () -> {
                    // The handler stays present while the machine is broken, but reaches nothing.
                    h.m_246336_(held.isPresent(),
                            "broken, the handler stays, so conduits keep their settings");
                    // Slot 1 still holds the 4 slag inserted while formed, yet the held handler
                    // shows no slots, gives none of it back and hands back all 4 new ones.
                    h.m_246336_(pipe.getSlots() == 0
                            && pipe.insertItem(1, slag.m_41777_(), false).m_41613_() == 4
                            && pipe.extractItem(1, 64, false).m_41619_(),
                            "but it reaches nothing: the broken machine's items are out of reach");

                    h.m_177100_().m_46597_(casing, ModBlocks.ILLYRIUM_CASING.get().m_49966_());
                    when(h, FORM_TICKS, c::isFormed, () -> {
                        // 4 from before the break plus 4 now makes 8, which shows the break kept
                        // the machine's items and that the old handler reaches them again.
                        h.m_246336_(pipe.insertItem(1, slag.m_41777_(), false).m_41619_()
                                && c.getItems().getStackInSlot(1).m_41613_() == 8,
                                "formed again, the same handler reaches the machine");
                        h.m_177412_();
                    }, "the crucible never formed again");
                }, "the crucible stayed formed without a casing");
            }, "the crucible never formed");
        });
    }

    // The same rule for a lava pylon's fluid handler: held once, it fills the tank while the crucible is
    // formed, fills nothing while it is broken, and fills the tank again once it forms again.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 300)
    public void automation_pylons_follow_the_structure(GameTestHelper h) {
        IllyriumCrucibleBlockEntity c = buildCrucible(h, new BlockPos(3, 1, 3));
        // The lower pylon is the one one block above the controller.
        BlockPos lower = c.parts().stream()
                .filter(p -> p.block() == ModBlocks.LAVA_PYLON.get()
                        && p.pos().m_123342_() == c.m_58899_().m_123342_() + 1)
                .findFirst().orElseThrow().pos();
        BlockPos casing = c.parts().stream().filter(p -> p.block() == ModBlocks.ILLYRIUM_CASING.get())
                .findFirst().orElseThrow().pos();

        when(h, 100, c::isFormed, () -> {
            LazyOptional<IFluidHandler> held = h.m_177100_().m_7702_(lower)
                    .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP);
            IFluidHandler pipe = held.orElseThrow(IllegalStateException::new);
            // The tank starts empty because buildCrucible fills nothing, so exactly 1000 taken
            // leaves exactly 1000.
            h.m_246336_(pipe.fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE) == 1000
                    && c.fluidAmount() == 1000,
                    "formed, a lower pylon fills the tank");

            h.m_177100_().m_46597_(casing, Blocks.f_50016_.m_49966_());
            when(h, FORM_TICKS, () -> !c.isFormed(), () -> {
                h.m_246336_(held.isPresent() && pipe.getTanks() == 0
                        && pipe.fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
                        "broken, the pylon's handler stays but fills nothing");

                h.m_177100_().m_46597_(casing, ModBlocks.ILLYRIUM_CASING.get().m_49966_());
                when(h, FORM_TICKS, c::isFormed, () -> {
                    // 1000 from before the break plus 500 makes 1500, so the break kept the tank's
                    // contents.
                    h.m_246336_(pipe.fill(new FluidStack(Fluids.f_76195_, 500), IFluidHandler.FluidAction.EXECUTE) == 500
                            && c.fluidAmount() == 1500,
                            "formed again, it fills the tank");
                    h.m_177412_();
                }, "the crucible never formed again");
            }, "the crucible stayed formed without a casing");
        }, "the crucible never formed");
    }

    // Handlers invalidated and then revived: the old lazy optionals die, and revive has to hand out
    // working ones again.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void automation_handlers_come_back_after_revive(GameTestHelper h) {
        BlockPos p = new BlockPos(1, 1, 1);
        h.m_177245_(p, ModBlocks.TETRIUM_CRUCIBLE.get());
        TetriumCrucibleBlockEntity be = (TetriumCrucibleBlockEntity) h.m_177347_(p);

        var held = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH);
        var lava = be.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH);
        be.invalidateCaps();
        // Both optionals were fetched before the invalidation, so this checks the very objects a
        // pipe would be holding.
        h.m_246336_(!held.isPresent() && !lava.isPresent(), "invalidated, the old handlers are dead");

        be.reviveCaps();
        // After revival a new optional must be fetched, since the ones held before stay dead.
        IItemHandler fresh = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElse(null);
        h.m_246336_(fresh != null && fresh.insertItem(0,
                    item("raw_tetrium", 2), false).m_41619_(),
                "revived, a fresh item handler works");
        h.m_246336_(be.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).isPresent(),
                "revived, the lava tank is there again");

        // A multiblock's hatch keeps its handler while the controller's handlers are invalidated; it
        // reaches nothing then, and reaches the machine again once they are revived.
        IllyriumCrucibleBlockEntity c = buildCrucible(h, new BlockPos(5, 1, 4));
        BlockPos in = c.itemPorts().get(1);
        when(h, 100, c::isFormed, () -> {
            LazyOptional<IItemHandler> viaHatch = h.m_177100_().m_7702_(in)
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP);
            h.m_246336_(viaHatch.isPresent(), "formed, the hatch has a handler");
            IItemHandler pipe = viaHatch.orElseThrow(IllegalStateException::new);

            // The hatch's optional stays present while the controller's handlers are invalidated.
            c.invalidateCaps();
            h.m_246336_(viaHatch.isPresent() && pipe.getSlots() == 0,
                    "while the controller's handlers are invalidated, the hatch's handler stays but "
                            + "reaches nothing");

            c.reviveCaps();
            // Slot 1 starts empty, so 3 in means exactly 3 there.
            h.m_246336_(pipe.insertItem(1, new ItemStack(ModItems.TETRIUM_DUST.get(), 3), false).m_41619_()
                    && c.getItems().getStackInSlot(1).m_41613_() == 3,
                    "revived, the same hatch handler reaches the machine again");
            h.m_177412_();
        }, "the crucible never formed");
    }

    // The Illyrium Crucible's second slot holds slag while smelting and Tetrium Dust while alloying: what
    // the current job needs stays in, and leftover slag comes out of the output hatch.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = FORM_TICKS + 140)
    public void automation_leftover_slag_goes_back(GameTestHelper h) {
        IllyriumCrucibleBlockEntity c = buildCrucible(h, new BlockPos(3, 1, 3));
        BlockPos in = c.itemPorts().get(1);
        BlockPos out = c.itemPorts().get(0);

        when(h, 100, c::isFormed, () -> {
            // While smelting, the slag the job needs stays in.
            c.getItems().setStackInSlot(0, new ItemStack(ModBlocks.ILLYRIUM_ORE.get(), 4));
            c.getItems().setStackInSlot(1, new ItemStack(ModItems.TETRIUM_SLAG.get(), 1));
            h.m_246336_(handler(h, out, Direction.UP).extractItem(1, 64, false).m_41619_(),
                    "while smelting, the slag it needs stays in");
            h.m_246336_(handler(h, in, Direction.UP).insertItem(1,
                        new ItemStack(ModItems.TETRIUM_DUST.get(), 1), false).m_41613_() == 1,
                    "Tetrium Dust cannot join slag in the slot");

            // While alloying, the slag is left over and can come out.
            c.getItems().setStackInSlot(0, new ItemStack(ModItems.PURE_ILLYRIUM_DUST.get(), 4));
            h.m_246336_(handler(h, in, Direction.UP).extractItem(1, 64, true).m_41619_(),
                    "the input-only hatch gives nothing back");
            // The simulated take-out comes first and must match the real one, 1 slag each time.
            ItemStack sim = handler(h, out, Direction.UP).extractItem(1, 64, true);
            ItemStack got = handler(h, out, Direction.UP).extractItem(1, 64, false);
            h.m_246336_(sim.m_41613_() == 1 && got.m_150930_(ModItems.TETRIUM_SLAG.get()) && got.m_41613_() == 1,
                    "while alloying, leftover slag comes out of the output hatch, got " + got);

            // With the slot empty, Tetrium Dust goes in and stays in.
            h.m_246336_(handler(h, in, Direction.UP)
                        .insertItem(1,
                                new ItemStack(ModItems.TETRIUM_DUST.get(), 5), false).m_41619_()
                        && c.getItems().getStackInSlot(1)
                            .m_150930_(ModItems.TETRIUM_DUST.get()),
                    "then Tetrium Dust goes in");
            h.m_246336_(handler(h, out, Direction.UP).extractItem(1, 64, false).m_41619_(),
                    "the dust the alloy job needs stays in");
            // The main input slot never comes out through a hatch.
            h.m_246336_(handler(h, out, Direction.UP).extractItem(0, 64, false).m_41619_(),
                    "the main input never comes out");
            h.m_177412_();
        }, "the crucible never formed");
    }

    // The Combination Forge keeps the nuggets it can use and gives back the ones it cannot: Illyrium
    // Nuggets come back out unless the Illyrium Forge Upgrade is fitted.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_forge_returns_nuggets_it_cannot_use(GameTestHelper h) {
        BlockPos p = new BlockPos(1, 1, 1);
        h.m_177245_(p, ModBlocks.COMBINATION_FORGE.get());
        CombinationForgeBlockEntity be = (CombinationForgeBlockEntity) h.m_177347_(p);
        // One handler is fetched and reused while slots change under it, so its answers must
        // follow the slot contents at the moment of each call.
        IItemHandler pipe = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN)
                .orElseThrow(IllegalStateException::new);

        be.getItems().setStackInSlot(0, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 5));
        h.m_246336_(pipe.extractItem(0, 64, false).m_41619_(),
                "Tetrium Nuggets waiting for more stay in");

        be.getItems().setStackInSlot(0, new ItemStack(ModItems.ILLYRIUM_NUGGET.get(), 7));
        ItemStack got = pipe.extractItem(0, 64, false);
        h.m_246336_(got.m_150930_(ModItems.ILLYRIUM_NUGGET.get()) && got.m_41613_() == 7,
                "with no upgrade, Illyrium Nuggets come back out, got " + got);

        // Refilled because the take-out above emptied slot 0.
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.ILLYRIUM_NUGGET.get(), 7));
        be.getItems().setStackInSlot(2, new ItemStack(ModItems.ILLYRIUM_FORGE_UPGRADE.get()));
        h.m_246336_(pipe.extractItem(0, 64, false).m_41619_(),
                "with the upgrade fitted, Illyrium Nuggets stay in");

        IItemHandler top = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .orElseThrow(IllegalStateException::new);
        // Without the upgrade the 7 nuggets still in slot 0 would come out on the DOWN face, so an
        // empty answer here comes from the face being input-only, not from the nuggets being kept.
        be.getItems().setStackInSlot(2, ItemStack.f_41583_);
        h.m_246336_(top.extractItem(0, 64, false).m_41619_(),
                "an input-only face gives nothing back");
        h.m_177412_();
    }

    // Items a machine could be offered: the mod's ores, nuggets, ingots, dusts, upgrades and filters,
    // and a handful of vanilla items, with empty stacks dropped.
    private static List<ItemStack> offers() {
        // Wrapped in an ArrayList because List.of cannot grow, and the filters are added after.
        List<ItemStack> out = new ArrayList<>(List.of(
                item("raw_tetrium", 1), item("raw_illyrium", 1), item("raw_magnatite", 1),
                new ItemStack(ModBlocks.ILLYRIUM_ORE.get()),
                new ItemStack(ModItems.TETRIUM_NUGGET.get()),
                new ItemStack(ModItems.ILLYRIUM_NUGGET.get()),
                new ItemStack(ModItems.MAGNATITE_NUGGET.get()),
                new ItemStack(ModItems.TETRIUM_INGOT.get()),
                new ItemStack(ModItems.MAGNATITE_INGOT.get()),
                new ItemStack(ModItems.TETRIUM_DUST.get()),
                new ItemStack(ModItems.TETRIUM_SLAG.get()),
                new ItemStack(ModItems.PURE_ILLYRIUM_DUST.get()),
                new ItemStack(ModItems.DIRTY_ILLYRIUM_DUST.get()),
                new ItemStack(ModItems.RESONANCE_CRYSTAL.get()),
                new ItemStack(ModItems.COPPER_TETRIUM_COIL.get()),
                new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get()),
                new ItemStack(ModItems.ILLYRIUM_FORGE_UPGRADE.get()),
                new ItemStack(ModItems.RF_UPGRADES.get(0).get()),
                new ItemStack(Items.f_42413_), new ItemStack(Items.f_42448_), new ItemStack(Items.f_42447_),
                new ItemStack(Items.f_42446_), new ItemStack(Items.f_42258_),
                new ItemStack(Items.f_42416_), new ItemStack(Items.f_42417_), new ItemStack(Items.f_151052_),
                new ItemStack(Items.f_42594_)));
        ModItems.FILTERS.values().forEach(f -> out.add(new ItemStack(f.get())));
        // Empty stacks are dropped so no check compares against an empty offer.
        out.removeIf(ItemStack::m_41619_);
        return out;
    }

    // Checks that a face's handler agrees with itself for every slot and every offer: isItemValid matches
    // a simulated insert, a slot is shown only if the face can fill or empty it, and a simulated take-out
    // gives the same as the real one. Each slot's contents are put back afterwards.
    private static void sameAnswers(GameTestHelper h, String name, MachineBlockEntity m, @Nullable Direction side) {
        IItemHandler pipe = m.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
        h.m_246336_(pipe != null, name + " " + side + ": no handler");
        // The same slot index is used on the pipe's handler, on m.getItems() and on m.layout(), so
        // the face's slots must line up one to one with the machine's.
        for (int slot = 0; slot < pipe.getSlots(); slot++) {
            // offers() is rebuilt for each slot, so every slot is tried with fresh stacks.
            for (ItemStack offer : offers()) {
                boolean valid = pipe.isItemValid(slot, offer);
                // Every offer has a count of 1, so any take at all makes the simulated insert
                // count as taken.
                boolean taken = pipe.insertItem(slot, offer.m_41777_(), true).m_41613_() < offer.m_41613_();
                h.m_246336_(valid == taken,
                        name + " " + side + " slot " + slot + " " + offer + ": isItemValid " + valid
                                + " but a simulated insert " + (taken ? "takes it" : "refuses it"));

                // A copy of the slot's contents, put back after each offer, so one offer's stack
                // never leaks into the next check.
                ItemStack before = m.getItems().getStackInSlot(slot).m_41777_();
                // The offer is put in through the machine's own handler, which skips the face's
                // rules, so the face's view and its take-out can be checked.
                m.getItems().setStackInSlot(slot, offer.m_41777_());
                ItemStack sim = pipe.extractItem(slot, 64, true);
                MachineBlockEntity.Role role = m.layout().get(slot).role();
                // An unsided request counts as a face that takes input.
                boolean faceTakesIn = side == null || m.getSide(side).allowsInput();
                boolean fillable = faceTakesIn
                        && (role == MachineBlockEntity.Role.INPUT || role == MachineBlockEntity.Role.FUEL);
                boolean shown = !pipe.getStackInSlot(slot).m_41619_();
                // A slot is shown exactly when the face can fill it (an INPUT or FUEL slot on a
                // face that takes input) or a simulated take-out gives something.
                h.m_246336_(shown == (fillable || !sim.m_41619_()),
                        name + " " + side + " slot " + slot + " " + offer + ": shown " + shown + ", but the face "
                                + (fillable ? "fills it" : "cannot fill it") + " and "
                                + (sim.m_41619_() ? "cannot empty it" : "empties it"));

                ItemStack real = pipe.extractItem(slot, 64, false);
                h.m_246336_(ItemStack.m_41728_(sim, real),
                        name + " " + side + " slot " + slot + " " + offer + ": a simulated take-out gives " + sim
                                + ", the real one " + real);
                m.getItems().setStackInSlot(slot, before);
            }
        }
    }

    // Every machine's handlers answer pipes consistently: single blocks on each face and unsided,
    // multiblock controllers unsided only.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_every_machine_answers_pipes_alike(GameTestHelper h) {
        List<Block> singles = List.of(
                ModBlocks.TETRIUM_CRUCIBLE.get(), ModBlocks.COMBINATION_FORGE.get());
        List<Block> multis = List.of(
                ModBlocks.ILLYRIUM_CRUCIBLE.get(), ModBlocks.ILLYRIUM_REFINERY.get(),
                ModBlocks.MAGNETIC_CENTRIFUGE.get(), ModBlocks.TOTEM_FORGE.get());

        // x steps by 2, so each machine sits with a gap to the next.
        int x = 1;
        for (Block block : singles) {
            BlockPos p = new BlockPos(x, 1, 1);
            h.m_177252_(p, block.m_49966_().m_61124_(MachineBlock.FACING, Direction.NORTH));
            MachineBlockEntity m = (MachineBlockEntity) h.m_177347_(p);
            for (Direction d : Direction.values()) {
                sameAnswers(h, block.m_49954_().getString(), m, d);
            }
            sameAnswers(h, block.m_49954_().getString(), m, null);
            x += 2;
        }
        for (Block block : multis) {
            BlockPos p = new BlockPos(x, 1, 1);
            h.m_177252_(p, block.m_49966_().m_61124_(MachineBlock.FACING, Direction.NORTH));
            MachineBlockEntity m = (MachineBlockEntity) h.m_177347_(p);
            // A multiblock controller is reached through its hatches, never through its own faces.
            for (Direction d : Direction.values()) {
                h.m_246336_(!m.getCapability(ForgeCapabilities.ITEM_HANDLER, d).isPresent(),
                        block.m_49954_().getString() + ": the controller's " + d + " face connects to nothing");
            }
            sameAnswers(h, block.m_49954_().getString(), m, null);
            x += 2;
        }
        h.m_177412_();
    }

    // isItemValid and getStackInSlot follow the face asked: input faces take ore and show the slots they
    // top up, output faces show what they can take, and no face takes or shows upgrades.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_valid_follows_the_face(GameTestHelper h) {
        BlockPos p = new BlockPos(1, 1, 1);
        h.m_177245_(p, ModBlocks.TETRIUM_CRUCIBLE.get());
        MachineBlockEntity be = (MachineBlockEntity) h.m_177347_(p);
        IItemHandler top = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .orElseThrow(IllegalStateException::new);
        IItemHandler bottom = be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN)
                .orElseThrow(IllegalStateException::new);

        h.m_246336_(top.isItemValid(0, item("raw_tetrium", 1)), "the input face takes ore in the ore slot");
        h.m_246336_(!bottom.isItemValid(0, item("raw_tetrium", 1)), "the output-only face says ore is not valid there");
        h.m_246336_(!top.isItemValid(5, new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get())),
                "pipes are told upgrades do not go in");
        h.m_246336_(!top.isItemValid(4, new ItemStack(ModItems.RF_UPGRADES.get(0).get())), "nor RF upgrades");

        be.getItems().setStackInSlot(0, item("raw_tetrium", 5));
        be.getItems().setStackInSlot(5, new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get()));
        h.m_246336_(top.getStackInSlot(0).m_41613_() == 5, "the input face shows the ore it tops up");
        h.m_246336_(bottom.getStackInSlot(0).m_41619_(),
                "the output-only face shows the ore slot empty: nothing there for it to take");
        h.m_246336_(top.getStackInSlot(5).m_41619_() && bottom.getStackInSlot(5).m_41619_(),
                "no face shows the upgrades");

        be.getItems().setStackInSlot(2, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 4));
        h.m_246336_(bottom.getStackInSlot(2).m_41613_() == 4 && top.getStackInSlot(2).m_41619_(),
                "the nuggets show on the output face only");

        // The handler must copy what it is given rather than keep the caller's stack.
        ItemStack held = item("raw_tetrium", 10);
        // 10 on top of the 5 already in slot 0 makes 15.
        h.m_246336_(top.insertItem(0, held, false).m_41619_(), "ore goes in");
        // Shrinking the caller's stack to 1 must leave the machine's 15 untouched.
        held.m_41764_(1);
        h.m_246336_(be.getItems().getStackInSlot(0).m_41613_() == 15,
                "the machine keeps its own copy: changing the stack a pipe handed over changes nothing");
        h.m_177412_();
    }

    // The Totem Forge's input slot reports 64 when empty and, once it holds an ingot, the smaller of the
    // stack size and the ingots still needed.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_slot_limit_is_the_real_cap(GameTestHelper h) {
        BlockPos p = new BlockPos(2, 1, 2);
        h.m_177252_(p, ModBlocks.TOTEM_FORGE.get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH));
        TotemForgeBlockEntity forge = (TotemForgeBlockEntity) h.m_177347_(p);
        IItemHandler own = forge.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .orElseThrow(IllegalStateException::new);

        // If no offer is on the forge's bill, this yields an empty stack and the check below
        // fails.
        ItemStack ingot = offers().stream().filter(o -> TotemForgeBlockEntity.metalFor(o) != null)
                .findFirst().orElse(ItemStack.f_41583_);
        h.m_246336_(!ingot.m_41619_(), "one of the offered ingots is on the forge's bill");
        TotemForgeBlockEntity.Metal metal = TotemForgeBlockEntity.metalFor(ingot);

        h.m_246336_(own.getSlotLimit(0) == 64, "an empty input slot says 64");
        forge.getItems().setStackInSlot(0, ingot.m_41777_());
        // The cap is the smaller of the stack's own limit and the ingots still needed; a limit of
        // 64 with 9 still needed gives 9.
        int cap = Math.min(ingot.m_41741_(), forge.ingotsNeeded(metal));
        h.m_246336_(own.getSlotLimit(0) == cap,
                "with " + ingot + " in it, the slot says " + cap + " (the ingots still needed), got "
                        + own.getSlotLimit(0));
        h.m_177412_();
    }

    // Fluid containers waiting to be used stay in; the empty bucket comes out.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_fluid_containers_stay_until_used(GameTestHelper h) {
        // Neither structure is built, so these keep-and-return rules must hold while the machines
        // are unformed.
        h.m_177245_(new BlockPos(1, 1, 1), ModBlocks.ILLYRIUM_CRUCIBLE.get());
        h.m_177245_(new BlockPos(4, 1, 1), ModBlocks.ILLYRIUM_REFINERY.get());
        MachineBlockEntity crucible = (MachineBlockEntity) h.m_177347_(new BlockPos(1, 1, 1));
        MachineBlockEntity refinery = (MachineBlockEntity) h.m_177347_(new BlockPos(4, 1, 1));
        IItemHandler c = crucible.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .orElseThrow(IllegalStateException::new);
        IItemHandler r = refinery.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .orElseThrow(IllegalStateException::new);

        crucible.getItems().setStackInSlot(2, new ItemStack(Items.f_42258_, 8));
        h.m_246336_(c.extractItem(2, 64, false).m_41619_(), "magma blocks waiting to melt stay in");
        // Slot 2 is overwritten each time; the take-out before gave nothing, so nothing carries
        // over.
        crucible.getItems().setStackInSlot(2, new ItemStack(Items.f_42448_));
        h.m_246336_(c.extractItem(2, 64, false).m_41619_(), "a lava bucket waiting to pour stays in");
        crucible.getItems().setStackInSlot(2, new ItemStack(Items.f_42446_));
        h.m_246336_(c.extractItem(2, 64, false).m_150930_(Items.f_42446_), "the empty bucket comes out");

        refinery.getItems().setStackInSlot(1, new ItemStack(Items.f_42447_));
        h.m_246336_(r.extractItem(1, 64, false).m_41619_(), "a water bucket waiting to pour stays in");
        refinery.getItems().setStackInSlot(1, new ItemStack(Items.f_42446_));
        h.m_246336_(r.extractItem(1, 64, false).m_150930_(Items.f_42446_), "the empty bucket comes out of the Refinery");
        h.m_177412_();
    }

    // The Magnetic Centrifuge gives back Magnatite Ingots while no coil is fitted, keeps them once one
    // is, and always keeps ore.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void automation_centrifuge_returns_ingots_it_cannot_use(GameTestHelper h) {
        BlockPos p = new BlockPos(2, 1, 2);
        h.m_177252_(p, ModBlocks.MAGNETIC_CENTRIFUGE.get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH));
        MagneticCentrifugeBlockEntity be = (MagneticCentrifugeBlockEntity) h.m_177347_(p);
        IItemHandler own = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
                .orElseThrow(IllegalStateException::new);

        be.getItems().setStackInSlot(0, new ItemStack(ModItems.MAGNATITE_INGOT.get(), 3));
        ItemStack got = own.extractItem(0, 64, false);
        h.m_246336_(got.m_150930_(ModItems.MAGNATITE_INGOT.get()) && got.m_41613_() == 3,
                "with no coil, the ingots come back out, got " + got);

        // Refilled because the take-out above emptied slot 0.
        be.getItems().setStackInSlot(0, new ItemStack(ModItems.MAGNATITE_INGOT.get(), 3));
        be.getItems().setStackInSlot(1, new ItemStack(ModItems.COPPER_TETRIUM_COIL.get()));
        h.m_246336_(own.extractItem(0, 64, false).m_41619_(), "with the coil fitted, the ingots stay in");

        be.getItems().setStackInSlot(0, item("raw_magnatite", 3));
        h.m_246336_(be.getItems().getStackInSlot(0).m_41613_() == 3 && own.extractItem(0, 64, false).m_41619_(),
                "ore stays in");
        h.m_177412_();
    }

    // The centrifuge's upgrade slot holds a full stack of Magnatite Nuggets but only one coil, takes the
    // nuggets by shift-click, takes none through a hatch, and uses one nugget per job.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 1200)
    public void automation_centrifuge_upgrade_slot_holds_a_stack_of_nuggets(GameTestHelper h) {
        final int in = 0;
        final int coil = 1;
        final int out = 2;
        BlockPos p = new BlockPos(3, 1, 3);
        h.m_177252_(p, ModBlocks.MAGNETIC_CENTRIFUGE.get().m_49966_()
                .m_61124_(MachineBlock.FACING, Direction.NORTH));
        MagneticCentrifugeBlockEntity be = (MagneticCentrifugeBlockEntity) h.m_177347_(p);
        // Inserts here go straight to the machine's own handler, so they test the slot rules
        // themselves, not a face's.
        ItemStackHandler items = be.getItems();

        ItemStack left = items.insertItem(coil, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 64), false);
        h.m_246336_(left.m_41619_() && items.getStackInSlot(coil).m_41613_() == 64,
                "the upgrade slot takes 64 nuggets, left over " + left);
        // Cleared so the coil checks start from an empty slot.
        items.setStackInSlot(coil, ItemStack.f_41583_);

        // 2 coils offered: one goes in and one is handed back.
        left = items.insertItem(coil, new ItemStack(ModItems.COPPER_TETRIUM_COIL.get(), 2), false);
        h.m_246336_(left.m_41613_() == 1 && items.getStackInSlot(coil).m_41613_() == 1,
                "the upgrade slot holds one coil, got " + items.getStackInSlot(coil));
        h.m_246336_(items.insertItem(coil, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 8), false).m_41613_() == 8,
                "no nuggets go in beside the coil");
        // Cleared again so the input-slot check is not affected by a coil.
        items.setStackInSlot(coil, ItemStack.f_41583_);
        h.m_246336_(items.insertItem(in, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 8), false).m_41613_() == 8,
                "the input slot refuses nuggets");

        // A shift-click from the first hotbar slot, which follows the machine's slots and the 27 slots of
        // the main inventory in the menu.
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MachineMenu menu = new MachineMenu(0, player.m_150109_(), be, be.data);
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 64));
        // The menu lists the machine's slots first and then the 27 main-inventory slots, so a
        // three-slot layout would put the first hotbar slot at 30.
        int hotbar0 = be.layout().size() + 27;
        // This confirms the index before the shift-click, so a wrong index fails here rather than
        // as a confusing move.
        h.m_246336_(menu.f_38839_.get(hotbar0).m_7993_().m_41613_() == 64,
                "menu slot " + hotbar0 + " is the first hotbar slot");
        menu.m_7648_(player, hotbar0);
        h.m_246336_(items.getStackInSlot(coil).m_150930_(ModItems.MAGNATITE_NUGGET.get())
                        && items.getStackInSlot(coil).m_41613_() == 64 && player.m_150109_().m_8020_(0).m_41619_(),
                "a shift-click moves all 64 nuggets into the upgrade slot, got "
                        + items.getStackInSlot(coil) + " with " + player.m_150109_().m_8020_(0)
                        + " left in the hotbar");

        items.setStackInSlot(in, new ItemStack(ModItems.RESONANCE_CRYSTAL.get(), 2));
        // Energy and crystals are in place before the structure is built, so a job can start as
        // soon as it forms.
        fillRf(be);
        for (MultiblockControllerBlockEntity.Part part : be.parts()) {
            h.m_177100_().m_46597_(part.pos(), part.block().m_49966_());
        }
        when(h, FORM_TICKS, be::isFormed, () -> {
            BlockPos hatch = be.itemPorts().get(0);
            for (Direction d : Direction.values()) {
                IItemHandler pipe = handler(h, hatch, d);
                // The null check comes first; the && stops before a missing handler is used.
                h.m_246336_(pipe != null
                        && pipe.insertItem(coil, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 4), false).m_41613_() == 4
                        && pipe.insertItem(in, new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 4), false).m_41613_() == 4,
                        "the hatch takes no nuggets from " + d);
            }
            // The budget is one job's work time plus 300 ticks of slack.
            when(h, be.workTime() + 300, () -> !items.getStackInSlot(out).m_41619_(), () -> {
                h.m_246336_(items.getStackInSlot(out).m_150930_(ModItems.CHARGED_RESONANCE_CRYSTAL.get())
                                && items.getStackInSlot(out).m_41613_() == 1,
                        "one job makes one Charged Resonance Crystal, got " + items.getStackInSlot(out));
                // 2 crystals minus one job leaves 1.
                h.m_246336_(items.getStackInSlot(in).m_41613_() == 1,
                        "one job uses one crystal, " + items.getStackInSlot(in) + " left");
                // 64 nuggets minus one job leaves 63.
                h.m_246336_(items.getStackInSlot(coil).m_41613_() == 63,
                        "one job uses one nugget, " + items.getStackInSlot(coil) + " left");
                h.m_177412_();
            }, "the centrifuge never magnetised a crystal");
        }, "the centrifuge never formed");
    }

    // Pushes energy into the machine until it takes no more, giving up after 200 pushes.
    private static void fillRf(MachineBlockEntity m) {
        IEnergyStorage energy = m.getCapability(ForgeCapabilities.ENERGY, null)
                .orElseThrow(IllegalStateException::new);
        int calls = 0;
        // At most 200 pushes of 2000 each, 400000 in all; it stops at the first push that takes
        // nothing.
        while (calls++ < 200 && energy.receiveEnergy(2000, false) > 0) {}
    }
}
