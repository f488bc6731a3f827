// Stand-in for Minecraft's ItemDisplayContext (where an item is shown): the values bsp_core names.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    GROUND
}
