// Stand-in for Minecraft's RecipeType (crafting, smelting...): only the members bsp_core calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {

    /** CRAFTING. */
    RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>() {
        @Override
        public String toString() { return "crafting"; }
    };
}
