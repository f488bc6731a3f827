/*
 * Counts how many users have a land office open and exposes whether that count is above zero.
 * userOpened and userClosed change the count, and each calls sync. The count is stored under the
 * "Users" key, and m_58483_ builds a ClientboundBlockEntityDataPacket from this entity.
 */
package com.tortavik.bsp_core.land;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the Land Office's occupancy on the block entity so it's server-authoritative
 * and reaches clients through the regular block entity update.
 */
public class LandOfficeBlockEntity extends BlockEntity {

    /**
     * Open count; userClosed never takes it below zero.
     */
    private int users;

    public LandOfficeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAND_OFFICE.get(), pos, state);
    }

    public boolean inUse() {
        return users > 0;
    }

    public void userOpened() {
        this.users++;
        sync();
    }

    public void userClosed() {
        // Clamped, so a close at count 0 leaves 0, not -1.
        this.users = Math.max(0, this.users - 1);
        sync();
    }

    private void sync() {
        this.m_6596_();
        // Calls m_7260_ only when f_58857_ is set and its f_46443_ flag is false, passing the
        // current state as both arguments with flag 3.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Users", this.users);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Reads back the value m_183515_ wrote under the same key.
        this.users = tag.m_128451_("Users");
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
