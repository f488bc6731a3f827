// Stand-in for Forge's ItemHandlerHelper: stack comparison and copying helpers for item handlers.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Item handler helpers. */
public final class ItemHandlerHelper {

    private ItemHandlerHelper() {}

    /** Same item with the same tags. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return false;
        return ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
}
