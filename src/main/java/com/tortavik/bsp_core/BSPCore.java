/*
 * Entry point of the bsp_core mod. The constructor attaches the mod's registries, fluids and
 * molten metals to the mod event bus, and it registers a server config, a client config and a
 * common config. The nested Setup handlers then run on that same bus. Common setup queues packet
 * registration and molten-metal setup, and config loading is filtered so that settings only move
 * when the server config arrives.
 */
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.material.MoltenMetals;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.plasma.ModFluids;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.registry.ModParticles;
import com.tortavik.bsp_core.registry.ModRecipes;
import com.tortavik.bsp_core.storage.NetworkConfig;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** BSP-Core: registers the mod's content, configs and packets. */
@Mod("bsp_core")
public final class BSPCore {

    /**
     * Shared with other classes for their own log lines, such as the season-end record.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("bsp_core");

    public BSPCore() {
        // This is the mod-specific bus, and registers attached to it fire during loading. That is
        // why these calls sit in the constructor, ahead of those registry events.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.BLOCKS.register(bus);
        ModItems.ITEMS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        ModEntities.ENTITIES.register(bus);
        ModMenus.MENUS.register(bus);
        ModParticles.PARTICLES.register(bus);
        ModRecipes.SERIALIZERS.register(bus);
        MoltenMetals.register(bus);
        ModFluids.FLUID_TYPES.register(bus);
        ModFluids.FLUIDS.register(bus);

        ModLoadingContext context = ModLoadingContext.get();
        context.registerConfig(ModConfig.Type.SERVER, BSPConfig.SPEC);
        context.registerConfig(ModConfig.Type.CLIENT, BSPClientConfig.SPEC);
        // Kept in its own file, which is never sent to players.
        context.registerConfig(ModConfig.Type.COMMON, NetworkConfig.SPEC, NetworkConfig.FILE);
    }

    /** Mod-bus events: common setup and config loading. */
    @Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // enqueueWork runs each task on the main thread after the parallel setup phase, so
            // packet and metal setup do not run at the same time as other mods' setup.
            event.enqueueWork(BSPNetwork::register);
            event.enqueueWork(MoltenMetals::setup);
        }

        /**
         * The server config loads after the network file, so both are there to move settings
         * between; old defaults move once, as the server loads its config.
         */
        @SubscribeEvent
        public static void onConfigLoading(ModConfigEvent.Loading event) {
            // Loading fires once for each of the three configs registered above. Comparing the
            // spec by identity lets the moves run only for the server config.
            if (event.getConfig().getSpec() != BSPConfig.SPEC) return;
            NetworkConfig.moveFromServerConfig();
            BSPConfig.moveOldCrucibleYield();
            BSPConfig.moveOldLavaRates();
            BSPConfig.moveOldVaultRates();
        }
    }
}
