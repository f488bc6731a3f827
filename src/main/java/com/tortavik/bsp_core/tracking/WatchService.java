package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerSnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracker's freshness loop. While a player views MY tab, the server watches up
 * to {@value #MAX_WATCH} of their tags and pushes their readings; an unchanged
 * reading is never re-sent, so an idle machine goes silent.
 *
 * <p>No persisted subscription state: this map is deliberately in-memory and a
 * fresh tab re-watches.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class WatchService {

    /** Per-player cap on watched tags. */
    public static final int MAX_WATCH = 32;

    /** player → that tab's watched tag ids, order preserved, capped. */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    /**
     * Per-player watch state. ids keeps request order, so the MAX_WATCH cap keeps the earliest
     * accepted ids.
     */
    private static final class Watch {
        final Set<String> ids = new LinkedHashSet<>();
        /** id → the last reading SENT, for change detection. */
        final Map<String, CompoundTag> sent = new HashMap<>();
        /** cached operability verdict + when it was computed. */
        final Map<String, Boolean> operable = new HashMap<>();
        long operableTick = Long.MIN_VALUE;
    }

    private WatchService() {}

    /**
     * Rate state for watch requests, keyed by player id. forget clears it.
     */
    private static final java.util.Map<java.util.UUID, long[]> WATCH_COUNTS = new java.util.HashMap<>();
    /** Drops the player's watch rate counters. */
    static void forget(java.util.UUID player) { WATCH_COUNTS.remove(player); }

    /**
     * Replace the player's watch list. Only ids that are actually MY tags survive —
     * a client can never watch another player's machine, whatever it asks.
     * An empty list stops the watch.
     */
    public static void watch(ServerPlayer player, List<String> ids) {
        // A throttled request is dropped silently, and the previous watch list stays in force.
        if (!TrackerActions.allow(WATCH_COUNTS, player.m_20148_(), 20, 5000L)) return;
        if (ids.isEmpty()) {
            WATCHES.remove(player.m_20148_());
            // the player walking off must take their relay holds with them
            TrackerRelay.unwatch(player);
            return;
        }
        // peek() so merely opening Tracker doesn't re-anchor anything
        TrackerRecord rec = TrackerOwners.get(player.f_8924_).peek(player.f_8924_, player.m_20148_());
        // An existing Watch is reused so its sent map survives: a tag still watched after the
        // replace is not re-sent until its reading changes.
        Watch w = WATCHES.computeIfAbsent(player.m_20148_(), u -> new Watch());

        Set<String> accepted = new LinkedHashSet<>();
        // The cap counts accepted ids, not requested ones. Ids the player does not own don't use
        // up a slot, and duplicates fold into one. Example: 40 ids with 5 foreign gives the first
        // 32 owned ones.
        for (String id : ids) {
            if (accepted.size() >= MAX_WATCH) break;
            // Only MY tags survive: the id must match one I own.
            if (rec.tags.stream().anyMatch(t -> t.id().equals(id))) accepted.add(id);
        }
        // A tag dropped now and watched again later has no last reading, so its next reading is
        // sent in full.
        w.sent.keySet().retainAll(accepted); // a dropped tag stops its pushes
        w.operableTick = Long.MIN_VALUE;     // demand a fresh verdict now
        w.ids.clear();
        w.ids.addAll(accepted);
        // The relay gets only the filtered set, never the client's raw list.
        TrackerRelay.watch(player, rec, accepted);
    }

    /** My own watch list. Empty if none. */
    public static java.util.Set<String> watching(java.util.UUID player) {
        Watch w = WATCHES.get(player);
        // A copy, so callers cannot change the live watch list.
        return w == null ? java.util.Set.of() : java.util.Set.copyOf(w.ids);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase, and does nothing while no one watches.
        if (event.phase != TickEvent.Phase.END || WATCHES.isEmpty()) return;
        MinecraftServer server = event.getServer();

        // read each distinct machine once per tick, however many panes watch it
        Map<String, CompoundTag> readThisTick = new HashMap<>();
        // Offline players are collected here and removed after the loop, because removing from
        // WATCHES inside forEach would break the iteration.
        List<UUID> gone = new ArrayList<>();
        WATCHES.forEach((uuid, w) -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null) { gone.add(uuid); return; }
            tick(player, w, readThisTick);
        });
        gone.forEach(WATCHES::remove);
    }

    /**
     * Pushes this player's changed readings. Operability is refreshed at most every 20 ticks,
     * while readings are taken every tick.
     */
    static void tick(ServerPlayer player, Watch w, Map<String, CompoundTag> readThisTick) {
        MinecraftServer server = player.f_8924_;
        // Pure peek — the open tab must not re-anchor/re-place the tracker.
        TrackerRecord rec = TrackerOwners.get(server).peek(server, player.m_20148_());
        String here = TrackerRules.serverId();
        long now = server.m_129921_();

        // operate is recomputed every 20 ticks, never per tick: right server +
        // same dim + chunk loaded + transmitter powered
        if (now >= w.operableTick + 20L) {
            w.operableTick = now;
            boolean relayUp = rec.remoteIn(TrackerOwners.season(server));
            w.operable.clear();
            for (TrackedTag t : rec.tags) {
                if (!w.ids.contains(t.id())) continue;
                // relayUp is checked first, so no other check runs while the relay is down.
                boolean local = relayUp
                        && t.server().equals(here)
                        && player.m_9236_().m_46472_().m_135782_().equals(t.dim())
                        && player.m_284548_().m_46749_(t.pos())
                        && poweredFor(player, t);
                w.operable.put(t.id(), local);
            }
        }

        // Ids whose tag no longer exists in the record are skipped but stay watched.
        for (String id : w.ids) {
            TrackedTag t = rec.tags.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            if (t == null) continue;
            // A watched tag on another server gets no snapshot.
            if (!t.server().equals(here)) continue;
            CompoundTag reading = readHere(server, t, player, readThisTick);
            // The reading may be the cached tag shared with other players this tick. op goes onto
            // a top-level copy so only this player sees it. op is only added to a successful (st
            // 0) reading.
            if (Boolean.TRUE.equals(w.operable.get(id)) && reading.m_128445_("st") == 0) {
                reading = shallow(reading);
                reading.m_128379_("op", true);
            }
            CompoundTag lastSent = w.sent.get(id);
            // A null lastSent never equals a reading, so the first reading is always sent. ms is
            // added after storing, so the dedup compares readings without the timestamp.
            if (reading.equals(lastSent)) continue; // dedup
            w.sent.put(id, reading);
            // Stamp the changed reading with the wall-clock send time.
            CompoundTag payload = shallow(reading);
            payload.m_128356_("ms", System.currentTimeMillis());
            // the tile's NBT is re-sent only when IT moved; otherwise the client
            // is told to keep the last one
            if (lastSent != null && payload.m_128441_("real")
                    && lastSent.m_128441_("real")
                    && payload.m_128469_("real").m_128423_("nbt")
                            == lastSent.m_128469_("real").m_128423_("nbt")) {
                // Copied so the real compound held in lastSent and in the shared reading stays
                // intact when nbt is removed.
                CompoundTag real = shallow(payload.m_128469_("real"));
                real.m_128473_("nbt");
                real.m_128379_("keepNbt", true); // client keeps the last tile too
                payload.m_128365_("real", real);
            }
            BSPNetwork.sendChecked(player, new TrackerSnapshotPacket(id, payload),
                    TrackerSnapshotPacket::encode, "a machine reading");
        }
    }

    /** Top-level copy — putting `real` must not touch the tile compound it came from. */
    static CompoundTag shallow(CompoundTag src) {
        CompoundTag out = new CompoundTag();
        for (String k : src.m_128431_()) out.m_128365_(k, src.m_128423_(k));
        return out;
    }

    // ---------- live read (shared with the action path) ----------------------

    /**
     * Read a tag's machine live, enforcing dimension, chunk, identity and access,
     * and answering with an explicit status rather than stale data. An accepted
     * read is cached per machine in {@code readThisTick}; the checks still run
     * per tag.
     */
    public static CompoundTag readHere(MinecraftServer server, TrackedTag t, @Nullable ServerPlayer viewer,
                                       Map<String, CompoundTag> readThisTick) {
        // No lock owner. With a null viewer, access is then always refused (status 3).
        return readHere(server, t, viewer, null, readThisTick);
    }

    /** Access is checked for {@code viewer} if set, otherwise for {@code lockOwner}. */
    public static CompoundTag readHere(MinecraftServer server, TrackedTag t, @Nullable ServerPlayer viewer,
                                       @Nullable java.util.UUID lockOwner, Map<String, CompoundTag> readThisTick) {
        // Status codes: 0 read, 1 not loaded, 2 removed or changed, 3 access refused. A status tag
        // carries nothing else.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, t.dim()));
        if (level == null) return status((byte) 2); // removed
        if (!level.m_46749_(t.pos())) return status((byte) 1); // stored but not streamed in
        // The tagged machine must still be the one there; a removed or changed
        // machine answers alike and gets queued for a gone check
        if (!TrackerRules.stillThere(level, t)) {
            TrackerRules.queueGoneCheck(level, t.pos());
            return status((byte) 2);
        }
        // The viewer is checked first. With neither a viewer nor a lock owner, access is refused.
        boolean ok = viewer != null
                ? TrackerAccess.mayUse(level, t.pos(), viewer)
                : lockOwner != null && TrackerAccess.mekanismAllows(lockOwner, level.m_7702_(t.pos()));
        // Access is checked per tag before the cache is used, so a reading cached for one player
        // never reaches a player without access.
        if (!ok) return status((byte) 3);
        // one full-NBT serialisation per machine per tick
        String key = t.dim() + "|" + t.pos().m_121878_();
        CompoundTag reading = readThisTick.get(key);
        if (reading == null) {
            BlockEntity tile = level.m_7702_(t.pos());
            reading = MachineSnapshot.read(level, tile);
            // The cached tag is shared by every caller this tick. Callers must copy it before
            // changing it, as tick does with shallow.
            reading.m_128344_("st", (byte) 0);
            readThisTick.put(key, reading);
        }
        return reading;
    }

    /** Is the transmitter that drives this tag lit right now? */
    private static boolean poweredFor(ServerPlayer player, TrackedTag t) {
        // No transmitter counts as unpowered.
        RemoteTransmitterBlockEntity tx = RemoteOperate.transmitterFor(
                player, player.m_284548_(), t.pos());
        return tx != null && tx.powered();
    }

    static CompoundTag status(byte st) {
        CompoundTag c = new CompoundTag();
        c.m_128344_("st", st);
        return c;
    }

    // ---------- lifecycle -----------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed from WATCHES before the relay holds are released.
        WATCHES.remove(event.getEntity().m_20148_());
        // relay holds without a watch would have no owner anywhere
        if (event.getEntity() instanceof ServerPlayer sp) {
            TrackerRelay.unwatch(sp);
        }
    }

    /** Dimension as a ResourceKey, keyed off a TrackedTag. */
    static ResourceKey<Level> world(TrackedTag t) {
        // Built the same way as the level key in readHere.
        return ResourceKey.m_135785_(Registries.f_256858_, t.dim());
    }
}
