// Stand-in for Minecraft's Enchantment: only what bsp_core names (no enchanting happens here).
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
}
