// Stand-in for Minecraft's LevelChunk (a 16-wide column of a level): a view of the level's blocks in that column.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {

    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /** getBlockState. */
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }

    /** getSection: the 16-high section at that index, counted up from the bottom of the world. */
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, x, (level.m_141937_() >> 4) + index, z);
    }

    /** setUnsaved: marks the chunk changed since its last save, or saved. */
    public void m_8092_(boolean changed) { level.setUnsaved(x, z, changed); }

    /** isUnsaved. */
    public boolean m_6344_() { return level.isUnsaved(x, z); }

    /** getBlockEntities: those standing in this column, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() { return level.blockEntitiesIn(x, z); }
}
