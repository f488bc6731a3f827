// Stand-in for Minecraft's ChunkPos (a 16x16 column of the world): only the members bsp_core calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    /** The chunk's coordinates (block coordinates divided by 16). */
    private final int x;
    private final int z;

    public ChunkPos(BlockPos pos) {
        this.x = pos.m_123341_() >> 4;
        this.z = pos.m_123343_() >> 4;
    }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
