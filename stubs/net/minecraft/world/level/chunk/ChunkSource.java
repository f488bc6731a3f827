// Stand-in for Minecraft's ChunkSource (a level's chunks): every chunk of the level is loaded and full.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class ChunkSource {

    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** getChunk: the chunk at chunk x, z. */
    @Nullable
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return new LevelChunk(level, x, z);
    }
}
