// Stand-in for Minecraft's BlockPathTypes (how mobs path through a block): only the members bsp_core calls.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    LAVA
}
