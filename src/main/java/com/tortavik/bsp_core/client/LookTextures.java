package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_core.looks.LookPixels;
import com.tortavik.bsp_core.looks.TotemLook;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Texture cache for look bodies: one dynamic texture per distinct look, releasing the least recently
 *  used texture once more than {@link #MAX} are held. */
public final class LookTextures {
    private LookTextures() {
    }

    /**
     * The hash is computed once, so the tag must not change after the key is built; equals
     * compares hashes first to reject most mismatches cheaply.
     */
    private record Key(CompoundTag tag, int hash) {
        Key(CompoundTag tag) {
            this(tag, tag.hashCode()); // hashed once per key
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.hash == hash && k.tag.equals(tag);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private static final int MAX = 256;
    /**
     * Access order (true) moves each read entry to the end, so the eldest entry is the least
     * recently used.
     */
    private static final Map<Key, ResourceLocation> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, ResourceLocation> eldest) {
            if (size() > MAX) {
                // The evicted texture is released before its entry goes, so a location from an
                // earlier get is only valid until evicted.
                Minecraft.m_91087_().m_91097_().m_118513_(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    // A single dynamic texture re-filled in place whenever the look changes. It is never put in
    // CACHE, so eviction never releases it.
    @Nullable
    private static DynamicTexture bench;
    @Nullable
    private static ResourceLocation benchId;
    @Nullable
    private static CompoundTag benchKey;

    /** The look's tag without owner and hat fields, so looks differing only in those share a texture. */
    private static CompoundTag key(TotemLook look) {
        CompoundTag t = look.save();
        t.m_128473_("For");
        t.m_128473_("Made");
        t.m_128473_("Hat");
        t.m_128473_("HatTint");
        return t;
    }

    /** The shared bench texture, re-filled only when the look's key changes. */
    public static ResourceLocation bench(TotemLook look) {
        // Created and registered once, on first use.
        if (bench == null) {
            bench = new DynamicTexture(new NativeImage(64, 64, true));
            benchId = Minecraft.m_91087_().m_91097_().m_118490_("bsp_core_look_bench", bench);
        }
        CompoundTag key = key(look);
        // benchKey starts null, so the first call always fills.
        if (!key.equals(benchKey)) {
            fill(bench.m_117991_(), LookPixels.texture(look));
            // Pushes the refilled pixels to the GPU; skipping this would leave the old look
            // showing.
            bench.m_117985_();
            benchKey = key;
        }
        return benchId;
    }

    /** Copies ARGB pixels into the image, swapping the red and blue channels. */
    private static void fill(NativeImage img, int[] argb) {
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // argb must hold at least 64 * 64 = 4096 values.
                int c = argb[y * 64 + x];
                // For example, 0xFF112233 is stored as 0xFF332211.
                img.m_84988_(x, y, (c & 0xFF000000) | ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >> 16) & 0xFF));
            }
        }
    }

    public static ResourceLocation get(TotemLook look) {
        // The key is stored on the look so it is built and hashed only once.
        Key key = look.renderKey instanceof Key k ? k : new Key(key(look));
        look.renderKey = key;
        ResourceLocation rl = CACHE.get(key);
        if (rl != null) {
            return rl;
        }
        NativeImage img = new NativeImage(64, 64, true);
        fill(img, LookPixels.texture(look));
        rl = Minecraft.m_91087_().m_91097_().m_118490_("bsp_core_look", new DynamicTexture(img));
        // May evict and release the least recently used texture once more than 256 are held.
        CACHE.put(key, rl);
        return rl;
    }
}
