package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.network.TradePostActionPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge hooks tying trading to players logging out or dying, to each server tick and to the server
 * stopping.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TradeEvents {

    private TradeEvents() {}

    // A player who logs out empties the lot places and leaves any trade or request
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TradePostMenu.emptyLotPlaces(event.getEntity());
        Trades.leave(event.getEntity(), "left");
    }

    // On the server, a player who dies leaves the trade as well.
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Lot places are emptied only for players and only on the server side, in the same order
        // as on logout.
        if (event.getEntity() instanceof Player p && !p.m_9236_().f_46443_) {
            // Empty the lot places before leaving the trade.
            TradePostMenu.emptyLotPlaces(p);
            Trades.leave(p, "died");
        }
    }

    /**
     * Counters shared by the whole server. At the normal 20 ticks a second, the 4-tick period
     * gives five state syncs a second.
     */
    private static int viewTicks;
    private static int stateTicks;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires at START and at END. Only END is handled, so everything below runs
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Trades.tick();
        // Every four ticks the trade state is sent again to everyone with a trade menu open.
        if (++stateTicks >= 4) {
            stateTicks = 0;
            for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
                if (p.f_36096_ instanceof TradeMenu) {
                    TradeMenu.sync(p, "", List.of());
                }
            }
        }
        // Once per second, post menus locked for their viewer are closed and the others are refreshed.
        if (++viewTicks >= 20) {
            viewTicks = 0;
            for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
                if (p.f_36096_ instanceof TradePostMenu m && m.locked(p.f_8924_, p.m_20148_())) {
                    TradePostActionPacket.closeLocked(p);
                } else if (p.f_36096_ instanceof TradePostMenu) {
                    TradePostMenu.sync(p, "", List.of());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        Trades.stopAll();
    }
}
