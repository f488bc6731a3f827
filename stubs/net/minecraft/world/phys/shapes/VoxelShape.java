// Stand-in for Minecraft's VoxelShape (a block's outline and collision): one box in block units, or none.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {

    @Nullable
    private final AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    /** isEmpty. */
    public boolean m_83281_() { return box == null; }

    /** bounds: the box, in block units. */
    public AABB m_83215_() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
