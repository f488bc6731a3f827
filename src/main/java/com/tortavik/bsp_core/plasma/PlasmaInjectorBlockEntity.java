package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The injector takes plasma from a network and burns it into the machine it faces: what it
 * received over the last second is its rate, read by {@link PlasmaBoost}.
 */
public class PlasmaInjectorBlockEntity extends BlockEntity implements PlasmaReceiver {

    /** mB received this second. */
    private int received;
    /** mB/t burnt over the last second. */
    private int rate;

    public PlasmaInjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_INJECTOR.get(), pos, state);
    }

    public int rate() { return rate; }

    /** Up to a second of the top rate. */
    @Override
    public int wanted() {
        return Math.max(0, PlasmaBoost.topRate() * 20 - received);
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor) {
        received += Math.max(0, movedMB);
    }

    /** Once a second the plasma received is burnt: it sets the rate until the next second. */
    public void serverTick(ServerLevel level) {
        if (level.m_46467_() % 20 != 0) return;
        int now = received / 20;
        received = 0;
        if (now != rate) {
            rate = now;
            m_6596_();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Rate", rate);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        rate = tag.m_128451_("Rate");
    }
}
