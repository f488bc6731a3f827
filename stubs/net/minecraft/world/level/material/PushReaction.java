// Stand-in for Minecraft's PushReaction (how pistons treat a block): only the members bsp_core calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    BLOCK,
    DESTROY
}
