// Stand-in for Minecraft's Shapes: only the members bsp_core calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {

    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    /** empty. */
    public static VoxelShape m_83040_() { return EMPTY; }

    /** block: the full cube. */
    public static VoxelShape m_83144_() { return BLOCK; }

    /** box, in block units. */
    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(new AABB(x0, y0, z0, x1, y1, z1));
    }
}
