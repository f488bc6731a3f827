package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_core.BSPCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/**
 * JourneyMap's saved region pictures, loaded as textures for the HUD. Full-size and
 * down-scaled tiles are cached separately; files are read off-thread and uploaded on the
 * client thread.
 */
public final class JmTiles {

    /** JourneyMap's region size, in pixels. */
    public static final int REGION = 512;
    /** Side of a down-scaled tile, in pixels. */
    public static final int SMALL = 64;

    /** Most tiles kept in each cache. */
    private static final int MAX_FULL = 96;
    /**
     * Small tiles are 64x64, so far more of them are kept than full-size ones.
     */
    private static final int MAX_SMALL = 2048;
    /** Most file reads in flight at once. */
    private static final int MAX_LOADING = 8;

    /** Base wait between freshness checks of a tile's file. */
    private static final long QUIET_MS = 3000L;

    /**
     * Read and written on the client thread, except mtime, which the off-thread read sets.
     */
    public static final class Tile {
        final File file;
        final boolean small;
        DynamicTexture tex;
        ResourceLocation id;
        long mtime, checkedMs, usedMs;
        boolean loading, missing;
        Tile(File f, boolean small) { this.file = f; this.small = small; }
        /** The texture once the file has been loaded, or {@code null} before that. */
        public ResourceLocation id() { return id; }
    }

    /** Spreads freshness checks so tiles loaded together do not all poll at once. */
    private static final Random JITTER = new Random();

    /** Access-ordered caches, least recently used first. */
    private static final Map<String, Tile> FULL = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Access order makes get() count as a use, which trim relies on when it evicts from the front.
     */
    private static final Map<String, Tile> SMALLS = new LinkedHashMap<>(256, 0.75f, true);
    private static int loading;
    private static int made;
    /** Bumped whenever the caches are dropped; reads begun before that are discarded. */
    private static int generation;
    private static File world;
    private static long worldCheckedMs;
    private static boolean worldLooked;

    // JourneyMap's FileHandler methods, looked up once by reflection.
    private static Method worldDirMethod, dimPathMethod;
    /**
     * null means the lookup has not been tried yet. After the first try the answer holds for the
     * session.
     */
    private static Boolean reflect;

    private JmTiles() {}

    /**
     * JourneyMap's folder for the current world, or {@code null} when no world is loaded or
     * JourneyMap is not installed. The answer is re-checked every five seconds; if the folder
     * changes, every cached tile is dropped.
     */
    public static File worldDir() {
        long now = System.currentTimeMillis();
        // The cache is checked first, so a folder found earlier is still returned for up to 5 s
        // after the level goes away.
        if (worldLooked && now - worldCheckedMs < 5000L) return world;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !ModList.get().isLoaded("journeymap")) return null;
        worldCheckedMs = now;
        File before = world;
        world = look(mc);
        worldLooked = true;
        // Only a change away from a known folder drops the caches. Going from null to a folder
        // does not.
        if (before != null && !before.equals(world)) freeAll();
        return world;
    }

    /** The world folder, by JourneyMap's own answer first and by the newest folder second. */
    private static File look(Minecraft mc) {
        File world = null;
        if (reflect()) {
            try {
                Object f = worldDirMethod.invoke(null, mc);
                if (f instanceof File file && file.isDirectory()) return file;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BSPCore.LOGGER.debug("Holo Grid: JourneyMap's world folder could not be asked for", e);
            }
        }
        // Fallback: the most recently written world folder.
        File base = new File(new File(mc.f_91069_, "journeymap"), "data/" + (mc.m_91091_() ? "sp" : "mp"));
        File[] dirs = base.listFiles(File::isDirectory);
        long best = -1;
        if (dirs != null) for (File d : dirs)
                if (d.lastModified() > best) { best = d.lastModified(); world = d; }
        return world;
    }

    private static boolean reflect() {
        if (reflect == null) {
            try {
                Class<?> fh = Class.forName("journeymap.client.io.FileHandler");
                // Both methods must resolve, or neither is used.
                worldDirMethod = fh.getMethod("getJMWorldDir", Minecraft.class);
                dimPathMethod = fh.getMethod("getDimPath", File.class, ResourceKey.class);
                reflect = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                reflect = false;
            }
        }
        return reflect;
    }

    /** Per-dimension folder: JourneyMap's own answer, else a guess with {@code ~} as separator. */
    public static File dimDir(ResourceKey<Level> dim) {
        File w = worldDir();
        if (w == null) return null;
        if (reflect()) try {
            if (dimPathMethod.invoke(null, w, dim) instanceof Path p) return p.toFile();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* guess */ }
        ResourceLocation l = dim.m_135782_();
        // The minecraft namespace uses the path alone. Otherwise "a:b/c" becomes "a~b~c".
        return new File(w, "minecraft".equals(l.m_135827_()) ? l.m_135815_() : l.m_135827_() + "~" + l.m_135815_().replace('/', '~'));
    }

    /**
     * The tile for region ({@code rx}, {@code rz}) in {@code dimDir}, or {@code null} when
     * too many reads are already in flight. Calling this also marks it as used.
     */
    public static Tile tile(File dimDir, String type, int rx, int rz, boolean small) {
        Map<String, Tile> cache = small ? SMALLS : FULL;
        File file = new File(new File(dimDir, type), rx + "," + rz + ".png");
        String key = file.getPath();
        Tile t = cache.get(key);
        long now = System.currentTimeMillis();
        if (t == null) {
            // With 8 reads in flight, new tiles are refused and the caller gets null until a read
            // finishes.
            if (loading >= MAX_LOADING) return null;
            t = new Tile(file, small);
            cache.put(key, t);
            load(t);
            // Trimming skips tiles still loading, so the new tile survives.
            trim(cache, small ? MAX_SMALL : MAX_FULL);
        } else if (!t.loading && now >= t.checkedMs && loading < MAX_LOADING) {
            t.checkedMs = now + QUIET_MS + JITTER.nextInt(2000);
            long m = file.lastModified();
            // A missing file keeps mtime 0. A file that appears later has a non-zero time and is
            // read.
            if (m != t.mtime) load(t);   // the file changed since it was read
        }
        t.usedMs = now;
        return t;
    }

    private static void load(Tile t) {
        t.loading = true;
        // Every increment is matched by the decrement in the callback.
        loading++;
        // The next freshness check is counted from when the read is scheduled.
        t.checkedMs = System.currentTimeMillis() + QUIET_MS + JITTER.nextInt(2000);
        int gen = generation;   // results from before a cache drop are thrown away
        CompletableFuture.supplyAsync(() -> read(t), Util.m_183991_())
                .whenComplete((img, err) -> Minecraft.m_91087_().execute(() -> {
            t.loading = false;
            // Clamped because freeAll sets the count to 0 while reads are still running.
            loading = Math.max(0, loading - 1);
            // An image from before a cache drop is closed rather than uploaded.
            if (gen != generation) { if (img != null) img.close(); return; }
            if (img == null) {
                // A texture already shown is kept; only a tile that never loaded counts as missing.
                t.missing = t.tex == null;
                return;
            }
            // If the width is unchanged, the pixels go into the existing texture. Otherwise the
            // old id is released and a new one registered.
            if (t.tex != null && t.tex.m_117991_() != null && t.tex.m_117991_().m_84982_() == img.m_84982_()) {
                t.tex.m_117988_(img);
                t.tex.m_117985_();
            } else {
                if (t.id != null) Minecraft.m_91087_().m_91097_().m_118513_(t.id);
                t.tex = new DynamicTexture(img);
                t.id = new ResourceLocation("bsp_core", "jm_tile_" + (made++));
                Minecraft.m_91087_().m_91097_().m_118495_(t.id, t.tex);
            }
            t.missing = false;
        }));
    }

    /** Off-thread. The down-scale is averaged over alpha so unexplored pixels do not become black. */
    private static NativeImage read(Tile t) {
        File f = t.file;
        if (!f.isFile()) { t.mtime = 0; return null; }   // 0 marks a missing file
        long m = f.lastModified();
        try (InputStream in = new FileInputStream(f)) {
            NativeImage full = NativeImage.m_85058_(in);
            // mtime is set only after a successful decode, so a file that fails to decode is
            // retried at each freshness check.
            t.mtime = m;
            if (!t.small) return full;
            // For a 512 px region, k = 8, so each output pixel averages an 8x8 block. k is never
            // below 1.
            int k = Math.max(1, full.m_84982_() / SMALL);
            NativeImage s = new NativeImage(SMALL, SMALL, true);
            for (int y = 0; y < SMALL; y++) for (int x = 0; x < SMALL; x++) {
                long r = 0, g = 0, b = 0, a = 0;
                int n = 0;
                for (int dy = 0; dy < k; dy++) for (int dx = 0; dx < k; dx++) {
                    int px = x * k + dx, py = y * k + dy;
                    if (px >= full.m_84982_() || py >= full.m_85084_()) continue;
                    int c = full.m_84985_(px, py);   // ABGR
                    int ca = (c >>> 24) & 0xff;
                    a += ca; r += (long) (c & 0xff) * ca; g += (long) ((c >> 8) & 0xff) * ca; b += (long) ((c >> 16) & 0xff) * ca;
                    n++;
                }
                int oa = n == 0 ? 0 : (int) (a / n);
                // Colour is weighted by alpha. With one opaque red pixel among three clear ones,
                // alpha averages 63 but red stays 255.
                int or = a == 0 ? 0 : (int) (r / a);
                int og = a == 0 ? 0 : (int) (g / a);
                int ob = a == 0 ? 0 : (int) (b / a);
                s.m_84988_(x, y, (oa << 24) | (ob << 16) | (og << 8) | or);
            }
            full.close();
            return s;
        } catch (Exception e) {
            BSPCore.LOGGER.debug("Holo Grid: JourneyMap picture {} could not be read", f, e);
            return null;
        }
    }

    private static void trim(Map<String, Tile> cache, int max) {
        Iterator<Map.Entry<String, Tile>> it = cache.entrySet().iterator();
        while (cache.size() > max && it.hasNext()) {
            Tile t = it.next().getValue();
            // Tiles still loading are kept, so the cache can stay above max while many reads are
            // out.
            if (t.loading) continue;   // still loading; its callback will use it
            free(t);
            it.remove();
        }
    }

    private static void free(Tile t) {
        if (t.id != null) Minecraft.m_91087_().m_91097_().m_118513_(t.id);
        t.id = null;
        t.tex = null;
    }

    /** Drops every cached tile and forgets the world folder. */
    public static void clear() { freeAll(); world = null; worldLooked = false; }

    private static void freeAll() {
        FULL.values().forEach(JmTiles::free);
        SMALLS.values().forEach(JmTiles::free);
        FULL.clear();
        SMALLS.clear();
        // Bumping the generation discards reads still in flight when they finish.
        generation++;
        loading = 0;
    }
}
