package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.KitActionPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Opens the kit browser from the client: its key (unbound) and the inventory's Kits button. */
public final class KitKeys {
    private KitKeys() {}

    /** Open the kit browser. */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.bsp_core.kits_open",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.bsp_core");

    /** Asks the server for the kit browser; its answer opens {@link KitScreen}. */
    public static void open() {
        BSPNetwork.CHANNEL.sendToServer(KitActionPacket.of(KitActionPacket.Action.OPEN));
    }

    /** Key mappings are registered on the mod event bus. */
    @Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        @SubscribeEvent
        public static void onKitKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN);
        }
    }

    /** Consumes the key's presses at the end of each client tick while a player is present. */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Tick {
        @SubscribeEvent
        public static void onKitClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91074_ != null) {
                while (OPEN.m_90859_()) {
                    open();
                }
            }
        }
    }
}
