// Stand-in for Minecraft's CraftingBookCategory (the recipe book tab): only the members bsp_core calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
