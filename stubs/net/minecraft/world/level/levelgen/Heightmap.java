// Stand-in for Minecraft's Heightmap (the highest blocks of a column): only the members bsp_core calls.
package net.minecraft.world.level.levelgen;

public final class Heightmap {

    private Heightmap() {}

    /** Which blocks count for the height. */
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
