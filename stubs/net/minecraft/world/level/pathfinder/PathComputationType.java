// Stand-in for Minecraft's PathComputationType (land, water or air pathing): only the members bsp_core calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
