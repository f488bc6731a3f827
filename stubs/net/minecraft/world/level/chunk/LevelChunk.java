// Stand-in for Minecraft's LevelChunk (a 16-wide column of a level): a view of the level's blocks in that column.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {

    /** level. */
    final Level f_62776_;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.f_62776_ = level;
        this.x = x;
        this.z = z;
    }

    /** getBlockState. */
    public BlockState m_8055_(BlockPos pos) { return f_62776_.m_8055_(pos); }

    /**
     * setBlockState: puts the state at a position of this column; the state that stood there, or null when
     * that state is there already. The level's setBlock comes through here, as in the game.
     */
    @javax.annotation.Nullable
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = f_62776_.m_8055_(pos);
        if (old == state) return null;
        f_62776_.putBlockState(pos, state);
        return old;
    }

    /** getSection: the 16-high section at that index, counted up from the bottom of the world. */
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(f_62776_, x, (f_62776_.m_141937_() >> 4) + index, z);
    }

    /** setUnsaved: marks the chunk changed since its last save, or saved. */
    public void m_8092_(boolean changed) { f_62776_.setUnsaved(x, z, changed); }

    /** isUnsaved. */
    public boolean m_6344_() { return f_62776_.isUnsaved(x, z); }

    /** getBlockEntities: those standing in this column, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() { return f_62776_.blockEntitiesIn(x, z); }
}
