/*
 * Lists JourneyMap waypoints for one dimension and creates, edits and deletes them, using
 * JourneyMap API members resolved reflectively on first use. Reads go through the API and fall
 * back to parsing the waypoint file when the API is missing or has failed. Results are memoized
 * for one second per dimension. Any failed API call marks the API broken, which blocks writes for
 * RETRY_MS. Each write first checks writable(), then calls refresh() so the next list() reloads.
 */
package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.BSPCore;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/**
 * <h2>JourneyMap waypoints, via its API</h2>
 *
 * <p>The waypoints are read and written through {@code journeymap.api.v2},
 * resolved reflectively. When that API cannot be reached the waypoints are
 * read from JourneyMap's waypoint file and are <b>shown but not writable</b>.</p>
 */
public final class JmWaypoints {

    private JmWaypoints() {}

    /**
     * Used both as the mod id checked in setUp and as the mod id passed to createWaypoint and
     * addWaypoint when creating.
     */
    private static final String JM = "journeymap";
    /** After a fault writing is shut off for this long, then re-tried. */
    private static final long RETRY_MS = 30_000;

    /** Null = untried, true = API resolved, false = give up for good. */
    private static Boolean ready;
    /**
     * The INSTANCE field of the API implementation class, and the receiver for getAll, add and
     * remove.
     */
    private static Object api;
    private static Object store;        // WaypointStore, or null → API-path write only
    /**
     * The third argument to storeSave; only used when the store path resolved.
     */
    private static Object selfScope;
    private static Method getAll, add, remove, create, storeSave, suppress;
    private static Method wGuid, wName, wX, wY, wZ, wColor, wIconColor, wEnabled,
            wGroup, wDims, wSetName, wSetPos, wSetColor, wSetIconColor,
            wSetEnabled, wModId;

    /** One waypoint as the map and the manager want it. {@code handle} is the
     *  live API object when there is one; the file path has none and is read-only. */
    public record Wp(String guid, String name, int x, int y, int z, int rawX, int rawZ,
                     int color, boolean enabled, boolean death, Set<String> dims,
                     Object handle) {}

    /**
     * The last list returned by list(); together with cacheDim and cacheMs it forms a one-second
     * memo keyed by the dimension string.
     */
    private static List<Wp> cache = List.of();
    private static String cacheDim = "";
    private static long cacheMs;
    /**
     * Time of the last failure; writable() compares it against RETRY_MS.
     */
    private static long brokenAtMs;
    /** Remembered for the file-backed path so an unchanged file is not re-read. */
    private static long fileMtime = -1;
    /**
     * Set by broken() and cleared only by writable() after RETRY_MS or by clear(). list() checks
     * it without clearing it, so reads stay on the file path until one of those runs.
     */
    private static boolean apiBroken;
    /**
     * The parsed file root, kept together with fileMtime so an unchanged file is not re-read.
     */
    private static CompoundTag fileRoot;

    /**
     * Runs its body at most once per run, because the cached ready flag short-circuits every later
     * call. The store and the suppress guard are optional extras resolved after the required
     * members.
     */
    private static boolean setUp() {
        if (ready != null) return ready;
        // Set to false before trying, so an absent mod or any failure below is remembered and
        // never retried.
        ready = false;
        if (!ModList.get().isLoaded(JM)) return false;
        try {
            Class<?> impl = Class.forName("journeymap.api.client.impl.ClientAPI");
            api = impl.getField("INSTANCE").get(null);
            Class<?> iface = Class.forName("journeymap.api.v2.client.IClientAPI");
            Class<?> wp = Class.forName("journeymap.api.v2.common.waypoint.Waypoint");
            getAll = iface.getMethod("getAllWaypoints", ResourceKey.class);
            add = iface.getMethod("addWaypoint", String.class, wp);
            remove = iface.getMethod("removeWaypoint", String.class, wp);
            Class<?> factory = Class.forName("journeymap.api.v2.common.waypoint.WaypointFactory");
            create = factory.getMethod("createWaypoint", String.class, BlockPos.class,
                    String.class, String.class, boolean.class);
            wGuid = wp.getMethod("getGuid");
            wName = wp.getMethod("getName");
            wX = wp.getMethod("getX");
            wY = wp.getMethod("getY");
            wZ = wp.getMethod("getZ");
            wColor = wp.getMethod("getColor");
            wIconColor = wp.getMethod("getIconColor");
            wEnabled = wp.getMethod("isEnabled");
            wGroup = wp.getMethod("getGroupId");
            wModId = wp.getMethod("getModId");
            wDims = wp.getMethod("getDimensions");
            wSetName = wp.getMethod("setName", String.class);
            wSetPos = wp.getMethod("setPos", int.class, int.class, int.class);
            wSetColor = wp.getMethod("setColor", int.class);
            wSetIconColor = wp.getMethod("setIconColor", Integer.class);
            wSetEnabled = wp.getMethod("setEnabled", boolean.class);
            // Reached only when every required member resolved; failures in the optional lookups
            // below do not change it.
            ready = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            BSPCore.LOGGER.warn("Holo Grid: JourneyMap's waypoint API cannot be reached ({}); its waypoints are shown read-only", e.toString());
            return false;
        }
        // The in-memory store is the preferred edit path; without it edits are
        // re-put through the API instead.
        try {
            Class<?> ws = Class.forName("journeymap.common.waypoint.WaypointStore");
            Class<?> scope = Class.forName("journeymap.common.waypoint.WaypointScope");
            store = ws.getMethod("getInstance").invoke(null);
            selfScope = scope.getMethod("self").invoke(null);
            storeSave = ws.getMethod("save",
                    Class.forName("journeymap.client.waypoint.ClientWaypointImpl"),
                    boolean.class, scope);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // A null storeSave selects the remove-and-re-add path in update(). Store and selfScope
            // may still hold values from a partial lookup, but they are then unused.
            storeSave = null;
        }
        try {
            suppress = Class.forName("journeymap.api.common.ClientApiGuard")
                    .getMethod("shouldSuppress");
        } catch (ReflectiveOperationException | LinkageError e) {
            // Without the guard, writable() treats saving as never suppressed.
            suppress = null;
        }
        return true;
    }

    /** Whether a change would be persisted and survive. */
    public static boolean writable() {
        if (!setUp()) return false;
        // For example, after a failure at t=0 the API is still read-only at t=30000, because the
        // difference must exceed RETRY_MS, and is cleared at t=30001.
        if (apiBroken && System.currentTimeMillis() - brokenAtMs > RETRY_MS) apiBroken = false;
        if (apiBroken) return false;
        try {
            // Boolean.TRUE.equals treats a null or non-Boolean result as not suppressing.
            return suppress == null || !Boolean.TRUE.equals(suppress.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return true;   // a guard that will not answer does not forbid a save
        }
    }

    private static void broken(String what, Throwable e) {
        apiBroken = true;
        brokenAtMs = System.currentTimeMillis();
        BSPCore.LOGGER.warn("Holo Grid: JourneyMap's waypoint API failed {} ({}); waypoints are read-only for 30 s", what, e.toString());
    }

    public static List<Wp> list(ResourceKey<Level> dim) {
        long now = System.currentTimeMillis();
        String key = dim.m_135782_().toString();
        // A second call for the same key within 999 ms returns the same list object. A different
        // dimension always reloads.
        if (key.equals(cacheDim) && now - cacheMs < 1000) return cache;
        cacheDim = key;
        cacheMs = now;
        // setUp() runs first, so the API's availability is known before the path is chosen.
        boolean apiUp = setUp() && !apiBroken;
        cache = apiUp ? fromApi(dim) : fromFile(dim);
        return cache;
    }

    /**
     * Zeroing the timestamp makes now - cacheMs at least 1000 on the next list() call, so it
     * reloads.
     */
    public static void refresh() { cacheMs = 0; }

    /**
     * Looks the accessor up by name on the runtime class, since it is not among the resolved
     * members.
     */
    private static int raw(Object w, String method, int fallback) {
        try {
            return (Integer) w.getClass().getMethod(method).invoke(w);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return fallback;   // no such accessor: use the given coordinate
        }
    }

    private static List<Wp> fromApi(ResourceKey<Level> dim) {
        List<Wp> out = new ArrayList<>();
        try {
            // Iterates over a copy of the returned collection, so later changes to that collection
            // do not affect this loop.
            for (Object w : new ArrayList<>((Collection<?>) getAll.invoke(api, dim))) {
                String group = String.valueOf(wGroup.invoke(w));
                Set<String> dims = new LinkedHashSet<>();
                Object d = wDims.invoke(w);
                // A dimensions value that is not a collection leaves the set empty.
                if (d instanceof Collection<?> c) c.forEach(e -> dims.add(String.valueOf(e)));
                int x = (Integer) wX.invoke(w), z = (Integer) wZ.invoke(w);
                Object icon = wIconColor.invoke(w);
                // The icon colour wins unless it is null, not an Integer, or -1. For example, icon
                // -1 with colour 0xFF00FF00 gives 0x00FF00 after the mask below.
                int color = icon instanceof Integer i && i != -1 ? i : (Integer) wColor.invoke(w);
                // The live object is kept as the handle that update() and delete() act on. The
                // death flag comes from the group id containing "death".
                out.add(new Wp(String.valueOf(wGuid.invoke(w)), String.valueOf(wName.invoke(w)),
                        x, (Integer) wY.invoke(w), z, raw(w, "getRawX", x), raw(w, "getRawZ", z),
                        color & 0xFFFFFF, (Boolean) wEnabled.invoke(w),
                        group.contains("death"), dims, w));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failure on any waypoint discards the partial list, marks the API broken and serves
            // the file instead.
            broken("reading", e);
            return fromFile(dim);
        }
        return out;
    }

    /** The read-only path for when the API is unavailable but the file is
     *  still there. Best-effort; never the write path. */
    private static List<Wp> fromFile(ResourceKey<Level> dim) {
        List<Wp> out = new ArrayList<>();
        File dir = JmTiles.worldDir();
        // The file is waypoints/WaypointData.dat under the world directory. A null directory or a
        // missing file gives an empty list.
        File file = dir == null ? null : new File(new File(dir, "waypoints"), "WaypointData.dat");
        if (file == null || !file.isFile()) return out;
        try {
            // The file is re-parsed only when its modification time changes or no root is held.
            if (file.lastModified() != fileMtime || fileRoot == null) {
                fileMtime = file.lastModified();
                fileRoot = NbtIo.m_128953_(file);
            }
            if (fileRoot == null) return out;
            CompoundTag all = fileRoot.m_128469_("waypoints");
            String want = dim.m_135782_().toString();
            for (String guid : all.m_128431_()) {
                CompoundTag w = all.m_128469_(guid);
                Set<String> dims = new LinkedHashSet<>();
                ListTag list = w.m_128437_("dimensions", 8);
                for (int i = 0; i < list.size(); i++) dims.add(list.m_128778_(i));
                // A waypoint is kept only when its dimensions list contains the requested key.
                if (!dims.contains(want)) continue;
                CompoundTag pos = w.m_128469_("pos");
                int rx = pos.m_128451_("x"), rz = pos.m_128451_("z");
                // The first listed dimension, in file order, is taken as the waypoint's own.
                String own = dims.isEmpty() ? want : dims.iterator().next();
                // Nether coordinates are the overworld's / 8, overworld's the nether's × 8.
                int x = rx, z = rz;
                if (own.equals("minecraft:overworld") && want.equals("minecraft:the_nether")) {
                    // Arithmetic shift divides by 8 rounding down: rx=100 gives 12, and rx=-100
                    // gives -13. Y is never scaled.
                    x = rx >> 3; z = rz >> 3;
                } else if (own.equals("minecraft:the_nether") && want.equals("minecraft:overworld")) {
                    // 12 << 3 gives 96, so a round trip through the nether can lose up to 7
                    // blocks.
                    x = rx << 3; z = rz << 3;
                }
                CompoundTag c = w.m_128469_("color");
                // An int tag (type 3) is used directly. Otherwise the value is packed from r, g
                // and b: 255, 128, 0 gives 0xFF8000.
                int color = w.m_128425_("color", 3) ? w.m_128451_("color")
                        : (c.m_128451_("r") << 16 | c.m_128451_("g") << 8 | c.m_128451_("b"));
                CompoundTag settings = w.m_128469_("settings");
                // Enabled when there is no "enable" key; otherwise the key's value decides.
                boolean enabled = !settings.m_128441_("enable") || settings.m_128471_("enable");
                // A null handle makes update() and delete() return false for file-backed entries.
                out.add(new Wp(guid, w.m_128461_("name"), x, pos.m_128451_("y"), z, rx, rz,
                        color & 0xFFFFFF, enabled, w.m_128461_("groupId").contains("death"), dims, null));
            }
        } catch (Exception e) {
            // Returns whatever entries were collected before the error.
            BSPCore.LOGGER.debug("Holo Grid: JourneyMap's waypoint file could not be read", e);
            return out;
        }
        return out;
    }

    /** Creates; reports whether JourneyMap saved it. */
    public static boolean create(String name, BlockPos pos, ResourceKey<Level> dim,
                                 int color, boolean enabled) {
        if (!writable()) return false;
        try {
            // The last argument is always true, whatever enabled is; enabled is applied afterwards
            // by setEnabled.
            Object w = create.invoke(null, JM, pos, name, dim.m_135782_().toString(), true);
            wSetColor.invoke(w, color & 0xFFFFFF);
            // The icon colour is set to the same value because fromApi prefers the icon colour
            // when reading back.
            wSetIconColor.invoke(w, color & 0xFFFFFF);
            wSetEnabled.invoke(w, enabled);
            add.invoke(api, JM, w);
            refresh();
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken("saving a waypoint", e);
            return false;
        }
    }

    /** Apply an edit. Through the store when it is available (set in memory,
     *  marked dirty, saved), else removed and re-added through the API.
     *  Reports whether it took. */
    public static boolean update(Wp wp, String name, int x, int y, int z, int color, boolean enabled) {
        // File-backed entries have no handle and are refused here.
        if (!writable() || wp.handle() == null) return false;
        Object w = wp.handle();
        try {
            // The store path mutates the live object in place, flags it with a setDirty found on
            // its runtime class, then saves it with false and selfScope.
            if (storeSave != null) {
                wSetName.invoke(w, name);
                wSetPos.invoke(w, x, y, z);
                wSetColor.invoke(w, color & 0xFFFFFF);
                wSetIconColor.invoke(w, color & 0xFFFFFF);
                wSetEnabled.invoke(w, enabled);
                w.getClass().getMethod("setDirty", boolean.class).invoke(w, true);
                storeSave.invoke(store, w, false, selfScope);
            } else {
                // The fallback removes the waypoint under its own mod id and re-adds it under that
                // same id.
                String mod = String.valueOf(wModId.invoke(w));
                remove.invoke(api, mod, w);
                try {
                    wSetName.invoke(w, name);
                    wSetPos.invoke(w, x, y, z);
                    wSetColor.invoke(w, color & 0xFFFFFF);
                    wSetIconColor.invoke(w, color & 0xFFFFFF);
                    wSetEnabled.invoke(w, enabled);
                    add.invoke(api, mod, w);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // The waypoint was already removed, so it is put back before the fault is reported.
                    add.invoke(api, mod, w);
                    // The rethrow reaches the outer catch and marks the API broken. If the re-add
                    // in this catch also throws, that exception propagates instead.
                    throw e;
                }
            }
            refresh();
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken("changing a waypoint", e);
            // The cache is refreshed on failure too, so the next list() reloads, which with
            // apiBroken set reads the file.
            refresh();
            return false;
        }
    }

    public static boolean delete(Wp wp) {
        if (!writable() || wp.handle() == null) return false;
        try {
            // Removes the waypoint under the mod id read from its handle, not under JM.
            remove.invoke(api, String.valueOf(wModId.invoke(wp.handle())), wp.handle());
            refresh();
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken("deleting a waypoint", e);
            return false;
        }
    }

    /**
     * Resets the caches and the failure flag but not ready or the resolved members, so setUp's
     * outcome persists.
     */
    public static void clear() {
        cache = List.of();
        cacheDim = "";
        cacheMs = 0;
        apiBroken = false;
        // Dropping the parsed root forces the next fromFile to re-read even if the modification
        // time is unchanged.
        fileRoot = null;
        fileMtime = -1;
    }
}
