// Stand-in for Minecraft's ItemColor: an item's tint by layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor: the tint of the stack's layer {@code tintIndex}. */
    int m_92671_(ItemStack stack, int tintIndex);
}
