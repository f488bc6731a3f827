package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerSnapshotPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Relays tracked machines between servers through network storage.
 * `tracker_watch` carries the watched-machine lists (viewing server →
 * machine servers, on change and on renewal); `tracker_snap` carries the
 * encoded readings back (machine server → the viewing server, on change).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TrackerRelay {

    /** How often a watch list is republished. */
    public static final long RENEW_MS = 10_000;

    /** A remote watch nobody renews within this is dropped. */
    public static final long EXPIRE_MS = 30_000;

    /** A tag not heard from within this shows as offline. */
    public static final long OFFLINE_MS = 15_000;

    private TrackerRelay() {}

    /**
     * Keyed by viewing player: what this server asked other servers to read for that player.
     */
    private static final Map<UUID, Asked> ASKED = new HashMap<>();
    /**
     * Keyed by viewing player: what another server asked this one to read; one viewer per player,
     * and the latest publish wins.
     */
    private static final Map<UUID, Remote> REMOTE = new HashMap<>();

    private static final class Asked {
        /**
         * Remote server id to the tags last published there; the keys are the servers a later
         * withdrawal must clear.
         */
        final Map<String, List<TrackedTag>> byServer = new HashMap<>();
        /**
         * Tag id to the last reading time, or to the watch start. Its keys are exactly the watched
         * remote ids, which is what onSnap filters on.
         */
        final Map<String, Long> heard = new HashMap<>();
        /** Last status pushed per id — the push fires on change only. */
        final Map<String, Byte> shown = new HashMap<>();
        /**
         * Last renewal time; 0 makes the next tick renew at once.
         */
        long sentMs;
    }

    private static final class Remote {
        /**
         * The viewing server that published this watch; only it may withdraw it.
         */
        String from = "";
        final List<TrackedTag> tags = new ArrayList<>();
        /** Last reading sent per id — the snap republishes on change only. */
        final Map<String, CompoundTag> sent = new HashMap<>();
        /**
         * Checked against EXPIRE_MS each tick; set on every publish from the viewer.
         */
        long renewedMs;
        /**
         * 0 forces a read on the next tick.
         */
        long readMs;
    }

    // ----------------------------------------------------- the viewing server

    /**
     * The tag list changed: group the watched tags by remote server (local
     * tags are not relayed) and publish to each server whose list differs;
     * servers no longer watched get a clearing publish.
     */
    static void watch(ServerPlayer player, TrackerRecord r, Set<String> ids) {
        var here = TrackerRules.serverId();
        Map<String, List<TrackedTag>> byServer = new HashMap<>();
        for (TrackedTag t : r.tags) {
            if (ids.contains(t.id()) && !t.server().equals(here)) {
                byServer.computeIfAbsent(t.server(), k -> new ArrayList<>()).add(t);
            }
        }
        // Removed first so the old grouping can be compared with the new one. A server missing
        // from the new grouping gets an empty publish, which the machine side reads as a
        // withdrawal.
        Asked old = ASKED.remove(player.m_20148_());
        if (old != null) {
            for (var server : old.byServer.keySet()) { // dropped servers get a clearing publish
                if (!byServer.containsKey(server)) {
                    send(server, player.m_20148_(), List.of());
                }
            }
        }
        if (byServer.isEmpty()) {
            return; // nothing remote to watch
        }
        Asked a = new Asked();
        a.byServer.putAll(byServer);
        // Kept across list changes so the renewal beat doesn't restart. A first watch starts at 0,
        // so the next tick renews it as well.
        a.sentMs = old == null ? 0 : old.sentMs;
        // health clocks and shown statuses carry over from the previous watch
        long now = System.currentTimeMillis();
        byServer.values().forEach(group -> group.forEach(tag -> {
            // A newly watched tag starts its clock now, so it gets OFFLINE_MS (15 s) before it
            // shows offline.
            a.heard.put(tag.id(), old != null && old.heard.containsKey(tag.id())
                    ? old.heard.get(tag.id()) : now);
            if (old != null && old.shown.containsKey(tag.id())) {
                a.shown.put(tag.id(), old.shown.get(tag.id()));
            }
        }));
        ASKED.put(player.m_20148_(), a);
        for (var e : byServer.entrySet()) {
            var was = old == null ? null : old.byServer.get(e.getKey());
            // Compared as id lists in order: a reorder republishes, but a tag changed under the
            // same id does not.
            if (was == null || !ids(was).equals(ids(e.getValue()))) {
                send(e.getKey(), player.m_20148_(), e.getValue());
            }
        }
        for (List<TrackedTag> list : byServer.values()) { // first sight of a remote tag gets an initial status
            for (TrackedTag t : list) {
                if (!a.shown.containsKey(t.id())) {
                    // show records status 5 in shown, so it is pushed once, not on every list
                    // change.
                    show(player, a, t.id(), (byte) 5);
                }
            }
        }
    }

    private static List<String> ids(List<TrackedTag> tags) {
        return tags.stream().map(TrackedTag::id).toList();
    }

    /** Withdraws all of the player's remote watches. */
    static void unwatch(ServerPlayer player) {
        Asked old = ASKED.remove(player.m_20148_());
        if (old != null) {
            old.byServer.keySet().forEach(server -> send(server, player.m_20148_(), List.of()));
        }
    }

    /** One publish toward one machine server: empty tags = clearing it. */
    private static boolean send(String server, UUID player, List<TrackedTag> tags) {
        // Fields are target|viewer|player, then one id;dim;x;y;z;block field per tag. With no tags
        // only three fields remain, which onWatch treats as a withdrawal.
        var b = new StringBuilder(server).append('|').append(TrackerRules.serverId())
                .append('|').append(player);
        for (TrackedTag t : tags) {
            b.append('|').append(t.id()).append(';').append(t.dim()).append(';')
                    .append(t.pos().m_123341_()).append(';').append(t.pos().m_123342_()).append(';')
                    .append(t.pos().m_123343_()).append(';').append(t.block());
        }
        return NetworkStorage.trackerPublish("tracker_watch", b.toString());
    }

    /** Status push on change only — first sight of an id is a change. */
    private static void show(ServerPlayer player, Asked a, String id, byte status) {
        var was = a.shown.get(id);
        // was is boxed; comparing it with the primitive unboxes, so this compares values, and null
        // means first sight.
        if (was != null && was == status) {
            return;
        }
        a.shown.put(id, status);
        var c = WatchService.status(status);
        c.m_128356_("ms", System.currentTimeMillis());
        BSPNetwork.sendTo(player, new TrackerSnapshotPacket(id, c));
    }

    /** {@code tracker_snap} notification: value is {@code server|player|id|reading}. */
    public static void onSnap(MinecraftServer server, String payload) {
        // Limit 4 keeps any '|' inside the reading in parts[3].
        String[] parts = payload.split("\\|", 4);
        if (parts.length < 4 || !parts[0].equals(TrackerRules.serverId())) {
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(parts[1]);
        } catch (IllegalArgumentException e) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(id);
        Asked a = ASKED.get(id);
        // Also drops snaps for tags that were unwatched after the machine server read them.
        if (player == null || a == null || !a.heard.containsKey(parts[2])) {
            return; // left already, or a stray key — ignore quietly
        }
        CompoundTag reading = NetworkStorage.lookData(parts[3]);
        if (reading == null) {
            return; // no data behind the reading
        }
        // Resets the offline clock. Storing the reading's status means a later offline push (4)
        // counts as a change.
        a.heard.put(parts[2], System.currentTimeMillis());
        a.shown.put(parts[2], reading.m_128445_("st"));
        reading.m_128356_("ms", System.currentTimeMillis()); // stamped with this server's clock
        BSPNetwork.sendChecked(player, new TrackerSnapshotPacket(parts[2], reading),
                TrackerSnapshotPacket::encode, "a machine reading from another server");
    }

    // ----------------------------------------------------- the machine server

    /** {@code tracker_watch} notification: value is {@code server|from|player|id;dim;x;y;z;block|...}. */
    public static void onWatch(MinecraftServer server, String payload) {
        String[] parts = payload.split("\\|");
        if (parts.length < 3 || !parts[0].equals(TrackerRules.serverId())) {
            return;
        }
        UUID player;
        try {
            player = UUID.fromString(parts[2]);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Exactly three fields is a clearing publish.
        if (parts.length == 3) {
            Remote gone = REMOTE.get(player);
            if (gone != null && gone.from.equals(parts[1])) { // only the same viewer withdraws
                REMOTE.remove(player);
            }
            return;
        }
        Remote r = REMOTE.computeIfAbsent(player, k -> new Remote());
        // A publish from another viewing server takes the watch over.
        r.from = parts[1];
        r.renewedMs = System.currentTimeMillis();
        // Every renewal, about every 10 s, therefore republishes every reading, changed or not.
        r.sent.clear(); // fresh renewals open with a fresh first read
        List<TrackedTag> tags = new ArrayList<>();
        // At most 32 tags per watch; malformed entries are skipped and don't count toward it.
        for (int i = 3; i < parts.length && tags.size() < 32; i++) {
            TrackedTag t = parse(parts[i]);
            if (t != null) {
                tags.add(t);
            }
        }
        r.sent.keySet().removeIf(k -> tags.stream().noneMatch(tag -> tag.id().equals(k)));
        r.tags.clear();
        r.tags.addAll(tags);
        r.readMs = 0; // read on the next tick
    }

    @Nullable
    private static TrackedTag parse(String s) {
        // id;dim;x;y;z;block
        String[] f = s.split(";");
        // Exactly six fields; anything else drops the entry, not the watch.
        if (f.length != 6) {
            return null;
        }
        var dim = ResourceLocation.m_135820_(f[1]);
        var block = ResourceLocation.m_135820_(f[5]);
        if (dim == null || block == null) {
            return null;
        }
        try {
            // The tag is rebuilt as local to this server, since it is read here.
            return new TrackedTag(f[0], TrackerRules.serverId(), dim,
                    new BlockPos(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4])), "", block, 0, 0);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --------------------------------------------------------------- the loops

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // END phase only, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = System.currentTimeMillis();
        var server = event.getServer();
        // viewing side: renewal beat + health
        ASKED.forEach((id, a) -> {
            // Offline players are skipped here and pruned below; removing inside forEach would
            // break the HashMap iteration.
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                return; // gone; removed below
            }
            // EXPIRE_MS is 3 × RENEW_MS, so a watch survives up to two lost renewals.
            if (now - a.sentMs >= RENEW_MS) {
                a.sentMs = now;
                a.byServer.forEach((srv, tags) -> send(srv, id, tags));
            }
            a.heard.forEach((tag, heard) -> {
                // Pushed every tick while stale; show suppresses repeats of 4.
                if (now - heard >= OFFLINE_MS) {
                    show(player, a, tag, (byte) 4);
                }
            });
        });
        ASKED.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
        // machine side: read locally at the configured rate, publish on change
        if (REMOTE.isEmpty()) {
            return;
        }
        // Seconds to ms; the default 1 gives a read every 1000 ms, and 0 reads every tick.
        long every = 1000L * BSPConfig.getOr(BSPConfig.TRACKING_NETWORK_SECONDS, 1);
        // Expired watches go before reading, so they are never read again.
        REMOTE.entrySet().removeIf(e -> now - e.getValue().renewedMs > EXPIRE_MS);
        Map<String, CompoundTag> readThisTick = new HashMap<>();
        REMOTE.forEach((player, r) -> {
            if (now - r.readMs < every) {
                return;
            }
            r.readMs = now;
            for (TrackedTag t : r.tags) {
                // read on behalf of the viewing player
                CompoundTag reading = WatchService.readHere(server, t, null, player, readThisTick);
                // The first read has no entry; equals(null) is false, so it always publishes.
                if (reading.equals(r.sent.get(t.id()))) {
                    continue; // change only
                }
                r.sent.put(t.id(), reading);
                NetworkStorage.trackerPublish("tracker_snap",
                        r.from + "|" + player + "|" + t.id() + "|" + NetworkStorage.lookData(reading));
            }
        });
    }

    /** Players currently watching machines on this server from elsewhere. */
    public static Set<UUID> remoteWatchers() {
        // An immutable snapshot; later changes to REMOTE don't show through it.
        return Set.copyOf(REMOTE.keySet());
    }

    /**
     * Drops both sides' state without clearing publishes.
     */
    public static void clearForTest() {
        ASKED.clear();
        REMOTE.clear();
    }
}
