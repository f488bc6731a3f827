// Stand-in for Minecraft's Registries (the keys naming each registry): only the members bsp_core calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Registries {

    private Registries() {}

    /** The item registry. */
    public static final ResourceKey<Registry<Item>> f_256913_ = ResourceKey.registryKey(new ResourceLocation("item"));
    /** The block registry. */
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.registryKey(new ResourceLocation("block"));
    /** The dimensions (level keys). */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.registryKey(new ResourceLocation("dimension"));
    /** The entity types. */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = ResourceKey.registryKey(new ResourceLocation("entity_type"));
    /** The damage types (data-driven). */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = ResourceKey.registryKey(new ResourceLocation("damage_type"));
    /** The biomes (data-driven). */
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.registryKey(new ResourceLocation("worldgen/biome"));
    /** The structures (data-driven). */
    public static final ResourceKey<Registry<Structure>> f_256944_ = ResourceKey.registryKey(new ResourceLocation("worldgen/structure"));
}
