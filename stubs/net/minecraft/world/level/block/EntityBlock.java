// Stand-in for Minecraft's EntityBlock (a block with a block entity): only the members bsp_core calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {

    /** newBlockEntity: the block entity for a newly set state, or null for none. */
    @Nullable
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** getTicker: what runs the block entity each tick, or null. */
    @Nullable
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
