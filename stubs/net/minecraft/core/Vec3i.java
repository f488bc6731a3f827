// Stand-in for Minecraft's Vec3i (an integer x, y, z): only the members bsp_core calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        set(x, y, z);
    }

    /** Stand-in-only: moves a mutable position. */
    protected void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX. */
    public int m_123341_() { return x; }

    /** getY. */
    public int m_123342_() { return y; }

    /** getZ. */
    public int m_123343_() { return z; }

    /** distSqr: the squared distance between the two positions. */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x;
        double dy = y - o.y;
        double dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** toShortString: "x, y, z". */
    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    /** Ordered by y, then z, then x. */
    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
