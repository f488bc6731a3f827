// Stand-in for Minecraft's Rarity (an item's name colour class): only the members bsp_core calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
