package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.machine.MachineBlockEntity;
import com.tortavik.bsp_core.machine.MachineMenu;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <h2>The Tetrium Crucible's yield upgrade slots.</h2>
 *
 * {@link BSPConfig#TCRUC_NUGGETS} is the nugget yield per ore with no upgrade in the crucible, and
 * {@link BSPConfig#TCRUC_PER_UPGRADE} is how many more nuggets one ore yields per fitted Crucible Yield
 * Upgrade. The slag per ore doubles with three upgrades fitted.
 *
 * <p>The crucible has eight slots; slots 5 to 7 hold one Crucible Yield Upgrade each and take nothing else.
 * Pipes can neither put upgrades in nor take them out.</p>
 *
 * <p>The shipped defaults are four nuggets per ore and two more per upgrade. Upgrades fitted while a job is
 * running do not count for that job.</p>
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CrucibleYieldGameTests {
    /**
     * Every test here uses the "empty" template. All but the config test share the "yield" batch;
     * that test names its own batch, "yield_config".
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "yield";

    // The crucible's slot layout, for poking its handler directly.
    private static final int ORE = 0, NUGGETS = 2, SLAG = 3, RF = 4, FIRST_YIELD = 5;

    /**
     * The cast assumes the block just placed at p carries a TetriumCrucibleBlockEntity.
     */
    private static TetriumCrucibleBlockEntity crucible(GameTestHelper h, BlockPos p) {
        h.m_177245_(p, ModBlocks.TETRIUM_CRUCIBLE.get());
        return (TetriumCrucibleBlockEntity) h.m_177347_(p);
    }

    /** A stack of raw tetrium. */
    private static ItemStack rawTetrium(int n) {
        // Looked up by its registry id bsp_core:raw_tetrium; n is the stack size.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core", "raw_tetrium")), n);
    }

    /**
     * A single upgrade, since each yield slot holds exactly one.
     */
    private static ItemStack upgrade() {
        return new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get());
    }

    /**
     * Polls every tick until {@code ok} holds, then runs {@code then}. Fails with {@code why} once
     * {@code ticks} more ticks have passed without it.
     */
    private static void when(GameTestHelper h, int ticks, BooleanSupplier ok, Runnable then, String why) {
        // The condition is checked at once, then re-checked once per tick with one tick fewer
        // left. With ticks 0 it gets one check before failing, and with ticks 900 it gets up to
        // 901 checks.
        if (ok.getAsBoolean()) then.run(); else if (ticks <= 0) h.m_177284_(why); else h.m_177306_(1, () -> when(h, ticks - 1, ok, then, why));
    }

    /**
     * Runs one smelt with this many upgrades fitted from the start and checks the nuggets and slag it gives.
     */
    private static void smeltWith(GameTestHelper h, int fitted) {
        // fitted must be 0 to 3, because slots 5 to 7 are the only yield slots and fitted 4 would
        // reach slot 8.
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        // The remainder comes back empty only if the slot accepted the whole stack.
        for (int i = 0; i < fitted; i++)
            h.m_246336_(be.getItems().insertItem(FIRST_YIELD + i, upgrade(), false).m_41619_(),
                    "yield slot " + i + " takes an upgrade");

        // The upgrades are counted before the fluid and ore go in, so the job that starts below
        // counts all of them.
        h.m_246336_(be.yieldUpgrades() == fitted, fitted + " upgrades counted, got " + be.yieldUpgrades());

        // Filled through the top face's handler and executed, not simulated. orElseThrow fails at
        // once if that face exposes no fluid handler.
        be.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new)
                .fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE);
        // One ore, so the expected counts below are per ore.
        be.getItems().insertItem(ORE, rawTetrium(1), false);

        // With the shipped defaults: none gives 4, one gives 6, two give 8 and three give 4 + 2 x
        // 3 = 10.
        int nuggets = BSPConfig.TCRUC_NUGGETS.get() + BSPConfig.TCRUC_PER_UPGRADE.get() * fitted;
        // Slag doubles only with exactly three fitted; one or two leave it at the base rate.
        int slag = BSPConfig.TCRUC_SLAG.get() * (fitted == 3 ? 2 : 1);

        // Polling stops as soon as any nugget appears, so this relies on the full nugget and slag
        // output landing in the same tick.
        when(h, be.workTime() * 2 + 900, () -> !be.getItems().getStackInSlot(NUGGETS).m_41619_(), () -> {
            ItemStack n = be.getItems().getStackInSlot(NUGGETS);
            ItemStack s = be.getItems().getStackInSlot(SLAG);
            h.m_246336_(n.m_150930_(ModItems.TETRIUM_NUGGET.get()) && n.m_41613_() == nuggets,
                    "with " + fitted + " upgrades one ore gives " + nuggets + " nuggets, got " + n);
            h.m_246336_(s.m_150930_(ModItems.TETRIUM_SLAG.get()) && s.m_41613_() == slag,
                    "with " + fitted + " upgrades one ore gives " + slag + " slag, got " + s);
            h.m_177412_();
        }, "the crucible never smelted with " + fitted + " upgrades");
    }

    /**
     * The smelting tests get a 2400-tick limit, while the others keep the default.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_yield_with_no_upgrade(GameTestHelper h) {
        // This reads the defaults, not the live values, so a server configured otherwise still
        // passes here; smeltWith uses the live values.
        h.m_246336_(BSPConfig.TCRUC_NUGGETS.getDefault() == 4 && BSPConfig.TCRUC_PER_UPGRADE.getDefault() == 2,
                "shipped defaults are 4 nuggets per ore and 2 more per upgrade");
        smeltWith(h, 0);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_yield_with_one_upgrade(GameTestHelper h) {
        smeltWith(h, 1);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_yield_with_two_upgrades(GameTestHelper h) {
        smeltWith(h, 2);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void crucible_yield_with_three_upgrades_doubles_the_slag(GameTestHelper h) {
        smeltWith(h, 3);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void yield_slots_take_only_the_upgrade_by_hand(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));

        h.m_246336_(be.getItems().getSlots() == 8, "the crucible has eight slots, got " + be.getItems().getSlots());
        // A non-upgrade item must come back whole as the remainder.
        h.m_246336_(!be.getItems().insertItem(FIRST_YIELD, new ItemStack(Items.f_42413_), false).m_41619_(),
                "a yield slot refuses coal");
        // These inserts are real, not simulated, so an upgrade wrongly accepted would stay in the
        // ore or RF slot.
        h.m_246336_(!be.getItems().insertItem(ORE, upgrade(), false).m_41619_()
                && !be.getItems().insertItem(RF, upgrade(), false).m_41619_(),
                "the ore and RF slots refuse the upgrade");

        // Offering two to one slot should place one and hand back one, which shows the slot's
        // limit is 1.
        ItemStack two = new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get(), 2);
        ItemStack left = be.getItems().insertItem(FIRST_YIELD, two, false);
        h.m_246336_(left.m_41613_() == 1 && be.getItems().getStackInSlot(FIRST_YIELD).m_41613_() == 1,
                "a yield slot holds one upgrade");

        // Pipes on any side can neither put upgrades in nor take them out.
        for (Direction d : Direction.values()) {
            // Every face is tried, including up and down. orElseThrow fails the test if any face
            // lacks an item handler.
            IItemHandler pipe = be
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, d)
                    .orElseThrow(IllegalStateException::new);
            // These are simulated inserts into slots 5 to 7, so nothing changes whatever the
            // result.
            for (int i = FIRST_YIELD; i < 8; i++)
                h.m_246336_(!pipe.insertItem(i, upgrade(), true).m_41619_(),
                        "a pipe on " + d + " cannot put an upgrade in slot " + i);
            // Slot 5 holds the upgrade placed above, so a non-empty result would mean a pipe could
            // pull it out.
            h.m_246336_(pipe.extractItem(FIRST_YIELD, 1, true).m_41619_(),
                    "a pipe on " + d + " cannot take an upgrade out");
        }
        h.m_177412_();
    }

    /** A save written before the yield slots existed has five slots. It must keep everything in them. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void crucible_saved_with_five_slots_loads_with_eight(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        // The fresh crucible's full saved tag; only its "Items" entry is replaced below.
        CompoundTag tag = be.m_187482_();

        // Rewrite the inventory as the old five-slot handler wrote it.
        ItemStackHandler old = new ItemStackHandler(5);
        // Slots 0, 2 and 4 are filled and slots 1 and 3 left empty, so a shifted load would show
        // up as a wrong slot.
        old.setStackInSlot(ORE, rawTetrium(7));
        old.setStackInSlot(NUGGETS, new ItemStack(ModItems.TETRIUM_NUGGET.get(), 5));
        old.setStackInSlot(RF, new ItemStack(ModItems.RF_UPGRADES.get(0).get()));
        tag.m_128365_("Items", old.serializeNBT());
        // The "Size" of 5 confirms the tag really describes the five-slot layout.
        h.m_246336_(tag.m_128469_("Items").m_128451_("Size") == 5, "the old save says five slots");

        // The tag is loaded into a second, fresh crucible, so nothing carries over from the first.
        TetriumCrucibleBlockEntity copy = crucible(h, new BlockPos(4, 1, 2));
        copy.m_142466_(tag);

        h.m_246336_(copy.getItems().getSlots() == 8, "it loads with eight slots, got " + copy.getItems().getSlots());
        h.m_246336_(copy.getItems().getStackInSlot(ORE).m_41613_() == 7
                && copy.getItems().getStackInSlot(NUGGETS).m_41613_() == 5
                && copy.getItems().getStackInSlot(RF).m_150930_(ModItems.RF_UPGRADES.get(0).get()),
                "the saved items are where they were");
        // Slot 7 is the last of the slots the old layout lacked.
        h.m_246336_(copy.getItems().getStackInSlot(7).m_41619_() && copy.yieldUpgrades() == 0,
                "the new yield slots are empty and usable");
        h.m_246336_(copy.getItems().insertItem(7, upgrade(), false).m_41619_() && copy.yieldUpgrades() == 1,
                "an upgrade fits the last new slot");
        h.m_177412_();
    }

    /**
     * The step that moves the crucible's nugget rate off the old default of two. It already ran when the server
     * loaded its config; this runs it again on chosen values and checks that only a 2 not yet marked moves to 4,
     * that a 2 set after the marker is kept, and that other values are left alone but marked.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "yield_config")
    public void old_default_of_two_nuggets_moves_to_four_once(GameTestHelper h) {
        // The config is shared by the whole server, so the live values are saved here and put back
        // in the finally block.
        int was = BSPConfig.TCRUC_NUGGETS.get();
        boolean moved = BSPConfig.TCRUC_NUGGETS_MOVED.get();
        try {
            h.m_246336_(moved, "the step already ran when the server loaded its config");

            // An unmarked 2 should move to 4, set the marker and return true.
            BSPConfig.TCRUC_NUGGETS.set(2);
            BSPConfig.TCRUC_NUGGETS_MOVED.set(false);
            h.m_246336_(BSPConfig.moveOldCrucibleYield() && BSPConfig.TCRUC_NUGGETS.get() == 4
                    && BSPConfig.TCRUC_NUGGETS_MOVED.get(), "2 moves to 4 and is marked");

            // The marker is still set from the step before, so this 2 must stay and the call must
            // return false.
            BSPConfig.TCRUC_NUGGETS.set(2);
            h.m_246336_(!BSPConfig.moveOldCrucibleYield() && BSPConfig.TCRUC_NUGGETS.get() == 2,
                    "an admin's 2 after the step is kept");

            // An unmarked value other than 2 keeps its value but still gets the marker.
            BSPConfig.TCRUC_NUGGETS.set(6);
            BSPConfig.TCRUC_NUGGETS_MOVED.set(false);
            h.m_246336_(!BSPConfig.moveOldCrucibleYield() && BSPConfig.TCRUC_NUGGETS.get() == 6
                    && BSPConfig.TCRUC_NUGGETS_MOVED.get(), "a 6 is left alone and marked");
        } finally {
            // The values are restored and written back, so the config file is left as it was
            // found.
            BSPConfig.TCRUC_NUGGETS.set(was);
            BSPConfig.TCRUC_NUGGETS_MOVED.set(moved);
            BSPConfig.SPEC.save();
        }
        h.m_177412_();
    }

    /**
     * The upgrade row puts the crucible's three yield slots side by side and its RF slot after a gap.
     * Machines without yield slots keep their upgrade and RF slots where they were.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void upgrades_row_groups_the_yield_slots_then_rf_after_a_gap(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

        // The yield slots at 196/214/232 and RF on its own at 262, all at y 124.
        TetriumCrucibleBlockEntity crucible = crucible(h, new BlockPos(2, 1, 2));
        // Each menu is built against the player's inventory and the machine's own data.
        MachineMenu menu = new MachineMenu(0, player.m_150109_(), crucible, crucible.data);
        // Each pair is a slot index and its expected x. The yield slots are 18 apart, and RF sits
        // 30 past the last one (232 to 262).
        for (int[] w : new int[][] {{FIRST_YIELD, 196}, {6, 214}, {7, 232}, {RF, 262}}) {
            Slot slot = menu.f_38839_.get(w[0]);
            h.m_246336_(slot.f_40220_ == w[1] && slot.f_40221_ == 124,
                    "crucible slot " + w[0] + " sits at " + w[1] + ",124, got " + slot.f_40220_ + "," + slot.f_40221_);
        }

        // The forge has no yield slots: its upgrade stays at 196 and its RF slot at 226.
        h.m_177245_(new BlockPos(4, 1, 2), ModBlocks.COMBINATION_FORGE.get());
        MachineBlockEntity forge = (MachineBlockEntity) h.m_177347_(new BlockPos(4, 1, 2));
        MachineMenu forgeMenu = new MachineMenu(0, player.m_150109_(), forge, forge.data);
        // The forge's upgrade is slot 2 and its RF slot is slot 4, 30 apart (196 to 226).
        h.m_246336_(forgeMenu.f_38839_.get(2).f_40220_ == 196 && forgeMenu.f_38839_.get(4).f_40220_ == 226,
                "the forge's upgrade at 196 and RF at 226, got "
                        + forgeMenu.f_38839_.get(2).f_40220_ + " and " + forgeMenu.f_38839_.get(4).f_40220_);

        // A machine whose only upgrade slot is RF keeps it at 196.
        h.m_177245_(new BlockPos(6, 1, 2), ModBlocks.ILLYRIUM_CRUCIBLE.get());
        MachineBlockEntity multi = (MachineBlockEntity) h.m_177347_(new BlockPos(6, 1, 2));
        MachineMenu multiMenu = new MachineMenu(0, player.m_150109_(), multi, multi.data);
        // The RF slot is found by role, not by index. If no slot has that role, nothing is
        // checked.
        for (int i = 0; i < multi.layout().size(); i++) {
            if (multi.layout().get(i).role() == MachineBlockEntity.Role.RF)
                h.m_246336_(multiMenu.f_38839_.get(i).f_40220_ == 196,
                        "a machine with only an RF slot keeps it at 196, got " + multiMenu.f_38839_.get(i).f_40220_);
        }
        h.m_177412_();
    }

    /** The recipe a player follows in-world: plates and ingots round a circuit. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void crucible_yield_upgrade_recipe(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // An anonymous menu with no slots and id -1 serves only as the grid's owner.
        TransientCraftingContainer grid = new TransientCraftingContainer(
                new AbstractContainerMenu(null, -1) {
                    @Override public ItemStack m_7648_(Player p, int i) {
                        return ItemStack.f_41583_;
                    }

                    @Override public boolean m_6875_(Player p) {
                        return true;
                    }
                }, 3, 3);
        // P is a plate and T an ingot; any other letter is the basic control circuit.
        String[] rows = {"PTP", "TCT", "PTP"};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                char k = rows[r].charAt(c);
                // Cells fill row by row, so the centre cell (1,1) is index 4 and holds the
                // circuit.
                grid.m_6836_(r * 3 + c, new ItemStack(k == 'P' ? ModItems.TETRIUM_PLATE.get()
                        : k == 'T' ? ModItems.TETRIUM_INGOT.get() : ModItems.COMPONENTS.get("basic_control_circuit").get()));
            }
        }
        Optional<CraftingRecipe> found = level.m_7465_()
                .m_44015_(RecipeType.f_44107_, grid, level);
        h.m_246336_(found.isPresent(), "plates, ingots and a circuit make something");
        ItemStack out = found.get().m_5874_(grid, level.m_9598_());
        h.m_246336_(out.m_150930_(ModItems.CRUCIBLE_YIELD_UPGRADE.get()) && out.m_41613_() == 1,
                "they make one Crucible Yield Upgrade, got " + out);
        // It stacks to 16, not 64.
        h.m_246336_(new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get()).m_41741_() == 16, "it stacks to 16");
        h.m_177412_();
    }

    /**
     * One ore never yields more than a stack of nuggets or of slag, however high the configured rates are.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void one_ore_never_makes_more_than_a_stack(GameTestHelper h) {
        // These are restored in memory in the finally block, without writing the file.
        int nug = BSPConfig.TCRUC_NUGGETS.get();
        int slag = BSPConfig.TCRUC_SLAG.get();
        try {
            TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
            // Three upgrades, so nuggets gain three per-upgrade bonuses and slag doubles.
            for (int i = 0; i < 3; i++) be.getItems().insertItem(FIRST_YIELD + i, upgrade(), false);
            BSPConfig.TCRUC_NUGGETS.set(60);
            BSPConfig.TCRUC_SLAG.set(40);
            // 60 + 3 x 2 = 66 nuggets and 40 x 2 = 80 slag per ore: each clamps to 64.
            h.m_246336_(be.nuggetsPerOre() == 64 && be.slagPerOre() == 64,
                    "60 + 3 x 2 nuggets and 40 x 2 slag are each capped at 64, got "
                            + be.nuggetsPerOre() + " and " + be.slagPerOre());
        } finally {
            BSPConfig.TCRUC_NUGGETS.set(nug);
            BSPConfig.TCRUC_SLAG.set(slag);
        }
        h.m_177412_();
    }

    /**
     * Upgrades are counted once, when a job starts. Three fitted while the crucible is already smelting do not
     * count for that job, which gives the base nuggets and slag.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 2400)
    public void upgrades_fitted_mid_job_do_not_count_for_it(GameTestHelper h) {
        TetriumCrucibleBlockEntity be = crucible(h, new BlockPos(2, 1, 2));
        be.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).orElseThrow(IllegalStateException::new)
                .fill(new FluidStack(Fluids.f_76195_, 1000), IFluidHandler.FluidAction.EXECUTE);
        be.getItems().insertItem(ORE, rawTetrium(1), false);

        int base = BSPConfig.TCRUC_NUGGETS.get();
        int slag = BSPConfig.TCRUC_SLAG.get();
        // The job has started once progress is above zero; the upgrades go in only after that.
        when(h, 900, () -> be.progressFraction() > 0f, () -> {
            for (int i = 0; i < 3; i++) be.getItems().insertItem(FIRST_YIELD + i, upgrade(), false);
            // yieldUpgrades reads the slots, while countedUpgrades is the count taken when the job
            // started.
            h.m_246336_(be.yieldUpgrades() == 3 && be.countedUpgrades() == 0,
                    "three fitted mid-job, none counted, got " + be.countedUpgrades());

            // The second wait begins with the job already under way.
            when(h, be.workTime() * 2 + 300, () -> !be.getItems().getStackInSlot(NUGGETS).m_41619_(), () -> {
                // With none counted at the start, the job must give exactly the base rates.
                h.m_246336_(be.getItems().getStackInSlot(NUGGETS).m_41613_() == base
                        && be.getItems().getStackInSlot(SLAG).m_41613_() == slag,
                        "the job started with none gives " + base + " nuggets and " + slag + " slag, got "
                                + be.getItems().getStackInSlot(NUGGETS) + " " + be.getItems().getStackInSlot(SLAG));
                h.m_177412_();
            }, "the job never finished");
        }, "the job never started");
    }
}
