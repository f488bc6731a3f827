/*
 * Registers the mod's recipe serializers under the "bsp_core" namespace through a deferred
 * register, so the pickaxe crushing recipe is built by PickaxeCrushingRecipe's own constructor
 * rather than read from ingredient lists.
 */
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.material.PickaxeCrushingRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The serializers of the mod's special recipes; each recipe file names one as its type. */
public final class ModRecipes {

    /**
     * Entries become real only once this register is attached to the mod event bus; calling get()
     * on them before that fails.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "bsp_core");

    /** data/bsp_core/recipes/pickaxe_crushing.json. */
    public static final RegistryObject<RecipeSerializer<PickaxeCrushingRecipe>> PICKAXE_CRUSHING =
            SERIALIZERS.register("pickaxe_crushing", () -> new SimpleCraftingRecipeSerializer<>(PickaxeCrushingRecipe::new));

    private ModRecipes() {}
}
