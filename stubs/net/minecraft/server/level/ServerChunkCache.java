// Stand-in for Minecraft's ServerChunkCache (a level's loaded chunks): only the members bsp_core calls.
package net.minecraft.server.level;

public class ServerChunkCache {

    /** chunkMap. */
    public final ChunkMap f_8325_ = new ChunkMap();
}
