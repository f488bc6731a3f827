// Stand-in for Minecraft's ServerChunkCache (a level's loaded chunks): only the members bsp_core calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {

    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    /** chunkMap. */
    public final ChunkMap f_8325_ = new ChunkMap();
}
