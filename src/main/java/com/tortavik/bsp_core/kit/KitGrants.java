package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class KitGrants {
    static final String SYNC_MOD = "bsp_inventorysync";
    static final String RESTORE_EVENT = "com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent";

    private KitGrants() {}

    /**
     * Delivery countdowns per player, advanced once per server tick.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** Kits first-join-granted during the current session, so they deliver with FIRST_JOIN. */
    private static final Map<UUID, Set<String>> GRANTED_NOW = new HashMap<>();
    /** Players whose BSP-InventorySync restore has not landed yet, so delivery waits for the real inventory. */
    private static final Set<UUID> AWAITING_RESTORE = new HashSet<>();
    private static boolean hooked;

    /**
     * ticks is an array so the countdown can be decremented while the record stays fixed.
     */
    private record Pending(ServerPlayer player, int[] ticks) {}

    public static boolean waitsForRestore() {
        // All must hold: the config flag (default true), the sync mod being loaded and its restore event hooked.
        return BSPConfig.getOr(BSPConfig.KIT_DELIVER_ON_RESTORE, true) && ModList.get().isLoaded(SYNC_MOD) && hooked;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Marked before login so a respawn ahead of the restore does not deliver.
            if (waitsForRestore()) {
                AWAITING_RESTORE.add(player.m_20148_());
            }
            login(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All three are cleared so a rejoining player starts with no leftover state.
        PENDING.remove(event.getEntity().m_20148_());
        GRANTED_NOW.remove(event.getEntity().m_20148_());
        AWAITING_RESTORE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End never triggers delivery.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // While a restore is awaited, the restore event triggers delivery instead.
        if (AWAITING_RESTORE.contains(player.m_20148_())) {
            return;
        }
        // Cleared so the tick queue does not deliver a second time after this.
        PENDING.remove(player.m_20148_());
        if (!Kits.owed(player.f_8924_, player.m_20148_()).isEmpty()) {
            deliver(player);
        }
    }

    /** Toggles delivery deferral for a player whose restore has not landed. */
    public static void awaitRestore(UUID player, boolean waiting) {
        if (waiting) {
            AWAITING_RESTORE.add(player);
        } else {
            AWAITING_RESTORE.remove(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick decrements once.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        // Due entries are collected and delivered after the loop, so deliver can touch PENDING
        // without breaking the iterator.
        List<Pending> due = new ArrayList<>();
        for (var it = PENDING.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            // Entries failing this check are dropped without delivery.
            if (p.player.m_9232_()) {
                it.remove();
                continue;
            }
            // With a delay of 40, delivery happens on the 40th tick after scheduling.
            if (--p.ticks[0] <= 0) {
                due.add(p);
                it.remove();
            }
        }
        for (Pending p : due) {
            deliver(p.player);
        }
    }

    /** Player-join hook: grants first-join kits and schedules delivery, reloading the redeem cache first when the network store is on. */
    public static void login(ServerPlayer player) {
        // Nothing is granted or scheduled on this join while network storage is down.
        if (!Kits.enabled() || NetworkStorage.down()) {
            return;
        }
        // Reload the redeem cache before granting.
        if (NetworkStorage.enabled()) {
            NetworkStorage.kitRedeemsReload(player.m_20148_(), () -> {
                // The reload completes later; the player may have left by then.
                if (!player.m_9232_()) {
                    grantAndSchedule(player);
                }
            });
            return;
        }
        grantAndSchedule(player);
    }

    private static void grantAndSchedule(ServerPlayer player) {
        int granted = grantFirstJoin(player);
        // Schedules when anything was granted now or is already owed.
        if (granted > 0 || !Kits.owed(player.f_8924_, player.m_20148_()).isEmpty()) {
            schedule(player);
        }
    }

    /** Grants due first-join kits that have no ledger row yet. Returns how many were granted. */
    public static int grantFirstJoin(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        KitLedger ledger = KitLedger.get(server);
        String here = Kits.serverId();
        int n = 0;
        // Iterates a copy so give can change the kit list mid-loop.
        for (Kit kit : new ArrayList<>(Kits.all(server))) {
            if (!kit.enabled || kit.grant == Kit.Grant.NONE) {
                continue;
            }
            // NETWORK grants share the "" scope across servers; SERVERS grants use this server's
            // id.
            String scope = kit.grant == Kit.Grant.NETWORK ? "" : here;
            if (kit.grant == Kit.Grant.SERVERS && !kit.grantsOn(here)) {
                continue;
            }
            KitLedger.Redeem row = ledger.redeem(player.m_20148_(), kit.id, scope);
            // Any count, owed amount or timestamp counts as already granted.
            if (row != null && (row.count > 0 || row.owed > 0 || row.lastMs > 0)) {
                continue; // already claimed or granted
            }
            // Mark the grant in the ledger before giving the kit.
            KitLedger.Redeem mark = ledger.redeemOrNew(player.m_20148_(), kit.id, scope);
            // The row exists before give runs, so a second pass this session sees it and skips.
            mark.lastMs = Kits.now();
            if (kit.grant == Kit.Grant.SERVERS) {
                // Only SERVERS grants bump the count; NETWORK grants are marked by timestamp
                // alone.
                mark.count++;
            }
            ledger.changed();
            // Recorded so deliver tags this kit FIRST_JOIN.
            GRANTED_NOW.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(kit.id);
            NetworkStorage.kitRedeemClaim(player.m_20148_(), mark, won -> {
                if (!won) {
                    // Another server claimed the grant first.
                    KitLedger.Redeem net = ledger.redeem(player.m_20148_(), kit.id, "");
                    // Takes back one owed copy on the network row, never going below zero.
                    if (net != null && net.owed > 0) {
                        net.owed--;
                        ledger.changed();
                    }
                    Set<String> now = GRANTED_NOW.get(player.m_20148_());
                    if (now != null) {
                        now.remove(kit.id);
                    }
                    // Reload so this server's cache matches the network.
                    NetworkStorage.kitRedeemsReload(player.m_20148_(), null);
                }
            });
            // The give runs without waiting for the claim result; a lost claim is undone in the
            // callback above.
            Kits.give(server, player.m_20148_(), kit.id, KitEvent.How.FIRST_JOIN, false);
            n++;
        }
        return n;
    }

    /** Grants first-joins and schedules delivery after reloading the redeem cache. */
    public static void connected(ServerPlayer player) {
        if (!Kits.enabled()) {
            return;
        }
        // Unlike login, this always reloads first and does not consult waitsForRestore; it queues
        // only when no restore is awaited.
        NetworkStorage.kitRedeemsReload(player.m_20148_(), () -> {
            if (player.m_9232_()) {
                return;
            }
            int granted = grantFirstJoin(player);
            if (granted > 0 || !Kits.owed(player.f_8924_, player.m_20148_()).isEmpty()) {
                if (!AWAITING_RESTORE.contains(player.m_20148_())) {
                    PENDING.put(player.m_20148_(), new Pending(player, new int[] {
                            Math.max(1, BSPConfig.getOr(BSPConfig.KIT_GRANT_DELAY_TICKS, 40))}));
                }
            }
        });
    }

    /** Queues delivery after the configured delay, unless delivery waits for the restore. */
    public static void schedule(ServerPlayer player) {
        if (AWAITING_RESTORE.contains(player.m_20148_())) {
            // Nothing is queued here; the restore listener delivers instead.
            return; // the restore event is the trigger instead
        }
        PENDING.put(player.m_20148_(), new Pending(player, new int[] {
                Math.max(1, BSPConfig.getOr(BSPConfig.KIT_GRANT_DELAY_TICKS, 40))}));
    }

    public static int deliver(ServerPlayer player) {
        // Nothing is delivered while network storage is down.
        if (player.m_21224_() || NetworkStorage.down()) {
            return 0;
        }
        // Removed so first-join tagging applies to one delivery only.
        Set<String> first = GRANTED_NOW.remove(player.m_20148_());
        // Kits granted this session deliver as first-join; the rest as rewards.
        return Kits.deliverOwed(player, id -> first != null && first.contains(id)
                ? KitEvent.How.FIRST_JOIN : KitEvent.How.REWARD);
    }

    public static boolean pending(UUID player) {
        return PENDING.containsKey(player);
    }

    /** Listens for the BSP-InventorySync restore event, looked up by name so this mod does not depend on it. */
    public static void hookRestore() {
        // hooked keeps a later server start from adding a second listener.
        if (hooked || !ModList.get().isLoaded(SYNC_MOD)) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<Event> type = (Class<Event>) Class.forName(RESTORE_EVENT);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, event -> {
                // The config flag is read when the event fires, not when the hook is added.
                if (event instanceof PlayerEvent pe
                        && pe.getEntity() instanceof ServerPlayer player
                        && BSPConfig.getOr(BSPConfig.KIT_DELIVER_ON_RESTORE, true)) {
                    // The restore has landed: deliver now.
                    AWAITING_RESTORE.remove(player.m_20148_());
                    // Cleared first so the tick queue does not deliver a second time.
                    PENDING.remove(player.m_20148_());
                    deliver(player);
                }
            });
            // Set only on success, so a failed lookup is tried again at the next server start.
            hooked = true;
            BSPCore.LOGGER.info("Kits are delivered on BSP-InventorySync's restore event");
        } catch (ClassNotFoundException | LinkageError e) {
            // Without the event, delivery falls back to the fixed delay.
            BSPCore.LOGGER.warn("BSP-InventorySync is loaded but its restore event was not found; kits are "
                    + "delivered {} ticks after login instead", BSPConfig.getOr(BSPConfig.KIT_GRANT_DELAY_TICKS, 40));
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        hookRestore();
    }
}
