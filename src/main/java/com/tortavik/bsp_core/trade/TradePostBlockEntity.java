package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds what the post shows: how many are using it and, while a trade runs, the two names.
 * The values are synced to the client for rendering.
 */
public class TradePostBlockEntity extends BlockEntity {
    /**
     * Saved and loaded under the keys Users, First and Second.
     */
    private int users;
    private String first = "", second = "";

    public TradePostBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRADE_POST.get(), pos, state);
    }

    public int users() {
        return users;
    }

    /**
     * An empty first name means no trade is running.
     */
    public boolean trading() {
        return !first.isEmpty();
    }

    public String first() {
        return first;
    }

    public String second() {
        return second;
    }

    /** Updates the shown values and, on the server, pushes them to clients if anything changed. */
    public void show(int users, String first, String second) {
        // Unchanged values return early, so repeated calls send no update.
        if (users == this.users && first.equals(this.first) && second.equals(this.second)) return;
        this.users = users;
        this.first = first;
        this.second = second;
        // On a client, the values change only locally.
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    public CompoundTag m_5995_() {
        // These keys must match the ones load reads below, or a value arrives as its default.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Users", users);
        tag.m_128359_("First", first);
        tag.m_128359_("Second", second);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        users = tag.m_128451_("Users");
        first = tag.m_128461_("First");
        second = tag.m_128461_("Second");
    }

    /** Large enough to cover the whole booth in any facing. */
    @Override
    public AABB getRenderBoundingBox() {
        // Covers two blocks out on each side and three up from the controller, enough for a wing
        // in any facing.
        return new AABB(f_58858_.m_7918_(-2, 0, -2), f_58858_.m_7918_(3, 3, 3));
    }
}
