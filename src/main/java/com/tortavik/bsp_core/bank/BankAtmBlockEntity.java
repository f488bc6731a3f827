/*
 * Tracks how many players have the ATM open: opening adds one, closing takes one away but never
 * goes below zero, and each change calls sync. The count is written as an int under "Users" in the
 * tag built by m_5995_ and is read back by handleUpdateTag, which onDataPacket also uses.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Counts the players currently using the machine. The count is synced to the
 * client through the standard block-entity update packet.
 */
public class BankAtmBlockEntity extends BlockEntity {

    /**
     * Open count; stays zero or above because userClosed clamps it.
     */
    private int users;

    public BankAtmBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.BANK_ATM.get(), pos, state);
    }

    public boolean inUse() {
        // Stays true until every open has been matched by a close; for example, two opens and one
        // close still give true.
        return users > 0;
    }

    public void userOpened() {
        users++;
        sync();
    }

    public void userClosed() {
        // Clamped so an unmatched close leaves the count at 0 rather than -1.
        users = Math.max(0, users - 1);
        sync();
    }

    private void sync() {
        // Sends only when f_58857_ is set and its f_46443_ flag is false; otherwise the count
        // changes locally without being sent.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Reaches 1.2 blocks above the cabinet, with 0.2 of margin all round.
        return new AABB(f_58858_)
                .m_82363_(0, 1.2, 0).m_82400_(0.2);
    }

    @Override
    public CompoundTag m_5995_() {
        // Fresh tag holding only the count, so the update carries nothing else.
        var tag = new CompoundTag();
        tag.m_128405_("Users", users);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        users = tag.m_128451_("Users");
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket pkt) {
        // Packets without a tag are skipped, so the client keeps its last count.
        if (pkt.m_131708_() != null) handleUpdateTag(pkt.m_131708_());
    }
}
