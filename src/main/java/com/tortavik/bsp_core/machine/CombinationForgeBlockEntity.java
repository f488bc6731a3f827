/*
 * Runs a nugget-to-ingot job on a five-slot machine. canWork decides whether a job may run,
 * workTime gives its length, and finishJob pays lava, takes nine nuggets and adds one ingot. Which
 * ingot comes out depends on the nugget and the upgrade slot, through ingotFor, which the slot,
 * work and finish rules all share. Heat comes from the lava tank and fuel unless an RF upgrade
 * runs. Tick counts and lava amounts are read from the config on each call, so a changed value
 * applies to the next job.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Combination Forge joins nine nuggets into an ingot: tetrium always, illyrium with the Illyrium Forge
 * Upgrade fitted. It burns fuel or lava from its tank, and on a running RF upgrade it needs no heat at all.
 */
public class CombinationForgeBlockEntity extends LavaTankMachineBlockEntity {

    /**
     * Slot indices, each equal to the position of its entry in LAYOUT, so the two must change
     * together.
     */
    public static final int IN = 0, OUT = 1, UPGRADE = 2, FUEL = 3, RF = 4;
    /** Nuggets one ingot takes. */
    public static final int NUGGETS_PER_INGOT = 9;
    private static final List<MachineBlockEntity.Slot> LAYOUT = List.of(
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 56, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.OUTPUT, 116, 35),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.UPGRADE, 0, 0),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.FUEL, 56, 71),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.RF, 0, 0));

    public CombinationForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMBINATION_FORGE.get(), pos, state, LAYOUT);
    }

    public boolean hasIllyriumUpgrade() {
        // Any stack of the upgrade item counts; stackLimit keeps the slot to one.
        return items.getStackInSlot(UPGRADE).m_150930_(ModItems.ILLYRIUM_FORGE_UPGRADE.get());
    }

    /** The ingot these nuggets make here, or null when the forge can't use them. */
    @Nullable
    private Item ingotFor(ItemStack nuggets) {
        if (nuggets.m_150930_(ModItems.TETRIUM_NUGGET.get())) return ModItems.TETRIUM_INGOT.get();
        // The upgrade is checked now, not when nuggets go in, so removing it turns stocked
        // illyrium nuggets unusable and, through alwaysExtractable, removable.
        if (nuggets.m_150930_(ModItems.ILLYRIUM_NUGGET.get()) && hasIllyriumUpgrade()) return ModItems.ILLYRIUM_INGOT.get();
        return null;
    }

    @Override
    protected boolean needsHeat() {
        // With an RF upgrade running, a job needs neither lava nor fuel.
        return !rfActive();
    }

    @Override
    protected boolean isItemValid(int slot, ItemStack stack) {
        // IN takes illyrium nuggets even without the upgrade; they wait until it is fitted. Other
        // slots follow the inherited rules.
        if (slot == UPGRADE) return stack.m_150930_(ModItems.ILLYRIUM_FORGE_UPGRADE.get());
        if (slot == IN) return stack.m_150930_(ModItems.TETRIUM_NUGGET.get()) || stack.m_150930_(ModItems.ILLYRIUM_NUGGET.get());
        return super.isItemValid(slot, stack);
    }

    @Override
    protected int stackLimit(int slot, ItemStack stack) {
        return slot == UPGRADE ? 1 : 64;
    }

    /** Nuggets the forge can't use come back out, and so does the bucket a burnt lava bucket leaves. */
    @Override
    protected boolean alwaysExtractable(int slot, ItemStack stack) {
        // && binds before ||, so two cases are extractable: a non-empty IN stack that makes no
        // ingot, and an empty bucket in FUEL.
        return slot == IN && !stack.m_41619_() && ingotFor(stack) == null
                || slot == FUEL && stack.m_150930_(Items.f_42446_);
    }

    @Override
    protected boolean canWork() {
        ItemStack in = items.getStackInSlot(IN);
        Item ingot = ingotFor(in);
        // Needs a usable nugget type, at least nine of it, and room for one ingot in OUT, checked
        // with the true flag; finishJob passes false to place it.
        return ingot != null && in.m_41613_() >= NUGGETS_PER_INGOT && output(OUT, new ItemStack(ingot), true);
    }

    @Override
    public int workTime() {
        return BSPConfig.FORGE_TICKS.get();
    }

    @Override
    protected void finishJob() {
        ItemStack in = items.getStackInSlot(IN);
        Item ingot = ingotFor(in);
        // Inputs are checked again because the slot may have changed while the job ran. With 20
        // tetrium nuggets, one job leaves 11, the next leaves 2, and then canWork stops.
        if (ingot == null || in.m_41613_() < NUGGETS_PER_INGOT) return;
        payLava();
        in.m_41774_(NUGGETS_PER_INGOT);
        output(OUT, new ItemStack(ingot), false);
    }

    @Override
    protected int lavaPerJob() {
        return BSPConfig.FORGE_LAVA_PER_JOB.get();
    }

    @Override
    protected int lavaTankSize() {
        return BSPConfig.FORGE_LAVA_TANK.get();
    }

    @Override
    protected int lavaBucketTicks() {
        return BSPConfig.FORGE_BUCKET_TICKS.get();
    }

    @Override
    public List<MachineBlockEntity.Need> missing(int fluidMb, boolean burning) {
        List<MachineBlockEntity.Need> out = new ArrayList<>();
        // The count ignores nugget type, so nine illyrium nuggets without the upgrade satisfy it.
        if (items.getStackInSlot(IN).m_41613_() < NUGGETS_PER_INGOT)
            out.add(need(ModItems.TETRIUM_NUGGET.get(), "need.bsp_core.nuggets"));
        if (heatMissing(fluidMb, burning, items.getStackInSlot(FUEL))) out.add(need(Items.f_42448_, "need.bsp_core.lava"));
        return out;
    }

    @Override
    public ItemStack slotIcon(int slot) {
        // The RF slot is checked first and shows the first entry of RF_UPGRADES; OUT and any other
        // slot show no icon.
        if (isRfSlot(slot)) return new ItemStack(ModItems.RF_UPGRADES.get(0).get());
        return switch (slot) {
            case IN -> new ItemStack(ModItems.TETRIUM_NUGGET.get());
            case UPGRADE -> new ItemStack(ModItems.ILLYRIUM_FORGE_UPGRADE.get());
            case FUEL -> new ItemStack(Items.f_42448_);
            default -> ItemStack.f_41583_;
        };
    }

    @Override
    public Component slotHint(int slot) {
        if (isRfSlot(slot)) return Component.m_237115_("hint.bsp_core.rf");
        // Only the RF and fuel slots carry a hint; every other slot gets null.
        return slot == FUEL ? Component.m_237115_("hint.bsp_core.lava") : null;
    }

    @Override
    public String titleKey() {
        return "block.bsp_core.combination_forge";
    }
}
