// Stand-in for Minecraft's BlockEntity (data kept at a block position): only the members bsp_core calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements net.minecraftforge.common.capabilities.ICapabilityProvider {

    private final BlockEntityType<?> type;
    /** level: null until the block entity is placed in one. */
    @Nullable
    protected Level f_58857_;
    /** worldPosition. */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos;
        this.blockState = state;
    }

    /** getType. */
    public BlockEntityType<?> m_58903_() { return type; }

    /** getLevel. */
    @Nullable
    public Level m_58904_() { return f_58857_; }

    /** setLevel. */
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /** getBlockPos. */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState. */
    public BlockState m_58900_() { return blockState; }

    /** setBlockState: the block at this position changed state. */
    public void m_155250_(BlockState state) { this.blockState = state; }

    /** isRemoved. */
    public boolean m_58901_() { return removed; }

    /** setRemoved: taken out of its level; its capabilities go with it. */
    public void m_7651_() {
        removed = true;
        invalidateCaps();
    }

    /** triggerEvent: a block event sent by the level; whether it was used. */
    public boolean m_7531_(int id, int data) { return false; }

    /** Forge's getCapability without a side. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    /** Forge's invalidateCaps: the capabilities handed out stop working. */
    public void invalidateCaps() {}

    /** Forge's reviveCaps: fresh capabilities after {@link #invalidateCaps}. */
    public void reviveCaps() {}

    /** setChanged: marks the chunk for saving. */
    public void m_6596_() {
        if (f_58857_ != null) f_58857_.m_151543_(f_58858_);
    }

    /** saveAdditional: writes this block entity's own data. */
    protected void m_183515_(CompoundTag tag) {}

    /** load: reads back {@link #m_183515_}. */
    public void m_142466_(CompoundTag tag) {}

    /** saveWithoutMetadata: the data {@link #m_183515_} writes. */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithFullMetadata: the data with the type's id and the position. */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** loadStatic: a new block entity for the state's block at the position, reading the tag; null when the block has none. */
    @Nullable
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) return null;
        BlockEntity be = block.m_142194_(pos, state);
        if (be != null) be.m_142466_(tag);
        return be;
    }

    /** getUpdateTag: what a client is sent; nothing by default. */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** getUpdatePacket: the packet sent on a block update; none by default. */
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() { return null; }

    /** Forge's handleUpdateTag: the client reads the update tag. */
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }

    /** Forge's onDataPacket: the client reads an update packet. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    /** Forge's onLoad: the block entity joined a level. */
    public void onLoad() {}

    /** Forge's onChunkUnloaded: its chunk is unloading (before {@link #m_7651_}). */
    public void onChunkUnloaded() {}

    /** Forge's getRenderBoundingBox: the box the client culls by. */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }

    /** Forge's getCapability: what this block entity offers on a side (null: unsided); nothing by default. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) { return LazyOptional.empty(); }
}
