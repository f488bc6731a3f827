// Stand-in for Minecraft's BlockGetter (read access to blocks by position): only the members bsp_core calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {

    /** getBlockState: air where nothing was set. */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity, or null. */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);
}
