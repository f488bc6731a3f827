/*
 * Makes charged resonance crystals, magnatite ingots, or (with a coil) 9 nuggets per ingot from
 * the input slot, powered only by stored RF. Each tick the base machine asks canWork whether the
 * recipe, the coil or a nugget, the energy and room in the output all hold. When progress reaches
 * WORK_TICKS, finishJob takes one input, and also one nugget when no coil is present. The
 * structure is a two-row pattern of hatches and casing with no fluid tank.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The Magnetic Centrifuge, a multiblock run on RF: it charges resonance crystals and spins raw magnatite into
 * ingots, each job taking one magnatite nugget from its upgrade slot; a Copper-Tetrium Coil there does the work
 * for good and lets it split magnatite ingots into nuggets.
 */
public class MagneticCentrifugeBlockEntity extends MultiblockControllerBlockEntity {

    /**
     * These indexes follow the order of LAYOUT.
     */
    public static final int IN = 0, COIL = 1, OUT = 2;
    /**
     * At a boost of 1.0 a job takes 200 ticks and, at RF_PER_TICK each tick, 4000 FE; a boost of
     * 2.0 halves both to 100 ticks and 2000 FE.
     */
    public static final int WORK_TICKS = 200;
    /**
     * The coil slot has the UPGRADE role, so the menu puts it in the upgrade row and its 0, 0 is
     * never used; pipe faces only insert into INPUT and FUEL slots, so coils and nuggets go in by
     * hand.
     */
    private static final List<MachineBlockEntity.Slot> LAYOUT = List.of(
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 56, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.UPGRADE, 0, 0),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.OUTPUT, 116, 35));
    /** The output hatch (item port 0) and the input hatch (item port 1) beside the controller, casing above. */
    private static final String[][] PATTERN = {{"OXI"}, {"CCC"}};

    public MagneticCentrifugeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MAGNETIC_CENTRIFUGE.get(), pos, state, LAYOUT, Fluids.f_76191_);
    }

    public boolean hasCoil() {
        return items.getStackInSlot(COIL).m_150930_(ModItems.COPPER_TETRIUM_COIL.get());
    }

    /** What the input makes, or empty when it makes nothing here. */
    private ItemStack resultFor(ItemStack in) {
        // Ingots make nuggets only while a coil is in; without one, an ingot maps to empty and
        // blocks work.
        if (in.m_150930_(ModItems.RESONANCE_CRYSTAL.get())) return new ItemStack(ModItems.CHARGED_RESONANCE_CRYSTAL.get());
        if (in.m_150930_(ModItems.RAW_MAGNATITE.get())) return new ItemStack(ModItems.MAGNATITE_INGOT.get());
        if (in.m_150930_(ModItems.MAGNATITE_INGOT.get()) && hasCoil()) return new ItemStack(ModItems.MAGNATITE_NUGGET.get(), 9);
        return ItemStack.f_41583_;
    }

    @Override
    protected boolean runsOnRf() {
        return true;
    }

    @Override
    protected boolean isItemValid(int slot, ItemStack stack) {
        // The output slot accepts nothing placed into it, since no branch returns true for OUT.
        if (slot == COIL) return stack.m_150930_(ModItems.COPPER_TETRIUM_COIL.get()) || stack.m_150930_(ModItems.MAGNATITE_NUGGET.get());
        return slot == IN && (stack.m_150930_(ModItems.RESONANCE_CRYSTAL.get()) || stack.m_150930_(ModItems.RAW_MAGNATITE.get())
                || stack.m_150930_(ModItems.MAGNATITE_INGOT.get()));
    }

    /** One coil, or a stack of nuggets. */
    @Override
    protected int stackLimit(int slot, ItemStack stack) {
        // The coil is capped at 1, while nuggets in the same slot stack to 64.
        return slot == COIL && stack.m_150930_(ModItems.COPPER_TETRIUM_COIL.get()) ? 1 : 64;
    }

    /** Ingots the centrifuge can't split without a coil come back out. */
    @Override
    protected boolean alwaysExtractable(int slot, ItemStack stack) {
        // An ingot sitting in the input with no coil can be pulled out by pipes through any face,
        // whatever its side mode.
        return slot == IN && !stack.m_41619_() && resultFor(stack).m_41619_();
    }

    @Override
    protected boolean canWork() {
        // The output room check is simulated, so nothing changes when the check fails.
        ItemStack made = resultFor(items.getStackInSlot(IN));
        return !made.m_41619_() && (hasCoil() || items.getStackInSlot(COIL).m_150930_(ModItems.MAGNATITE_NUGGET.get()))
                && energyStored() >= RF_PER_TICK && output(OUT, made, true);
    }

    @Override
    public int workTime() {
        return WORK_TICKS;
    }

    @Override
    protected void finishJob() {
        // The result is worked out again from the current input, and an empty input ends the job
        // without consuming anything.
        ItemStack made = resultFor(items.getStackInSlot(IN));
        if (made.m_41619_()) return;
        items.getStackInSlot(IN).m_41774_(1);
        // A fitted coil is never used up; otherwise one nugget goes per job.
        if (!hasCoil()) items.getStackInSlot(COIL).m_41774_(1);
        output(OUT, made, false);
    }

    @Override
    protected void refill() {}

    @Override
    protected String[][] pattern() {
        // The top row holds the output hatch, a middle character and the input hatch; the second
        // row is three casings.
        return PATTERN;
    }

    @Override
    @Nullable
    protected Block blockFor(char c) {
        return switch (c) {
            case 'O', 'I' -> ModBlocks.ITEM_HATCH.get();
            case 'C' -> ModBlocks.ILLYRIUM_CASING.get();
            // Any other character gives null.
            default -> null;
        };
    }

    /**
     * A zero tank, no fluid and no fluid ports make the structure item-only.
     */
    @Override
    protected int tankCapacity() {
        return 0;
    }

    @Override
    protected Fluid fluid() {
        return Fluids.f_76191_;
    }

    @Override
    protected boolean portTakesFluid(BlockPos port) {
        return false;
    }

    @Override
    protected boolean isItemPort(Block block) {
        return block == ModBlocks.ITEM_HATCH.get();
    }

    @Override
    public String itemPortKey(int slot) {
        return "block.bsp_core.item_hatch";
    }

    @Override
    public String fluidPortKey() {
        return "block.bsp_core.item_hatch";
    }

    @Override
    public List<MachineBlockEntity.Need> missing(int fluidMb, boolean burning) {
        List<MachineBlockEntity.Need> out = new ArrayList<>();
        if (!isFormed()) out.add(need(ModBlocks.ILLYRIUM_CASING.get(), "need.bsp_core.structure"));
        // The nugget prompt shows only when there is no coil and the coil slot is empty.
        if (!hasCoil() && items.getStackInSlot(COIL).m_41619_()) out.add(need(ModItems.MAGNATITE_NUGGET.get(), "need.bsp_core.centrifuge_nuggets"));
        // Energy below one tick's draw asks for RF, shown with the first RF upgrade as its icon.
        if (energyStored() < RF_PER_TICK) out.add(need(ModItems.RF_UPGRADES.get(0).get(), "need.bsp_core.rf"));
        return out;
    }

    @Override
    public String titleKey() {
        return "block.bsp_core.magnetic_centrifuge";
    }
}
