package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.totem.Siege;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LoginSettle {
    /* BSP-InventorySync's restore event, referenced by NAME and subscribed
     *  to by reflection so BSP-Core never links the soft dependency. */
    static final String SYNC_MOD = "bsp_inventorysync";
    /**
     * If this name does not resolve, hookRestore logs a warning and logins settle at once.
     */
    static final String RESTORE_EVENT =
            "com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent";

    /** A player whose restore is outstanding + the ticks until the wait
     *  times out and the hand-over runs with what it has. */
    private static final class Waiting {
        ServerPlayer player;
        int ticks;
        final int limit;
        /**
         * ticks counts down from limit. limit is kept so that a respawn can restart the clock at
         * its full length.
         */
        Waiting(ServerPlayer player, int limit) { this.player = player; this.ticks = limit; this.limit = limit; }
    }

    /**
     * Both maps are keyed by player id and hold a player object; onLogout clears both entries.
     */
    private static final Map<UUID, Waiting> WAITING = new HashMap<>();
    /** Players whose settlement waits for their next respawn. */
    private static final Map<UUID, ServerPlayer> AFTER_RESPAWN = new HashMap<>();
    private static boolean hooked;

    private LoginSettle() {}

    /** Whether this login waits for the restore instead of settling at once
     *  — the event is wired, the config on, and the restorer present. */
    public static boolean waitsForRestore() {
        // All three must hold. If the hook failed, hooked is false and logins settle at once even
        // with the config on.
        return hooked && BSPConfig.getOr(BSPConfig.STORAGE_DELIVER_ON_RESTORE, true)
                && ModList.get().isLoaded(SYNC_MOD);
    }

    /** Whether a hand-over for this player is being held back. */
    public static boolean isWaiting(UUID player) {
        return WAITING.containsKey(player) || AFTER_RESPAWN.containsKey(player);
    }

    /** Whether the player can be handed things now: not held back and not dead. */
    public static boolean canReceive(ServerPlayer player) {
        return !isWaiting(player.m_20148_()) && !player.m_21224_();
    }

    /** Hold {@code player}'s hand-over for a restore, timing out after
     *  {@link BSPConfig#STORAGE_RESTORE_WAIT_SECONDS}. */
    public static void hold(ServerPlayer player) {
        // Seconds become ticks at 20 per second, so the default 30 gives 600 ticks. A setting of 0
        // or less still waits 1 second (20 ticks).
        hold(player, Math.max(1, BSPConfig.getOr(BSPConfig.STORAGE_RESTORE_WAIT_SECONDS, 30)) * 20);
    }

    public static void hold(ServerPlayer player, int ticks) {
        // Holding again replaces any running wait and restarts it. A wait is at least 1 tick, so
        // it times out on the next server tick at the earliest.
        WAITING.put(player.m_20148_(), new Waiting(player, Math.max(1, ticks)));
    }

    /** Hold the player's settlement until their next
     *  {@link PlayerEvent.PlayerRespawnEvent}. */
    static void afterRespawn(ServerPlayer player) {
        AFTER_RESPAWN.put(player.m_20148_(), player);
    }

    /** End the player's restore wait and run the full settlement
     *  ({@link AdminService#settle}) on the server's current object for
     *  that player. Returns whether a wait was open. */
    public static boolean release(ServerPlayer player) {
        Waiting w = WAITING.remove(player.m_20148_());
        if (w == null) return false;
        // The held object may be stale after a respawn. If the player has disconnected, the wait
        // is still removed but nothing is settled.
        ServerPlayer current = current(player.m_20194_(), player.m_20148_(), player);
        if (current != null) AdminService.settle(current);
        return true;
    }

    /** The player to deliver to NOW: the server's current object for the
     *  id, falling back to the held object only while it has not
     *  disconnected; otherwise null. */
    @javax.annotation.Nullable
    private static ServerPlayer current(@javax.annotation.Nullable MinecraftServer server,
                                        UUID id, ServerPlayer known) {
        ServerPlayer listed = server == null ? null : server.m_6846_().m_11259_(id);
        if (listed != null) return listed;
        // With no server, the held object is the only candidate.
        return known.m_9232_() ? null : known;
    }

    // ---- death timing ----

    @SubscribeEvent
    public static void onRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End is ignored here. Only other respawns move or run a held
        // hand-over.
        if (event.isEndConquered()
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        // The restore wait is checked first. A player in both maps keeps waiting for the restore,
        // and the respawn hold stays in place.
        Waiting w = WAITING.get(id);
        if (w != null) {
            /* Still waiting for the restore: point the wait at the new
             *  object and restart its clock. */
            w.player = player;
            w.ticks = w.limit;
            return;
        }
        // A respawn hold settles once and is cleared by this remove.
        if (AFTER_RESPAWN.remove(id) != null) {
            AdminService.settle(player);
            return;
        }
        /* Nothing held: hand over what is owed and run the first-join check. */
        AdminService.handOverOwed(player);
        FirstJoinHandler.check(player);
    }

    // ---- hygiene + waiting list ----

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both holds are dropped so that no disconnected player object stays referenced or gets
        // settled later.
        WAITING.remove(event.getEntity().m_20148_());
        AFTER_RESPAWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens only at the END phase and only while someone waits.
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        /* Each waiting player is resolved to the server's CURRENT object,
         *  so a timeout never hands over through a stale one. */
        java.util.List<ServerPlayer> overdue = new java.util.ArrayList<>();
        java.util.Iterator<Map.Entry<UUID, Waiting>> it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Waiting> e = it.next();
            Waiting w = e.getValue();
            ServerPlayer now = current(server, e.getKey(), w.player);
            if (now == null) { it.remove(); continue; }
            w.player = now;
            /* A dead player's clock stands still; the respawn restarts it. */
            if (now.m_21224_() || --w.ticks > 0) continue;
            overdue.add(now);
        }
        // Releases run after the loop because release removes from WAITING, and that would break
        // the iterator mid-walk.
        for (ServerPlayer player : overdue) {
            BSPCore.LOGGER.warn("No inventory restore for {} within storage.restoreWaitSeconds; handing over what is owed now",
                    player.m_36316_().getName());
            release(player);
        }
    }

    /** Bind BSP-InventorySync's restore event, resolved by name so the soft
     *  dependency stays optional. Does nothing once bound or when the mod
     *  is absent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void hookRestore() {
        // Calling this again once bound does nothing. hooked is set only after the listener is
        // added.
        if (hooked || !ModList.get().isLoaded(SYNC_MOD)) return;
        try {
            Class<net.minecraftforge.eventbus.api.Event> event =
                    (Class) Class.forName(RESTORE_EVENT);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, event, e -> {
                        // An event that is not a player event for a server player is ignored.
                        if (!(e instanceof PlayerEvent pe)
                                || !(pe.getEntity() instanceof ServerPlayer player)) return;
                        // release runs for every restore event, and showRunning runs even when no
                        // wait was open.
                        release(player);
                        /* The restore is done: show a running siege now. */
                        Siege.showRunning(player);
                    });
            hooked = true;
            BSPCore.LOGGER.info("Coins, the season check and owed items wait for BSP-InventorySync's restore event at login");
        } catch (ClassNotFoundException | LinkageError e) {
            BSPCore.LOGGER.warn("BSP-InventorySync is loaded but its restore event was not found; logins settle at once");
        }
    }

    /** Binds the restore event when the server starts. */
    @SubscribeEvent
    public static void onServerStarting(net.minecraftforge.event.server.ServerStartingEvent event) {
        hookRestore();
    }
}
