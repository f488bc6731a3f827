// Stand-in for Minecraft's Ingredient (what one slot of a recipe takes): only the members bsp_core calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class Ingredient implements java.util.function.Predicate<ItemStack> {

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

    /** test: the stack is one of those it takes (a blank slot takes only nothing). */
    @Override
    public boolean test(ItemStack stack) {
        if (items.length == 0) return stack.m_41619_();
        for (ItemStack s : items) if (s.m_150930_(stack.m_41720_())) return true;
        return false;
    }
}
