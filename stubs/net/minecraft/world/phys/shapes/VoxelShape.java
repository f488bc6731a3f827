// Stand-in for Minecraft's VoxelShape (a block's outline): a plain box, since nothing collides here.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {

    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    /** bounds. */
    public AABB m_83215_() { return box; }
}
