// Stand-in for Minecraft's BaseEntityBlock (a block with a block entity): only the members bsp_core calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {

    protected BaseEntityBlock(Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    /** getMenuProvider: the block entity, when it is one. */
    @Override
    @Nullable
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return level.m_7702_(pos) instanceof net.minecraft.world.MenuProvider p ? p : null;
    }

    /** createTickerHelper: {@code ticker} when the block entity is of the expected type, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> m_152132_(
            BlockEntityType<A> actual, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == actual ? (BlockEntityTicker<A>) ticker : null;
    }
}
