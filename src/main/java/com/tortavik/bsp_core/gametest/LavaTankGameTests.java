package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.machine.CombinationForgeBlockEntity;
import com.tortavik.bsp_core.machine.LavaTankMachineBlockEntity;
import com.tortavik.bsp_core.machine.MachineBlockEntity;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The lava-tank rules for the crucibles and the combination forge: how the tank fills,
 * what the machines burn, and how tank sizes and lava rates follow the config.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class LavaTankGameTests {

    /**
     * Shared by every test below. The rate-migration test uses its own "lava_rates" value in place
     * of BATCH.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "lava_tank";

    // the crucible's slots
    private static final int CRUCIBLE_ORE = 0, CRUCIBLE_FUEL = 1, CRUCIBLE_NUGGETS = 2;

    // the forge's slots; RF is the upgrade slot on both machines
    private static final int FORGE_IN = 0, FORGE_OUT = 1, FORGE_FUEL = 3, RF = 4;

    /**
     * The cast throws if the entity at that position is not a crucible.
     */
    private static TetriumCrucibleBlockEntity crucible(GameTestHelper h, BlockPos at) {
        h.m_177245_(at, ModBlocks.TETRIUM_CRUCIBLE.get());
        return (TetriumCrucibleBlockEntity) h.m_177347_(at);
    }

    private static CombinationForgeBlockEntity forge(GameTestHelper h, BlockPos at) {
        h.m_177245_(at, ModBlocks.COMBINATION_FORGE.get());
        return (CombinationForgeBlockEntity) h.m_177347_(at);
    }

    /**
     * orElseThrow fails the test at once if the machine exposes no fluid handler on that side.
     */
    private static IFluidHandler pipe(LavaTankMachineBlockEntity be, Direction side) {
        return be.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElseThrow(IllegalStateException::new);
    }

    /** Push lava in through the bottom pipe. */
    private static int pour(LavaTankMachineBlockEntity be, int mb) {
        // Returns the amount accepted. Tests compare it with the amount offered to read the tank's
        // remaining room.
        return pipe(be, Direction.DOWN).fill(new FluidStack(Fluids.f_76195_, mb), IFluidHandler.FluidAction.EXECUTE);
    }

    /**
     * Looked up by registry name, so it relies on an item registered as bsp_core:raw_tetrium.
     */
    private static ItemStack rawTetrium() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core", "raw_tetrium")));
    }

    /** Load the RF side until its buffer stops taking, so the upgrade can run. */
    private static void charge(LavaTankMachineBlockEntity be) {
        // Energy goes in through the top face.
        IEnergyStorage energy = be.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow(IllegalStateException::new);
        // At most 60 pushes of 2,000 RF, 120,000 RF in all. The loop stops early at the first push
        // the buffer refuses outright, so a buffer larger than 120,000 is left only partly
        // charged.
        for (int i = 0; i < 60 && energy.receiveEnergy(2000, false) > 0; i++) { /* fill it */ }
    }

    /** Poll until a condition holds or the ticks run out, then hand over control. */
    private static void when(GameTestHelper h, int ticks, BooleanSupplier ok, Runnable then, String why) {
        // The condition is checked before the budget, so a condition that comes true on the last
        // tick still passes.
        if (ok.getAsBoolean()) {
            then.run();
        } else if (ticks <= 0) {
            // When the ticks reach zero the test fails with why. A negative budget fails on the
            // first call unless the condition already holds.
            h.m_177284_(why);
        } else {
            // Checks again one tick later with one tick fewer, so at most ticks + 1 checks are
            // made: 900 gives 901.
            h.m_177306_(1, () -> when(h, ticks - 1, ok, then, why));
        }
    }

    /** How long to wait for a job: twice the work time plus a fixed margin. */
    private static int jobWait(int workTicks) {
        // Example: 200 work ticks waits 200 * 2 + 900 = 1,300 ticks.
        return workTicks * 2 + 900;
    }

    // the tank

    /**
     * Lava enters through the pipes on every side, anything else is refused, the pipes
     * cannot drain it back out, and it survives a save.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lava_tank_takes_lava_from_any_side_and_cannot_be_drained(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        int size = be.fluidCapacity();

        // the defaults are the shipped numbers: a 8,000 mB tank, 40 mB an ore
        h.m_246336_(BSPConfig.TCRUC_LAVA_TANK.getDefault() == 8000
                        && BSPConfig.TCRUC_LAVA_PER_ORE.getDefault() == 40,
                "shipped defaults are an 8,000 mB tank and 40 mB per ore");
        // and the live tank is what the config says it is
        h.m_246336_(size == BSPConfig.TCRUC_LAVA_TANK.get(), "the tank is the configured size, got " + size);

        // water is refused at the capability
        h.m_246336_(pipe(be, Direction.NORTH).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
                "water is refused");
        int in = 0;
        for (Direction d : Direction.values()) {
            in += pipe(be, d).fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE);
        }
        // Six faces at 1,000 mB each offer 6,000 mB. The min covers a configured tank smaller than
        // that, where the later faces take only what room is left.
        h.m_246336_(in == Math.min(6000, size) && be.fluidAmount() == in,
                "every face takes lava, got " + in + " in, " + be.fluidAmount() + " held");
        // Offering a whole tank's worth tops up exactly the remaining room: 2,000 mB at the 8,000
        // default.
        h.m_246336_(pour(be, size) == size - in && be.fluidAmount() == size, "it fills to the brim and no further");

        // the pipe can never draw it back out
        h.m_246336_(pipe(be, Direction.DOWN).drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty()
                && pipe(be, Direction.DOWN).drain(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE).isEmpty()
                && be.fluidAmount() == size, "pipes cannot drain it");

        // and it survives a save
        CompoundTag saved = be.m_187482_();
        // A second crucible elsewhere loads the saved tag, so the check reads the load path and
        // not the entity that was filled.
        h.m_177245_(new BlockPos(4, 1, 2), ModBlocks.TETRIUM_CRUCIBLE.get());
        TetriumCrucibleBlockEntity copy = (TetriumCrucibleBlockEntity) h.m_177347_(new BlockPos(4, 1, 2));
        copy.m_142466_(saved);
        h.m_246336_(copy.fluidAmount() == size, "the lava survives a save, got " + copy.fluidAmount());
        h.m_177412_();
    }

    /**
     * A lava bucket used on the block pours its contents into the tank, and the emptied
     * bucket comes back; a water bucket pours nothing.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lava_bucket_used_on_the_block_pours_into_the_tank(GameTestHelper h) {
        BlockPos rel = new BlockPos(2, 1, 2);
        TetriumCrucibleBlockEntity be = crucible(h, rel);
        // The player and the hit need world coordinates, while the helper calls take rel.
        BlockPos abs = h.m_177449_(rel);

        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Stands the player north of the block's centre, on the face the hit names.
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(abs), Direction.NORTH, abs, false);

        // a water bucket used on it does nothing: the tank only takes lava
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        h.m_177232_(rel).m_60664_(h.m_177100_(), p, InteractionHand.MAIN_HAND, hit);
        // The water bucket must still be in hand afterwards, so the block may neither pour it nor
        // swap it for another item.
        h.m_246336_(be.fluidAmount() == 0 && p.m_21120_(InteractionHand.MAIN_HAND).m_150930_(Items.f_42447_),
                "a water bucket pours nothing");

        // a lava bucket pours 1,000 mB in, and the emptied bucket is handed back
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42448_));
        h.m_177232_(rel).m_60664_(h.m_177100_(), p, InteractionHand.MAIN_HAND, hit);
        // Exactly 1,000 mB, since the tank starts empty and has more room than one bucket.
        h.m_246336_(be.fluidAmount() == 1000, "the bucket pours 1,000 mB in, got " + be.fluidAmount());
        h.m_246336_(p.m_21120_(InteractionHand.MAIN_HAND).m_150930_(Items.f_42446_),
                "an empty bucket is left, got " + p.m_21120_(InteractionHand.MAIN_HAND));
        h.m_177412_();
    }

    // the crucible on lava: instead of fuel, and before fuel

    /**
     * With lava in the tank and the fuel slot empty, the crucible smelts an ore for its
     * configured lava cost.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_runs_on_lava_with_no_fuel(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        int cost = BSPConfig.TCRUC_LAVA_PER_ORE.get();
        // 1,000 mB covers one ore at any cost up to that. At the default of 40 the tank should be
        // left with 960.
        pour(be, 1000);
        be.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);

        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(CRUCIBLE_NUGGETS).m_41619_(), () -> {
            h.m_246336_(be.fluidAmount() == 1000 - cost, "one ore took " + cost + " mB, the tank holds " + be.fluidAmount());
            h.m_246336_(be.getItems().getStackInSlot(CRUCIBLE_FUEL).m_41619_(), "no fuel was needed");
            h.m_177412_();
        }, "the crucible never smelted on lava alone");
    }

    /**
     * With both lava and coal available the lava is used and the coal left alone.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_burns_lava_before_coal(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        pour(be, 1000);
        // A single coal, so a count still at 1 afterwards shows it was never lit.
        be.getItems().insertItem(CRUCIBLE_FUEL, new ItemStack(Items.f_42413_), false);
        be.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);

        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(CRUCIBLE_NUGGETS).m_41619_(), () -> {
            h.m_246336_(be.getItems().getStackInSlot(CRUCIBLE_FUEL).m_41613_() == 1, "the coal was not lit");
            h.m_246336_(be.fluidAmount() == 1000 - BSPConfig.TCRUC_LAVA_PER_ORE.get(), "the tank paid, it holds " + be.fluidAmount());
            h.m_177412_();
        }, "the crucible never smelted");
    }

    /**
     * A tank holding less than one ore's lava runs the job on coal instead, and the tank
     * is not touched.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_falls_back_to_coal_when_the_tank_is_short(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        // One mB below the per-ore cost, so the tank can never pay for an ore: 39 with the default
        // of 40. The max keeps the pour at 0 if the cost is configured as 0.
        int little = Math.max(0, BSPConfig.TCRUC_LAVA_PER_ORE.get() - 1);
        pour(be, little);
        be.getItems().insertItem(CRUCIBLE_FUEL, new ItemStack(Items.f_42413_), false);
        be.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);

        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(CRUCIBLE_NUGGETS).m_41619_(), () -> {
            // the coal was spent, so it was the coal burn that paid
            h.m_246336_(be.getItems().getStackInSlot(CRUCIBLE_FUEL).m_41619_(), "the coal was burned");
            // and the short tank was not touched
            h.m_246336_(be.fluidAmount() == little, "the short tank was not touched, it holds " + be.fluidAmount());
            h.m_177412_();
        }, "the crucible never smelted on coal");
    }

    /**
     * A powered Mk III RF upgrade in the crucible cuts its lava cost per ore by its bonus,
     * and the job that runs charges exactly that cost.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void rf_upgrade_saves_lava_on_the_crucible(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        int full = BSPConfig.TCRUC_LAVA_PER_ORE.get();
        h.m_246336_(be.lavaCost() == full, "unpowered, an ore takes " + full + " mB, got " + be.lavaCost());

        // Index 2 is taken as the Mk III upgrade the check names.
        be.getItems().insertItem(RF, new ItemStack(ModItems.RF_UPGRADES.get(2).get()), false);
        // Charged before lavaCost is read, since the saving is only expected while the upgrade is
        // active.
        charge(be);
        // Example: a 40 mB cost and a bonus of 0.25 give round(30.0) = 30 mB per ore.
        long expect = Math.round(full * (1 - be.rfBonus()));
        // expect < full fails a bonus too small to change the rounded cost, which would otherwise
        // pass as a saving.
        h.m_246336_(be.rfActive() && be.rfBonus() > 0 && be.lavaCost() == expect && expect < full,
                "powered Mk III takes " + expect + " mB, got " + be.lavaCost());

        // and the job that runs takes that much and no more
        pour(be, 1000);
        be.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);
        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(CRUCIBLE_NUGGETS).m_41619_(), () -> {
            // The long literal keeps the comparison in the same type as expect.
            h.m_246336_(be.fluidAmount() == 1000L - expect,
                    "the powered job took " + expect + " mB, the tank holds " + be.fluidAmount());
            h.m_177412_();
        }, "the powered crucible never smelted");
    }

    /**
     * The crucible's tank is whatever the config says it is, read live rather than baked in.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lava_tank_follows_the_configured_size(GameTestHelper h) {
        // Read before the change so finally can restore it even after a failed assertion. Other
        // tests read the same live config value.
        int was = BSPConfig.TCRUC_LAVA_TANK.get();
        try {
            BSPConfig.TCRUC_LAVA_TANK.set(2000);
            TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
            h.m_246336_(pour(be, 5000) == 2000 && be.fluidAmount() == 2000 && be.fluidCapacity() == 2000,
                    "a 2,000 mB tank takes 2,000, got " + be.fluidAmount());

            // a bigger tank immediately takes more: it was 2,000 above and is 12,000 now
            BSPConfig.TCRUC_LAVA_TANK.set(12000);
            // 20,000 mB is offered but only the 10,000 mB of new room is taken.
            h.m_246336_(pour(be, 20000) == 10000 && be.fluidAmount() == 12000,
                    "raised to 12,000 it takes 10,000 more, holds " + be.fluidAmount());

            // lowered below what it holds, it keeps its lava and takes no more
            BSPConfig.TCRUC_LAVA_TANK.set(1000);
            // The capacity is now below the 12,000 mB held. The tank must take nothing and keep
            // all of it, not trim down to the new size.
            h.m_246336_(pour(be, 500) == 0 && be.fluidAmount() == 12000,
                    "lowered below its lava it keeps the lava and takes none, holds " + be.fluidAmount());
        } finally {
            BSPConfig.TCRUC_LAVA_TANK.set(was);
        }
        h.m_177412_();
    }

    /**
     * The illyrium crucible's tank follows its configured size the same way.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void multiblock_tank_follows_the_configured_size(GameTestHelper h) {
        int was = BSPConfig.ICRUC_TANK.get();
        try {
            BSPConfig.ICRUC_TANK.set(16000);
            BlockPos p = new BlockPos(2, 1, 2);
            h.m_177245_(p, ModBlocks.ILLYRIUM_CRUCIBLE.get());
            MachineBlockEntity be = (MachineBlockEntity) h.m_177347_(p);
            // Asked with no side, which is the only way this test reaches the multiblock's tank.
            IFluidHandler tank = be.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(IllegalStateException::new);

            int in = tank.fill(new FluidStack(Fluids.f_76195_, 20000), IFluidHandler.FluidAction.EXECUTE);
            h.m_246336_(in == 16000 && be.fluidAmount() == 16000, "a 16,000 mB tank takes 16,000, took " + in + " and holds " + be.fluidAmount());

            // and smaller again: it keeps what it holds and takes nothing more
            BSPConfig.ICRUC_TANK.set(2000);
            // 1,000 mB is offered after the drop to 2,000 while 16,000 is held, so any accepted
            // amount means the lowered cap was ignored.
            h.m_246336_(tank.fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE) == 0
                            && be.fluidAmount() == 16000,
                    "lowered below its lava it keeps the lava and takes none, holds " + be.fluidAmount());
        } finally {
            BSPConfig.ICRUC_TANK.set(was);
        }
        h.m_177412_();
    }

    // the forge

    /**
     * The forge runs on lava with its fuel slot empty, charging its configured lava per
     * ingot.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 3000)
    public void forge_runs_on_lava_with_no_fuel(GameTestHelper h) {
        CombinationForgeBlockEntity be = forge(h, new BlockPos(2, 1, 2));
        h.m_246336_(BSPConfig.FORGE_LAVA_PER_JOB.getDefault() == 80 && BSPConfig.FORGE_LAVA_TANK.getDefault() == 8000,
                "shipped defaults are 80 mB a job and 8,000 mB");
        h.m_246336_(be.fluidCapacity() == BSPConfig.FORGE_LAVA_TANK.get(), "the forge's tank is its configured size");
        // At the default of 80 mB a job the tank should end at 920.
        pour(be, 1000);
        be.getItems().insertItem(FORGE_IN, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 9), false);

        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(FORGE_OUT).m_41619_(), () -> {
            h.m_246336_(be.getItems().getStackInSlot(FORGE_OUT).m_150930_(ModItems.TETRIUM_INGOT.get()), "an ingot came out");
            h.m_246336_(be.fluidAmount() == 1000 - BSPConfig.FORGE_LAVA_PER_JOB.get(),
                    "one ingot took " + BSPConfig.FORGE_LAVA_PER_JOB.get() + " mB, the tank holds " + be.fluidAmount());
            h.m_246336_(be.getItems().getStackInSlot(FORGE_FUEL).m_41619_(), "no fuel was needed");
            h.m_177412_();
        }, "the forge never ran on lava alone");
    }

    /**
     * With a charged RF upgrade the forge runs on RF and leaves its tank alone.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 3000)
    public void forge_on_rf_leaves_its_lava_alone(GameTestHelper h) {
        CombinationForgeBlockEntity be = forge(h, new BlockPos(2, 1, 2));
        pour(be, 1000);
        // The upgrade is charged before the nuggets go in, so the job can start on RF and the tank
        // must stay at exactly 1,000 mB.
        be.getItems().insertItem(RF, new ItemStack(ModItems.RF_UPGRADES.get(0).get()), false);
        charge(be);
        be.getItems().insertItem(FORGE_IN, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 9), false);

        when(h, jobWait(be.workTime()), () -> !be.getItems().getStackInSlot(FORGE_OUT).m_41619_(), () -> {
            h.m_246336_(be.fluidAmount() == 1000, "RF ran the job, the tank still holds " + be.fluidAmount());
            h.m_177412_();
        }, "the forge never ran on RF");
    }

    /**
     * Over the shipped defaults, a 1,000 mB lava bucket poured into the tank runs more
     * jobs than the same bucket burnt as fuel.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_poured_bucket_goes_further_than_a_burnt_one(GameTestHelper h) {
        // Integer division of the defaults: the bucket's burn ticks over one ore's work ticks must
        // come to 10 ores, and 1,000 / 40 to 25.
        int crucibleBurnt = BSPConfig.TCRUC_BUCKET_TICKS.getDefault() / BSPConfig.TCRUC_TICKS.getDefault();
        int cruciblePoured = 1000 / BSPConfig.TCRUC_LAVA_PER_ORE.getDefault();
        // 1,000 / 80 truncates 12.5 to 12, which the check expects.
        int forgeBurnt = BSPConfig.FORGE_BUCKET_TICKS.getDefault() / BSPConfig.FORGE_TICKS.getDefault();
        int forgePoured = 1000 / BSPConfig.FORGE_LAVA_PER_JOB.getDefault();
        h.m_246336_(crucibleBurnt == 10 && cruciblePoured == 25, "crucible: burnt " + crucibleBurnt + " ores, poured " + cruciblePoured);
        h.m_246336_(forgeBurnt == 5 && forgePoured == 12, "forge: burnt " + forgeBurnt + " jobs, poured " + forgePoured);
        h.m_177412_();
    }

    // the lava bucket in the fuel slot

    /**
     * A lava bucket in the crucible's fuel slot burns for its configured ticks and leaves
     * the empty bucket, while coal burns for its furnace time.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 1200)
    public void crucible_fuel_slot_burns_a_lava_bucket_for_its_configured_time(GameTestHelper h) {
        // Two crucibles side by side, one per fuel, are polled together so both burn times are
        // read in the same check.
        TetriumCrucibleBlockEntity bucket = crucible(h, new BlockPos(2, 1, 2));
        TetriumCrucibleBlockEntity coal = crucible(h, new BlockPos(4, 1, 2));
        bucket.getItems().insertItem(CRUCIBLE_FUEL, new ItemStack(Items.f_42448_), false);
        bucket.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);
        coal.getItems().insertItem(CRUCIBLE_FUEL, new ItemStack(Items.f_42413_), false);
        coal.getItems().insertItem(CRUCIBLE_ORE, rawTetrium(), false);

        // data slot 3 holds the burn time of the fuel that was lit
        when(h, 900, () -> bucket.data.m_6413_(3) > 0 && coal.data.m_6413_(3) > 0, () -> {
            h.m_246336_(bucket.data.m_6413_(3) == BSPConfig.TCRUC_BUCKET_TICKS.get(),
                    "the bucket burns " + BSPConfig.TCRUC_BUCKET_TICKS.get() + " ticks, got " + bucket.data.m_6413_(3));
            // the empty bucket stays in the fuel slot
            h.m_246336_(bucket.getItems().getStackInSlot(CRUCIBLE_FUEL).m_150930_(Items.f_42446_),
                    "the empty bucket stays, got " + bucket.getItems().getStackInSlot(CRUCIBLE_FUEL));
            // and burning it does not fill the tank
            h.m_246336_(bucket.fluidAmount() == 0, "a burnt bucket does not fill the tank");

            // coal burns for its furnace time
            h.m_246336_(coal.data.m_6413_(3) == 1600, "coal burns as in a furnace, got " + coal.data.m_6413_(3));
            h.m_177412_();
        }, "neither crucible lit its fuel");
    }

    /** The forge's fuel slot burns a lava bucket for its configured time and keeps the empty bucket. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 1200)
    public void forge_fuel_slot_burns_a_lava_bucket_for_its_configured_time(GameTestHelper h) {
        CombinationForgeBlockEntity be = forge(h, new BlockPos(2, 1, 2));
        be.getItems().insertItem(FORGE_FUEL, new ItemStack(Items.f_42448_), false);
        be.getItems().insertItem(FORGE_IN, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 9), false);

        // A 900-tick poll leaves room inside the 1,200-tick limit for the checks that follow.
        when(h, 900, () -> be.data.m_6413_(3) > 0, () -> {
            h.m_246336_(be.data.m_6413_(3) == BSPConfig.FORGE_BUCKET_TICKS.get(),
                    "the bucket burns " + BSPConfig.FORGE_BUCKET_TICKS.get() + " ticks, got " + be.data.m_6413_(3));
            h.m_246336_(be.getItems().getStackInSlot(FORGE_FUEL).m_150930_(Items.f_42446_), "the empty bucket stays");
            h.m_177412_();
        }, "the forge never lit its lava bucket");
    }

    // the old lava rates move to the new defaults exactly once

    /**
     * The old rates of 100 mB per ore and 200 mB per forge job move to 40 and 80 once,
     * and a value an admin sets after the step is kept.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "lava_rates")
    public void old_tank_lava_rates_move_once(GameTestHelper h) {
        // All three are captured first so finally can restore them. The server has already run the
        // step, so the flag is expected to be set here.
        int ore = BSPConfig.TCRUC_LAVA_PER_ORE.get();
        int job = BSPConfig.FORGE_LAVA_PER_JOB.get();
        boolean moved = BSPConfig.LAVA_RATES_MOVED.get();
        try {
            // by the time this runs the server has already loaded its config and set the
            // flag, so it is put back afterwards
            h.m_246336_(moved, "the step already ran when the server loaded its config");

            BSPConfig.TCRUC_LAVA_PER_ORE.set(100);
            BSPConfig.FORGE_LAVA_PER_JOB.set(200);
            BSPConfig.LAVA_RATES_MOVED.set(false);
            // moveOldLavaRates is expected to return true on a run that rewrites a value, and
            // false once the flag is set.
            h.m_246336_(BSPConfig.moveOldLavaRates()
                            && BSPConfig.TCRUC_LAVA_PER_ORE.get() == 40
                            && BSPConfig.FORGE_LAVA_PER_JOB.get() == 80
                            && BSPConfig.LAVA_RATES_MOVED.get(),
                    "100 and 200 move to 40 and 80 and are marked");

            // once marked, a later 100 is left alone
            BSPConfig.TCRUC_LAVA_PER_ORE.set(100);
            h.m_246336_(!BSPConfig.moveOldLavaRates() && BSPConfig.TCRUC_LAVA_PER_ORE.get() == 100,
                    "an admin's 100 after the step is kept");

            // a rate that is not on its old value is not rewritten, while the other one still moves
            BSPConfig.TCRUC_LAVA_PER_ORE.set(60);
            BSPConfig.FORGE_LAVA_PER_JOB.set(200);
            // The flag is cleared again so the step runs a second time, now with one rate off its
            // old value.
            BSPConfig.LAVA_RATES_MOVED.set(false);
            h.m_246336_(BSPConfig.moveOldLavaRates()
                            && BSPConfig.TCRUC_LAVA_PER_ORE.get() == 60
                            && BSPConfig.FORGE_LAVA_PER_JOB.get() == 80,
                    "a 60 is left alone while the forge's old 200 moves");
        } finally {
            BSPConfig.TCRUC_LAVA_PER_ORE.set(ore);
            BSPConfig.FORGE_LAVA_PER_JOB.set(job);
            BSPConfig.LAVA_RATES_MOVED.set(moved);
            // Writes the restored values back out, so the 60 and 100 set above do not outlast the
            // run.
            BSPConfig.SPEC.save();
        }
        h.m_177412_();
    }
}
