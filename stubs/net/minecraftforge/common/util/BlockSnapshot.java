// Stand-in for Forge's BlockSnapshot: a block position in a level, as a place event reports it.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block at a position, taken when it is made. */
public class BlockSnapshot {

    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos;
        this.state = level.m_8055_(pos);
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return state;
    }
}
