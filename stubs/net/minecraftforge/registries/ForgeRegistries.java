// Stand-in for Forge's ForgeRegistries: the game registries bsp_core reads and registers into.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forge's handles on the game registries. */
public final class ForgeRegistries {

    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        new ForgeRegistry<>(BuiltInRegistries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(BuiltInRegistries.f_256818_);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES =
        new ForgeRegistry<>(BuiltInRegistries.PARTICLE_TYPE);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(BuiltInRegistries.ENTITY_TYPE);

    public static final IForgeRegistry<Fluid> FLUIDS = new ForgeRegistry<>(BuiltInRegistries.f_257020_);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS =
        new ForgeRegistry<>(BuiltInRegistries.RECIPE_SERIALIZER);
    private static final IForgeRegistry<FluidType> FLUID_TYPES = new ForgeRegistry<>(BuiltInRegistries.FLUID_TYPE);

    /** The keys of Forge's own registries. */
    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
            ResourceKey.registryKey(new ResourceLocation("forge", "fluid_type"));

        private Keys() {}
    }

    /** In the order Forge fills them: blocks, fluid types and fluids, then items, then the rest. */
    private static final List<IForgeRegistry<?>> ALL = List.of(BLOCKS, FLUID_TYPES, FLUIDS, ITEMS, BLOCK_ENTITY_TYPES,
        ENTITY_TYPES, MENU_TYPES, PARTICLE_TYPES, RECIPE_SERIALIZERS);

    private ForgeRegistries() {}

    /** Stand-in only: the registry a key names. */
    @SuppressWarnings("unchecked")
    static <V> IForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        for (IForgeRegistry<?> r : ALL) {
            if (r.getRegistryKey() == key) return (IForgeRegistry<V>) r;
        }
        throw new IllegalArgumentException("no registry " + key + " in the stand-in");
    }

    /** Stand-in only: posts a {@link RegisterEvent} per registry on the mod bus, as Forge does at start. */
    public static void fireRegisterEvents(IEventBus modBus) {
        for (IForgeRegistry<?> r : ALL) modBus.post(new RegisterEvent(r));
    }
}
