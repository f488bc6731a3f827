package com.tortavik.bsp_core.shop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shop handling for player events, and the rotating shops' draws on the server tick.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ShopEvents {

    private ShopEvents() {
    }

    /** Countdown in server ticks to the next look at the broadcasting rotating shops: once a second. */
    private static int rotationTicks = 20;

    /** A broadcasting rotating shop draws and announces when due, whether or not anyone opens it. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && --rotationTicks <= 0) {
            rotationTicks = 20;
            Shops.tickRotations(event.getServer());
        }
    }

    /**
     * When a player logs out with a {@link SellHereMenu} open, lets the menu
     * handle their leaving. Runs at HIGH priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Does nothing unless the player's open menu is a SellHereMenu. HIGH priority makes this
        // run before normal-priority logout handlers.
        if (event.getEntity() instanceof ServerPlayer player
                && player.f_36096_ instanceof SellHereMenu box) {
            box.leaving(player);
        }
    }
}
