// Stand-in for Minecraft's Ingredient (what one slot of a recipe takes): only the members bsp_core calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class Ingredient {

    /** EMPTY: a blank slot. */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** getItems: the stacks it takes. */
    public ItemStack[] m_43908_() { return items.clone(); }

    /** isEmpty: a blank slot. */
    public boolean m_43947_() { return items.length == 0; }
}
