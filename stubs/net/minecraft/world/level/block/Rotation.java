// Stand-in for Minecraft's Rotation (a structure turned by quarter turns): only the members bsp_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** rotate: a horizontal direction turned clockwise by this. */
    public Direction m_55954_(Direction dir) {
        if (dir.m_122434_() == Direction.Axis.Y) return dir;
        return switch (this) {
            case NONE -> dir;
            case CLOCKWISE_90 -> dir.m_122427_();
            case CLOCKWISE_180 -> dir.m_122424_();
            case COUNTERCLOCKWISE_90 -> dir.m_122428_();
        };
    }
}
