// Stand-in for Minecraft's BuiltInRegistries (the game's registries of items, blocks, menus...): only the members bsp_core calls.
package net.minecraft.core.registries;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidType;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The registries the mod's DeferredRegisters write into (through stub-host's ForgeRegistries).
 * The vanilla items and blocks the code names ({@link Items}, {@link Blocks}) are registered on first use.
 */
public final class BuiltInRegistries {

    private BuiltInRegistries() {}

    /** Items. */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    /** Blocks. */
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    /** Menu types. */
    public static final Registry<MenuType<?>> f_256818_ = new Registry<>(ResourceKey.registryKey(new ResourceLocation("menu")));
    /** Fluids. */
    public static final Registry<Fluid> f_257020_ = new Registry<>(ResourceKey.registryKey(new ResourceLocation("fluid")));
    /** Stand-in-only: Forge's fluid types. */
    public static final Registry<FluidType> FLUID_TYPE = new Registry<>(ResourceKey.registryKey(new ResourceLocation("forge", "fluid_type")));
    /** Stand-in-only: recipe serializers. */
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER =
            new Registry<>(ResourceKey.registryKey(new ResourceLocation("recipe_serializer")));
    /** Stand-in-only: block entity types. */
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            new Registry<>(ResourceKey.registryKey(new ResourceLocation("block_entity_type")));
    /** Stand-in-only: sound events. */
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(ResourceKey.registryKey(new ResourceLocation("sound_event")));
    /** Stand-in-only: entity types (the stand-in registers none). */
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new Registry<>(ResourceKey.registryKey(new ResourceLocation("entity_type")));
    /** Stand-in-only: particle types. */
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            new Registry<>(ResourceKey.registryKey(new ResourceLocation("particle_type")));

    static {
        // Loading these classes registers the vanilla entries they hold.
        Blocks.f_50016_.getClass();
        Items.f_41852_.getClass();
        Fluids.f_76191_.getClass();
    }
}
