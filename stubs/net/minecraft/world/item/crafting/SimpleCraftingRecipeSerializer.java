// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: a special recipe's serializer, which carries only its category.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds a special crafting recipe from its id and category alone; here the JSON category matches
 * in any letter case, unlike Minecraft, which takes only the exact lowercase name.
 */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {

    private final Factory<T> factory;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.factory = factory;
    }

    /** The "category" field, misc when missing or unknown. */
    @Override
    public T m_6729_(ResourceLocation id, JsonObject json) {
        CraftingBookCategory category = CraftingBookCategory.MISC;
        if (json.has("category")) {
            for (CraftingBookCategory c : CraftingBookCategory.values())
                if (c.name().equalsIgnoreCase(json.get("category").getAsString())) category = c;
        }
        return factory.m_247153_(id, category);
    }

    @Override
    public T m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
        return factory.m_247153_(id, buf.m_130066_(CraftingBookCategory.class));
    }

    @Override
    public void m_6178_(FriendlyByteBuf buf, T recipe) {
        buf.m_130068_(recipe.m_245232_());
    }

    /** Makes the recipe. */
    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        /** create. */
        T m_247153_(ResourceLocation id, CraftingBookCategory category);
    }
}
