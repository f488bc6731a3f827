/*
 * Holds one integer flow value for a plasma repeater block and stores it under the "Flow" key,
 * both in saved data and in the tag sent to clients. Callers push new values through report, which
 * ignores repeats and only then marks the entity changed and requests a block update.
 */
package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PlasmaRepeaterBlockEntity extends BlockEntity {
    private int flow;

    public PlasmaRepeaterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_REPEATER.get(), pos, state);
    }

    public int flow() { return flow; }

    /** Stores the current flow and syncs it to the client when it changes. */
    public void report(int flow) {
        // Returning early on an unchanged value avoids a save mark and an update for every
        // identical report.
        if (this.flow == flow) return;
        this.flow = flow;
        m_6596_();
        // Skipped when no level is attached yet, so early calls only store the value.
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128405_("Flow", flow); }
    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); flow = tag.m_128451_("Flow"); }
    /**
     * Flow is written here as well, so the client copy of flow matches after a sync.
     */
    @Override public CompoundTag m_5995_() { CompoundTag tag = super.m_5995_(); tag.m_128405_("Flow", flow); return tag; }
    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
}
