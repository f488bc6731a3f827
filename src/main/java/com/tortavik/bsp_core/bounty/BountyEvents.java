package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.storage.NetworkStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side hooks for bounties: on a slow tick they retry pending kills and
 * expire due bounties, keep the summary fresh and refresh the network list; on
 * login a staff target's bounties are ended and the summary is sent.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BountyEvents {
    private BountyEvents() {
    }

    /** Sweep and retry on a slow cadence, not every tick. */
    private static int sweepTicks = 600;
    /** Refresh the network bounties less often than we sweep. */
    private static int refreshTicks = 1200;
    /** Update the at-a-glance summary about once a second. */
    private static int summaryTicks = 20;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event at both START and END of each tick; acting on END only keeps
        // every countdown at one step per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks a second, 600 ticks is about 30 seconds, 1200 about a minute and 20 about
        // one second.
        if (--sweepTicks <= 0) {
            sweepTicks = 600;
            // Pending kills are retried before expiry runs in the same pass.
            Bounties.retryKills(event.getServer());
            Bounties.expireDue(event.getServer());
        }
        if (--summaryTicks <= 0) {
            summaryTicks = 20;
            BountySummary.tick(event.getServer());
        }
        if (--refreshTicks <= 0) {
            refreshTicks = 1200;
            NetworkBounties net = NetworkStorage.bounties();
            // With no network store the refresh is skipped; the counter was already reset, so the
            // next try comes 1200 ticks later.
            if (net != null) {
                net.refresh(event.getServer());
                net.sweep();
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Bounties.endIfStaff(p.f_8924_, p.m_20148_(), p.m_36316_().getName());
            // New arrivals get the summary right away instead of waiting for the next tick.
            BountySummary.sendTo(p);
        }
    }

    /** A player left: forget which board they had open. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BountyScreens.forget(event.getEntity().m_20148_());
    }

    /** The server stopped: drop the cached summary. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        BountySummary.forget();
    }
}
