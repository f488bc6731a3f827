// Stand-in for Minecraft's ItemTags: only the members bsp_core calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {

    private ItemTags() {}

    /** Forge's create: the item tag {@code id}. */
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256913_, id); }
}
