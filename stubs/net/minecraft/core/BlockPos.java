// Stand-in for Minecraft's BlockPos (a block position): only the members bsp_core calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {

    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing: the block a point lies in. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** subtract: this position less {@code other}. */
    public BlockPos m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    /** offset by (dx, dy, dz). */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** relative: {@code n} blocks towards {@code d}. */
    public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.stepX * n, d.stepY * n, d.stepZ * n); }

    /** above: {@code n} blocks up. */
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }

    /** immutable: a position that stays where it is. */
    public BlockPos m_7949_() { return this; }

    /** containing: the block a point lies in. */
    public static BlockPos m_274446_(net.minecraft.world.phys.Vec3 v) {
        return new BlockPos((int) Math.floor(v.f_82479_), (int) Math.floor(v.f_82480_), (int) Math.floor(v.f_82481_));
    }

    /** mutable: a movable copy. */
    public MutableBlockPos m_122032_() { return new MutableBlockPos().m_122178_(m_123341_(), m_123342_(), m_123343_()); }

    /** getCenter: the middle of the block. */
    public Vec3 m_252807_() { return Vec3.m_82512_(this); }

    /** above: one block up. */
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }

    /** below: one block down. */
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }

    /** west: one block towards negative x. */
    public BlockPos m_122024_() { return m_7918_(-1, 0, 0); }

    /** east: one block towards positive x. */
    public BlockPos m_122029_() { return m_7918_(1, 0, 0); }

    /** east: {@code n} blocks towards positive x. */
    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); }

    /** west: {@code n} blocks towards negative x. */
    public BlockPos m_122025_(int n) { return m_7918_(-n, 0, 0); }

    /** north: one block towards negative z. */
    public BlockPos m_122012_() { return m_7918_(0, 0, -1); }

    /** south: one block towards positive z. */
    public BlockPos m_122019_() { return m_7918_(0, 0, 1); }

    /** south: {@code n} blocks towards positive z. */
    public BlockPos m_122020_(int n) { return m_7918_(0, 0, n); }

    /** relative: one block towards {@code d}. */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.stepX, d.stepY, d.stepZ); }

    /** asLong: x and z in 26 bits each, y in 12 (the range of a world). */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | (long) m_123342_() & 0xFFFL;
    }

    /** asLong of (x, y, z), packed as {@link #m_121878_()}. */
    public static long m_121882_(int x, int y, int z) { return new BlockPos(x, y, z).m_121878_(); }

    /** of: the position {@link #m_121878_()} packed. */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << 0 >> 38);
        int z = (int) (packed << 26 >> 38);
        int y = (int) (packed << 52 >> 52);
        return new BlockPos(x, y, z);
    }

    /** A position that can be moved (for scanning). */
    /** betweenClosed: every position of the box between two corners, both included. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        java.util.List<BlockPos> all = new java.util.ArrayList<>();
        for (int x = Math.min(a.m_123341_(), b.m_123341_()); x <= Math.max(a.m_123341_(), b.m_123341_()); x++)
            for (int y = Math.min(a.m_123342_(), b.m_123342_()); y <= Math.max(a.m_123342_(), b.m_123342_()); y++)
                for (int z = Math.min(a.m_123343_(), b.m_123343_()); z <= Math.max(a.m_123343_(), b.m_123343_()); z++)
                    all.add(new BlockPos(x, y, z));
        return all;
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(m_123341_(), m_123342_(), m_123343_()); }

        /** move by (dx, dy, dz). */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        /** set. */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            set(x, y, z);
            return this;
        }
    }
}
