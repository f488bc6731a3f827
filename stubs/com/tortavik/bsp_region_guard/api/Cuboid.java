// Stand-in for Region Guard's Cuboid (a box of blocks, bounds inclusive): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

public record Cuboid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** Stand-in-only: whether the two boxes share a column. */
    boolean overlapsXZ(Cuboid o) {
        return minX <= o.maxX && o.minX <= maxX && minZ <= o.maxZ && o.minZ <= maxZ;
    }

    /** Stand-in-only: whether {@code o}'s columns all lie inside this box. */
    boolean containsXZ(Cuboid o) {
        return o.minX >= minX && o.maxX <= maxX && o.minZ >= minZ && o.maxZ <= maxZ;
    }

    /** Stand-in-only: how many columns the box covers. */
    long columns() {
        return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
    }
}
