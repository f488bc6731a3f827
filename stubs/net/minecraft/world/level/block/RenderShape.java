// Stand-in for Minecraft's RenderShape (how the client draws a block): only the members bsp_core calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL,
    ENTITYBLOCK_ANIMATED
}
