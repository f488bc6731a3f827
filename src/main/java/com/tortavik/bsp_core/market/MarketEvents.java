/*
 * Drives market upkeep from server ticks through three static countdowns that tick down only in
 * the END phase. Every 600 ticks the lot and buy-order expiry passes run, and every 1200 ticks the
 * network market and orders are refreshed when present. Every 20 ticks both summaries are pushed.
 * At the nominal 20 ticks per second that is 30 s, 60 s and 1 s. Players also get both summaries
 * on login, and the summaries forget their state when the server stops.
 */
package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.storage.NetworkStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Market upkeep on the server tick: the expiry sweep, the shared board's refresh,
 * and the summary pushes to players. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class MarketEvents {
    private MarketEvents() {}

    private static int sweepTicks = 600;
    private static int refreshTicks = 1200;
    private static int summaryTicks = 20;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The phase test comes first, so && short-circuits on START ticks and the counter drops
        // once per server tick rather than twice.
        if (event.phase == TickEvent.Phase.END && --sweepTicks <= 0) {
            sweepTicks = 600;
            Market.expireDue(event.getServer());
            BuyOrders.expireDue(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END && --refreshTicks <= 0) {
            refreshTicks = 1200;
            // Either network handle can be null, so each is checked on its own before it is used.
            NetworkMarket net = NetworkStorage.market();
            if (net != null) {
                net.refresh(event.getServer());
                net.sweep();
            }
            NetworkOrders orders = NetworkStorage.orders();
            if (orders != null) {
                orders.refresh(event.getServer());
            }
        }
        // Both summaries are pushed together.
        if (event.phase == TickEvent.Phase.END && --summaryTicks <= 0) {
            summaryTicks = 20;
            MarketSummary.tick(event.getServer());
            OrderSummary.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            MarketSummary.sendTo(p);
            OrderSummary.sendTo(p);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        MarketSummary.forget();
        OrderSummary.forget();
    }
}
