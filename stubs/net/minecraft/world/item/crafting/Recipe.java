// Stand-in for Minecraft's Recipe: only the members bsp_core calls. No data pack loads recipes here.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {

    /** matches. */
    boolean m_5818_(C container, Level level);

    /** assemble: the result for what the container holds. */
    ItemStack m_5874_(C container, RegistryAccess access);

    /** canCraftInDimensions. */
    boolean m_8004_(int width, int height);

    /** getRemainingItems: what stays in each slot; by default each item's crafting remainder. */
    default NonNullList<ItemStack> m_7457_(C container) {
        NonNullList<ItemStack> left = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < left.size(); i++) left.set(i, container.m_8020_(i).getCraftingRemainingItem());
        return left;
    }

    /** getResultItem: what it makes. */
    default ItemStack m_8043_(RegistryAccess access) { return ItemStack.f_41583_; }

    /** getIngredients: the slots it takes, in order; none for a recipe made by code. */
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122780_(0, Ingredient.f_43901_); }

    /** getId. */
    ResourceLocation m_6423_();

    /** getSerializer. */
    RecipeSerializer<?> m_7707_();

    /** getType. */
    RecipeType<?> m_6671_();

    /** isSpecial: made by code, not listed in the recipe book. */
    default boolean m_5598_() { return false; }
}
