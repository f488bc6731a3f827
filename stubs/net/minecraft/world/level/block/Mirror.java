// Stand-in for Minecraft's Mirror (a structure mirrored): only the members bsp_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** getRotation: the turn that mirrors a block facing {@code dir}. */
    public Rotation m_54846_(Direction dir) {
        Direction.Axis axis = dir.m_122434_();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
