/*
 * Defines a fixed set of molten metals and, for each one, registers a fluid type, a source fluid,
 * a flowing fluid, a liquid block and a bucket through four deferred registers, keeping the
 * resulting handles in ALL. The entries are queued when the class initializes. register(bus) then
 * attaches the registers to the event bus, and setup() runs later, once the handles resolve, to
 * add dispenser behaviour and the water interaction. The fluids, block and bucket refer to each
 * other only through lazy suppliers, so none of them is built until its registry event fires.
 */
package com.tortavik.bsp_core.material;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.SoundActions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.DispenseFluidContainer;
import net.minecraftforge.fluids.FluidInteractionRegistry;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The molten metals, each with: a fluid type (sounds, light, density,
 * viscosity, temperature), source + flowing fluids, a liquid block and
 * a bucket item.
 */
public final class MoltenMetals {

    /** One entry per molten metal: its name, map colour and fluid temperature. */
    public enum Metal {
        TETRIUM("tetrium", MapColor.f_283889_, 1200),
        ILLYRIUM("illyrium", MapColor.f_283821_, 1500),
        MAGNATITE("magnatite", MapColor.f_283818_, 1350);

        /**
         * The key feeds id(), which names every registry entry, texture path and description id;
         * for example "tetrium" gives molten_tetrium, flowing_molten_tetrium and
         * molten_tetrium_bucket.
         */
        public final String key;
        final MapColor map;
        /**
         * Passed unchanged to the fluid type's temperature.
         */
        final int temperature;

        Metal(String key, MapColor map, int temperature) {
            this.key = key;
            this.map = map;
            this.temperature = temperature;
        }

        public String id() {
            return "molten_" + key;
        }
    }

    /** The registry objects that make up one molten. */
    public record Molten(RegistryObject<FluidType> type,
                         RegistryObject<ForgeFlowingFluid.Source> source,
                         RegistryObject<ForgeFlowingFluid.Flowing> flowing,
                         RegistryObject<LiquidBlock> block,
                         RegistryObject<net.minecraft.world.item.BucketItem> bucket) {}

    /**
     * All four registers share the "bsp_core" namespace. They are declared before ALL and the
     * static block, so static initialization creates them before make() adds entries to them.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "bsp_core");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "bsp_core");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_core");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_core");

    /**
     * Filled once by the static block; setup() walks it in the declaration order of Metal.
     */
    public static final Map<Metal, Molten> ALL = new EnumMap<>(Metal.class);

    static {
        // Runs when the class is first used, such as by the first call to register(bus), so every
        // entry is queued before the registers attach to the bus.
        for (Metal m : Metal.values()) ALL.put(m, make(m));
    }

    private MoltenMetals() {}

    /**
     * Must be called on the mod event bus before the registry events fire, or the registers miss
     * their events and the handles never resolve.
     */
    public static void register(IEventBus bus) {
        FLUID_TYPES.register(bus);
        FLUIDS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    /**
     * Every Metal constant gets an entry in the static block, so this is non-null for any
     * constant.
     */
    public static Molten of(Metal metal) {
        return ALL.get(metal);
    }

    /**
     * Common-setup work: Forge's generic dispenser behaviour for the
     * buckets, and the molten-meets-water interaction (a source turns
     * into one block, flowing molten into another).
     */
    public static void setup() {
        // Calls get() on the bucket and type handles, so it only works after registration has
        // finished, for example during common setup.
        for (Molten m : ALL.values()) {
            DispenserBlock.m_52672_(m.bucket().get(), DispenseFluidContainer.getInstance());
            // The function receives the molten fluid's state where it meets water: a source state
            // turns into the first block and a flowing state into the second.
            FluidInteractionRegistry.addInteraction(m.type().get(),
                    new FluidInteractionRegistry.InteractionInformation(
                            ForgeMod.WATER_TYPE.get(),
                            state -> state.m_76170_()
                                    ? net.minecraft.world.level.block.Blocks.f_50080_.m_49966_()
                                    : net.minecraft.world.level.block.Blocks.f_50652_.m_49966_()));
        }
    }

    /** Registers the fluid type, fluids, block and bucket of one metal. */
    private static Molten make(Metal m) {
        String id = m.id();
        // The MoltenType is constructed only when the fluid-type registry event calls this
        // supplier.
        RegistryObject<FluidType> type = FLUID_TYPES.register(id,
                () -> new MoltenType(m));

        RegistryObject<ForgeFlowingFluid.Source> source;
        RegistryObject<ForgeFlowingFluid.Flowing> flowing;
        RegistryObject<LiquidBlock> block;
        RegistryObject<net.minecraft.world.item.BucketItem> bucket;

        // The fluid properties need the block and bucket, which in turn
        // need the fluids; the suppliers read the array lazily, after it
        // has been filled in below.
        ForgeFlowingFluid.Properties[] props = new ForgeFlowingFluid.Properties[1];
        // Both fluid suppliers read props[0] when the fluid registry event calls them, by which
        // time the assignment at the end of make() has filled it.
        source = FLUIDS.register(id,
                () -> new ForgeFlowingFluid.Source(props[0]));
        flowing = FLUIDS.register("flowing_" + id,
                () -> new ForgeFlowingFluid.Flowing(props[0]));
        // The block receives the source handle rather than the fluid, since the fluid does not
        // exist yet. It copies a vanilla block's properties, swaps in the metal's map colour and
        // adds a per-state function that returns 12 for every state.
        block = BLOCKS.register(id,
                () -> new MoltenBlock(source, BlockBehaviour.Properties.m_60926_(Blocks.f_49991_)
                        .m_284180_(m.map).m_60953_(s -> 12)));
        // The bucket stacks to one and names a vanilla item as its crafting remainder.
        bucket = ITEMS.register(id + "_bucket",
                () -> new net.minecraft.world.item.BucketItem(source,
                        new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1)));

        // The flow config: short slope search, fast level drop, slow ticks.
        props[0] = new ForgeFlowingFluid.Properties(type, source, flowing)
                .bucket(bucket).block(block)
                .slopeFindDistance(2).levelDecreasePerBlock(2)
                .tickRate(30).explosionResistance(100f);

        // The record holds handles, not objects; callers must wait until registration completes
        // before calling get() on them.
        return new Molten(type, source, flowing, block, bucket);
    }

    /**
     * A fluid type that cannot be swum in, does not drown, is treated as lava for pathfinding, and
     * has fixed light, density and viscosity; only its temperature and textures vary by metal. For
     * tetrium that means temperature 1200 and the textures bsp_core:block/molten_tetrium_still and
     * bsp_core:block/molten_tetrium_flow.
     */
    private static final class MoltenType extends FluidType {
        private final ResourceLocation still, flow;

        MoltenType(Metal m) {
            super(FluidType.Properties.create()
                    .descriptionId("fluid_type.bsp_core." + m.id())
                    .canSwim(false)
                    .canDrown(false)
                    .pathType(BlockPathTypes.LAVA)
                    .adjacentPathType(null)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.f_11783_)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.f_11780_)
                    .lightLevel(12)
                    .density(3000)
                    .viscosity(6000)
                    .temperature(m.temperature));
            this.still = new ResourceLocation(
                    "bsp_core", "block/" + m.id() + "_still");
            this.flow = new ResourceLocation(
                    "bsp_core", "block/" + m.id() + "_flow");
        }

        /**
         * Forge calls this to get the client render extensions; the anonymous object only supplies
         * the two texture locations built in the constructor.
         */
        @Override
        public void initializeClient(java.util.function.Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return still;
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return flow;
                }
            });
        }
    }

    /** The liquid block: entities that touch it burn, as with lava. */
    private static final class MoltenBlock extends LiquidBlock {
        /**
         * Takes a supplier so the block can be built while the fluid is still an unresolved
         * handle.
         */
        MoltenBlock(java.util.function.Supplier<? extends net.minecraft.world.level.material.FlowingFluid> fluid,
                    BlockBehaviour.Properties props) {
            super(fluid, props);
        }

        /**
         * Only on the server, and only for entities that fail the m_5825_ check, this sets the
         * entity burning with a value of 8 and hurts it by 4 using a damage source taken from the
         * level; on the client it does nothing.
         */
        @Override
        public void m_7892_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
                            BlockPos pos, net.minecraft.world.entity.Entity entity) {
            if (!level.f_46443_ && !entity.m_5825_()) {
                entity.m_20254_(8);
                entity.m_6469_(level.m_269111_().m_269233_(), 4);
            }
        }
    }
}
