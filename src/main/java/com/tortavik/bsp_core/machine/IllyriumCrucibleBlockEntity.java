package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The Illyrium Crucible, a multiblock heated by lava from its pylons: it smelts illyrium ore with tetrium slag
 * into a dirty illyrium ingot, and alloys pure illyrium dust with tetrium dust into an illyrium ingot. A lava
 * bucket or magma blocks in its lava slot melt into the tank.
 */
public class IllyriumCrucibleBlockEntity extends MultiblockControllerBlockEntity {

    public static final int MAIN = 0, SECOND = 1, LAVA = 2, OUT = 3, RF = 4;
    /** Ticks one job takes, and the lava it costs before the lava factor. */
    public static final int WORK_TICKS = 200, LAVA_PER_JOB = 100;
    /** Lava one magma block melts into. */
    public static final int MAGMA_MB = 250;
    private static final List<MachineBlockEntity.Slot> LAYOUT = List.of(
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 44, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 66, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.FUEL, 44, 71),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.OUTPUT, 126, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.RF, 0, 0));
    /**
     * Above the controller's layer a casing between two lava pylons, twice; beside the controller the output
     * hatch (item port 0) and the input hatch (item port 1).
     */
    private static final String[][] PATTERN = {{"OXI"}, {"PCP"}, {"PCP"}};

    public IllyriumCrucibleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ILLYRIUM_CRUCIBLE.get(), pos, state, LAYOUT, Fluids.f_76195_);
    }

    /** Pure illyrium dust in the main slot: the crucible alloys rather than smelts. */
    public boolean isAlloying() {
        return items.getStackInSlot(MAIN).m_150930_(ModItems.PURE_ILLYRIUM_DUST.get());
    }

    /** What the second slot must hold for the job the main slot sets, or null with nothing to do. */
    @Nullable
    private Item partner() {
        ItemStack main = items.getStackInSlot(MAIN);
        if (main.m_150930_(ModItems.PURE_ILLYRIUM_DUST.get())) return ModItems.TETRIUM_DUST.get();
        if (main.m_150930_(ModBlocks.ILLYRIUM_ORE.get().m_5456_())) return ModItems.TETRIUM_SLAG.get();
        return null;
    }

    private Item result() {
        return isAlloying() ? ModItems.ILLYRIUM_INGOT.get() : ModItems.DIRTY_ILLYRIUM_INGOT.get();
    }

    private int lavaCost() {
        return (int) Math.round(LAVA_PER_JOB * lavaFactor());
    }

    @Override
    protected boolean isItemValid(int slot, ItemStack stack) {
        return switch (slot) {
            case MAIN -> stack.m_150930_(ModBlocks.ILLYRIUM_ORE.get().m_5456_()) || stack.m_150930_(ModItems.PURE_ILLYRIUM_DUST.get());
            case SECOND -> stack.m_150930_(ModItems.TETRIUM_SLAG.get()) || stack.m_150930_(ModItems.TETRIUM_DUST.get());
            case LAVA -> stack.m_150930_(Items.f_42448_) || stack.m_150930_(Items.f_42258_);
            default -> false;
        };
    }

    /** What the running job doesn't need comes back out of the second slot, and so does an empty bucket. */
    @Override
    protected boolean alwaysExtractable(int slot, ItemStack stack) {
        return slot == SECOND && !stack.m_41619_() && !stack.m_150930_(partner())
                || slot == LAVA && stack.m_150930_(Items.f_42446_);
    }

    @Override
    protected boolean canWork() {
        Item partner = partner();
        return partner != null && items.getStackInSlot(SECOND).m_150930_(partner)
                && tank.getFluidAmount() >= Math.max(1, lavaCost())
                && output(OUT, new ItemStack(result()), true);
    }

    @Override
    public int workTime() {
        return WORK_TICKS;
    }

    @Override
    protected void finishJob() {
        if (!canWork()) return;
        ItemStack made = new ItemStack(result());
        drain(lavaCost());
        items.getStackInSlot(MAIN).m_41774_(1);
        items.getStackInSlot(SECOND).m_41774_(1);
        output(OUT, made, false);
    }

    /** A lava bucket pours in and leaves its bucket; a magma block melts away. */
    @Override
    protected void refill() {
        if (!fillFrom(LAVA, new ItemStack(Items.f_42448_), bucket(), 1000))
            fillFrom(LAVA, new ItemStack(Items.f_42258_), ItemStack.f_41583_, MAGMA_MB);
    }

    @Override
    protected String[][] pattern() {
        return PATTERN;
    }

    @Override
    @Nullable
    protected Block blockFor(char c) {
        return switch (c) {
            case 'O', 'I' -> ModBlocks.ITEM_HATCH.get();
            case 'P' -> ModBlocks.LAVA_PYLON.get();
            case 'C' -> ModBlocks.ILLYRIUM_CASING.get();
            default -> null;
        };
    }

    @Override
    protected int tankCapacity() {
        return BSPConfig.ICRUC_TANK.get();
    }

    @Override
    protected Fluid fluid() {
        return Fluids.f_76195_;
    }

    @Override
    public int fluidColor() {
        return 0xFFFF7A1A;
    }

    @Override
    protected boolean isItemPort(Block block) {
        return block == ModBlocks.ITEM_HATCH.get();
    }

    @Override
    protected boolean portTakesFluid(BlockPos port) {
        return f_58857_ != null && f_58857_.m_8055_(port).m_60713_(ModBlocks.LAVA_PYLON.get());
    }

    @Override
    public String itemPortKey(int slot) {
        return "block.bsp_core.item_hatch";
    }

    @Override
    public String fluidPortKey() {
        return "block.bsp_core.lava_pylon";
    }

    @Override
    public List<MachineBlockEntity.Need> missing(int fluidMb, boolean burning) {
        List<MachineBlockEntity.Need> out = new ArrayList<>();
        if (!isFormed()) out.add(need(ModBlocks.ILLYRIUM_CASING.get(), "need.bsp_core.structure"));
        if (items.getStackInSlot(MAIN).m_41619_()) out.add(need(ModBlocks.ILLYRIUM_ORE.get(), "need.bsp_core.ore"));
        if (fluidMb < Math.max(1, lavaCost())) out.add(need(Items.f_42448_, "need.bsp_core.lava"));
        return out;
    }

    @Override
    public ItemStack slotIcon(int slot) {
        if (isRfSlot(slot)) return new ItemStack(ModItems.RF_UPGRADES.get(0).get());
        return switch (slot) {
            case MAIN -> new ItemStack(ModBlocks.ILLYRIUM_ORE.get());
            case SECOND -> new ItemStack(ModItems.TETRIUM_SLAG.get());
            case LAVA -> new ItemStack(Items.f_42448_);
            default -> ItemStack.f_41583_;
        };
    }

    @Override
    public Component slotHint(int slot) {
        if (isRfSlot(slot)) return Component.m_237115_("hint.bsp_core.rf");
        return slot == LAVA ? Component.m_237115_("hint.bsp_core.lava") : null;
    }

    @Override
    public String titleKey() {
        return "block.bsp_core.illyrium_crucible";
    }
}
