package com.tortavik.bsp_core.decoy;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A decoy's owner, and whether it is spent: a thief who falls for it breaks it, and from then on it shows
 * what it is.
 */
public class DecoyTotemBlockEntity extends BlockEntity {

    @Nullable
    private UUID owner;
    private String ownerName = "";
    private boolean broken;

    public DecoyTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DECOY_TOTEM.get(), pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean isOwner(Player player) {
        return player.m_20148_().equals(owner);
    }

    public void setOwner(Player player) {
        owner = player.m_20148_();
        ownerName = player.m_36316_().getName();
        sync();
    }

    /** Whether it still passes for a totem. */
    public boolean isActive() {
        return !broken;
    }

    public boolean isBroken() {
        return broken;
    }

    /** A thief fell for it: it is spent. */
    public void spring() {
        broken = true;
        sync();
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
        tag.m_128379_("Broken", broken);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        broken = tag.m_128471_("Broken");
    }

    /** Clients need the owner to tell who sees through it. */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
