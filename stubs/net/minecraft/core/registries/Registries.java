// Stand-in for Minecraft's Registries (the keys naming each registry): only the members bsp_core calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class Registries {

    private Registries() {}

    /** The item registry. */
    public static final ResourceKey<Registry<Item>> f_256913_ = ResourceKey.registryKey(new ResourceLocation("item"));
    /** The block registry. */
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.registryKey(new ResourceLocation("block"));
    /** The dimensions (level keys). */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.registryKey(new ResourceLocation("dimension"));
}
