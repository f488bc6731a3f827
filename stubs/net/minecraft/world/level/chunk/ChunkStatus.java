// Stand-in for Minecraft's ChunkStatus (how far a chunk is generated): every chunk here is full.
package net.minecraft.world.level.chunk;

public class ChunkStatus {

    /** FULL. */
    public static final ChunkStatus f_62326_ = new ChunkStatus();
}
