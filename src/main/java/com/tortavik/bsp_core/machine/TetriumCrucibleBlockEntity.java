package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Tetrium Crucible smelts raw tetrium into tetrium nuggets and slag, heated by fuel or by lava from its tank.
 * Each Crucible Yield Upgrade fitted when a job starts adds nuggets to it; three double the slag.
 */
public class TetriumCrucibleBlockEntity extends LavaTankMachineBlockEntity {

    public static final int ORE = 0, FUEL = 1, NUGGETS = 2, SLAG = 3, RF = 4, FIRST_YIELD = 5, YIELD_SLOTS = 3;
    private static final List<MachineBlockEntity.Slot> LAYOUT = List.of(
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 56, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.FUEL, 56, 71),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.OUTPUT, 116, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.OUTPUT, 142, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.RF, 0, 0),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.UPGRADE, 0, 0),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.UPGRADE, 0, 0),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.UPGRADE, 0, 0));

    /** The upgrades counted when the running job started. */
    private int counted;

    public TetriumCrucibleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TETRIUM_CRUCIBLE.get(), pos, state, LAYOUT);
    }

    /** Crucible Yield Upgrades fitted now. */
    public int yieldUpgrades() {
        int n = 0;
        for (int i = FIRST_YIELD; i < FIRST_YIELD + YIELD_SLOTS; i++)
            if (items.getStackInSlot(i).m_150930_(ModItems.CRUCIBLE_YIELD_UPGRADE.get())) n++;
        return n;
    }

    /** The upgrades the running job counts; 0 while idle. */
    public int countedUpgrades() {
        return isWorking() ? counted : 0;
    }

    /** Upgrades that count for the running job, or for the next one while idle. */
    private int upgradesForJob() {
        return isWorking() ? counted : yieldUpgrades();
    }

    /** Nuggets one ore gives, at most a stack. */
    public int nuggetsPerOre() {
        return Math.min(64, BSPConfig.TCRUC_NUGGETS.get() + BSPConfig.TCRUC_PER_UPGRADE.get() * upgradesForJob());
    }

    /** Slag one ore gives, doubled with every yield slot filled; at most a stack. */
    public int slagPerOre() {
        return Math.min(64, BSPConfig.TCRUC_SLAG.get() * (upgradesForJob() == YIELD_SLOTS ? 2 : 1));
    }

    @Override
    protected boolean isItemValid(int slot, ItemStack stack) {
        if (slot >= FIRST_YIELD) return stack.m_150930_(ModItems.CRUCIBLE_YIELD_UPGRADE.get());
        if (slot == ORE) return stack.m_150930_(ModItems.RAW_TETRIUM.get());
        return super.isItemValid(slot, stack);
    }

    @Override
    protected int stackLimit(int slot, ItemStack stack) {
        return slot >= FIRST_YIELD ? 1 : 64;
    }

    @Override
    protected boolean alwaysExtractable(int slot, ItemStack stack) {
        return slot == FUEL && stack.m_150930_(Items.f_42446_); // the bucket a burnt lava bucket leaves
    }

    @Override
    protected boolean canWork() {
        return items.getStackInSlot(ORE).m_150930_(ModItems.RAW_TETRIUM.get())
                && output(NUGGETS, new ItemStack(ModItems.TETRIUM_NUGGET.get(), nuggetsPerOre()), true)
                && output(SLAG, new ItemStack(ModItems.TETRIUM_SLAG.get(), slagPerOre()), true);
    }

    @Override
    public int workTime() {
        return BSPConfig.TCRUC_TICKS.get();
    }

    @Override
    public void serverTick(ServerLevel level) {
        int before = progress;
        // Counted before the tick, so a job that starts now counts what is fitted as it starts.
        if (before == 0) counted = yieldUpgrades();
        super.serverTick(level);
    }

    @Override
    protected void finishJob() {
        ItemStack nuggets = new ItemStack(ModItems.TETRIUM_NUGGET.get(), nuggetsPerOre());
        ItemStack slag = new ItemStack(ModItems.TETRIUM_SLAG.get(), slagPerOre());
        payLava();
        items.getStackInSlot(ORE).m_41774_(1);
        output(NUGGETS, nuggets, false);
        output(SLAG, slag, false);
        counted = 0;
    }

    @Override
    protected int lavaPerJob() {
        return BSPConfig.TCRUC_LAVA_PER_ORE.get();
    }

    @Override
    protected int lavaTankSize() {
        return BSPConfig.TCRUC_LAVA_TANK.get();
    }

    @Override
    protected int lavaBucketTicks() {
        return BSPConfig.TCRUC_BUCKET_TICKS.get();
    }

    @Override
    public List<MachineBlockEntity.Need> missing(int fluidMb, boolean burning) {
        List<MachineBlockEntity.Need> out = new ArrayList<>();
        if (items.getStackInSlot(ORE).m_41619_()) out.add(need(ModItems.RAW_TETRIUM.get(), "need.bsp_core.ore"));
        if (heatMissing(fluidMb, burning, items.getStackInSlot(FUEL))) out.add(need(Items.f_42448_, "need.bsp_core.lava"));
        return out;
    }

    @Override
    public ItemStack slotIcon(int slot) {
        if (isRfSlot(slot)) return new ItemStack(ModItems.RF_UPGRADES.get(0).get());
        if (slot >= FIRST_YIELD) return new ItemStack(ModItems.CRUCIBLE_YIELD_UPGRADE.get());
        return slot == FUEL ? new ItemStack(Items.f_42448_) : slot == ORE ? new ItemStack(ModItems.RAW_TETRIUM.get()) : ItemStack.f_41583_;
    }

    @Override
    public Component slotHint(int slot) {
        if (isRfSlot(slot)) return Component.m_237115_("hint.bsp_core.rf");
        if (slot >= FIRST_YIELD) return Component.m_237115_("hint.bsp_core.crucible_yield");
        return slot == FUEL ? Component.m_237115_("hint.bsp_core.lava") : null;
    }

    @Override
    public String titleKey() {
        return "block.bsp_core.tetrium_crucible";
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Counted", counted);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        counted = tag.m_128451_("Counted");
    }
}
