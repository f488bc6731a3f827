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

    /** getRecipeFor: the first loaded recipe of the type that matches what the container holds. */
    @SuppressWarnings("unchecked")
    public <C extends net.minecraft.world.Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container,
                                                                                            net.minecraft.world.level.Level level) {
        for (Recipe<?> r : byId.values()) {
            if (r.m_6671_() == type && ((T) r).m_5818_(container, level)) return Optional.of((T) r);
        }
        return Optional.empty();
    }
}
