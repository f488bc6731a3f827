package com.tortavik.bsp_core.compat;

import net.minecraft.world.item.ItemStack;

/**
 * Recognising the placeholder stacks {@code bsp-inventorysync} plants in an inventory, marked by a
 * compound tag under {@link #TAG}.
 */
public final class InventorySyncPlaceholders {

    private InventorySyncPlaceholders() {
    }

    /** NBT key that marks a placeholder stack. */
    public static final String TAG = "bsp_inventorysync:original";

    public static boolean is(ItemStack stack) {
        // Only a compound under TAG counts; another tag type under that key, or an empty stack, is
        // not a placeholder.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128425_(TAG, 10);
    }
}
