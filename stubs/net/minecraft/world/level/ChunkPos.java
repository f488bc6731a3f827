// Stand-in for Minecraft's ChunkPos (a 16x16 column of the world): only the members bsp_core calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    /** The chunk's coordinates (block coordinates divided by 16). */
    private final int x;
    private final int z;

    /** x, z. */
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** asLong: x and z packed into a long. */
    public static long m_45589_(int x, int z) { return new ChunkPos(x, z).m_45588_(); }

    /** toLong: x and z packed into a long. */
    public long m_45588_() { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    /** asLong: the packed chunk of a block position. */
    public static long m_151388_(BlockPos pos) { return new ChunkPos(pos).m_45588_(); }

    /** getX of a packed chunk. */
    public static int m_45592_(long packed) { return (int) packed; }

    /** getZ of a packed chunk. */
    public static int m_45602_(long packed) { return (int) (packed >>> 32); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
