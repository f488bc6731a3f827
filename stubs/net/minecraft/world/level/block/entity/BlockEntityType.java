// Stand-in for Minecraft's BlockEntityType (a registered kind of block entity): only the members bsp_core calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /** Stand-in-only: a type made by {@code factory}, for {@code validBlocks}. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    /** create: a new block entity of this type, or null when the block is not one of its blocks. */
    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) {
        return validBlocks.contains(state.m_60734_()) ? factory.m_155267_(pos, state) : null;
    }

    /** Makes a block entity at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create. */
        T m_155267_(BlockPos pos, BlockState state);
    }
}
