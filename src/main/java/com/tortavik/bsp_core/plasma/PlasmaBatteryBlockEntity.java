package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the plasma state of a battery placed in the world. The stored state is
 * read from and written back to a battery item, and synced to the client.
 */
public class PlasmaBatteryBlockEntity extends BlockEntity {

    private CompoundTag plasma = new CompoundTag();

    public PlasmaBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_BATTERY.get(), pos, state);
    }

    /** Seed from a battery item. */
    public void loadFrom(ItemStack stack) {
        this.plasma = PlasmaItems.read(stack);
        m_6596_();
    }

    /** Rebuild a battery item from the stored state. */
    public ItemStack toStack() {
        ItemStack stack = new ItemStack(m_58900_().m_60734_());
        PlasmaItems.write(stack, plasma);
        return stack;
    }

    /**
     * Battery-shaped {@link ItemStack} used by {@link #stored} / {@link #take}
     * to delegate to the shared {@code PlasmaItems} helpers.
     */
    private ItemStack view() { return toStack(); }

    /**
     * Each call builds a fresh item from plasma, so these reads leave the stored state as it was.
     */
    public int stored() { return PlasmaItems.stored(view()); }
    public int capacity() { return PlasmaItems.capacity(view()); }
    public int[] powers() { return PlasmaItems.powers(view()); }

    public int take(int mB) {
        ItemStack v = view();
        int had = PlasmaItems.stored(v);
        // Worked example: stored 100, request 250 gives took 100 and stored 0. A request of zero
        // or less leaves the state untouched.
        int took = Math.min(mB, had);
        if (took > 0) {
            PlasmaItems.setStored(v, had - took);
            // v is a fresh item built from plasma, so the drain is lost unless that item is read
            // back here.
            this.plasma = PlasmaItems.read(v);
            m_6596_();
            // Send a block update to clients only every 100 game ticks.
            if (f_58857_ != null && !f_58857_.f_46443_ && f_58857_.m_46467_() % 100L == 0L) {
                // Drains on other ticks still change plasma but send no update from this method.
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
        return took;
    }

    // ---- NBT + client sync --------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Plasma", plasma.m_6426_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.plasma = tag.m_128469_("Plasma").m_6426_();
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128365_("Plasma", plasma.m_6426_());
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
