// Stand-in for Minecraft's RecipeManager: no data pack is loaded here, so it knows no recipe.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {

    private final Map<ResourceLocation, Recipe<?>> byId = new HashMap<>();

    /** byKey: the recipe of that id, if one is loaded. */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
}
