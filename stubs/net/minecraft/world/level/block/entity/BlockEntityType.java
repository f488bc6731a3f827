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

    /** A type made by {@code factory}, for {@code validBlocks}. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    /** create: a new block entity of this type, or null when the block is not one of its blocks. */
    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) {
        return validBlocks.contains(state.m_60734_()) ? factory.m_155267_(pos, state) : null;
    }

    /** Builds a type from its factory and its blocks. */
    public static final class Builder<T extends BlockEntity> {

        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of. */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(factory, Set.of(validBlocks));
        }

        /** build; {@code dataFixerType} (a data-upgrade schema) is not used here. */
        public BlockEntityType<T> m_58966_(Object dataFixerType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }

    /** Makes a block entity at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create. */
        T m_155267_(BlockPos pos, BlockState state);
    }
}
