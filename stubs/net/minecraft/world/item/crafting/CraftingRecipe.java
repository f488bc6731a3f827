// Stand-in for Minecraft's CraftingRecipe: a recipe of the crafting grid. It extends the raw Recipe, so the
// mod's recipes take the plain Container their decompiled overrides name.
package net.minecraft.world.item.crafting;

@SuppressWarnings("rawtypes")
public interface CraftingRecipe extends Recipe {

    @Override
    default RecipeType<?> m_6671_() { return RecipeType.f_44107_; }

    /** category. */
    CraftingBookCategory m_245232_();
}
