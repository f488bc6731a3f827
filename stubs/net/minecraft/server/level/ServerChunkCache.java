// Stand-in for Minecraft's ServerChunkCache (a level's loaded chunks): only the members bsp_core calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {

    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
    }

    /** getChunkNow: the chunk at chunk x, z; every chunk is loaded here. */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int x, int z) {
        return new net.minecraft.world.level.chunk.LevelChunk(level, x, z);
    }

    /** chunkMap. */
    public final ChunkMap f_8325_ = new ChunkMap();
}
