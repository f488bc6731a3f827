package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * A top-down, shaded colour map of a surrounding area, drawn from the
 * client's own view of the loaded world (heightmap + level time).
 *
 * Each cell takes the map colour of its surface block, shaded brighter or
 * darker depending on whether it stands above or below its north neighbour.
 *
 * The cell grid is CACHED: only missing cells are built, the grid is
 * re-keyed camera-relative as the viewer walks, and the whole map is
 * rebuilt periodically.
 */
public final class LandMap {
    public static final int MAX = 192;

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("bsp_core", "land_map");

    @Nullable private static DynamicTexture texture;
    /** Camera-relative cache key the grid is built for. */
    private static int builtX = Integer.MIN_VALUE, builtZ;
    private static int builtAcross;
    /** Last incremental rebuild time — throttles tile retries (ticks). */
    private static long builtAt;
    /** Last FULL rebuild — periodic whole-map refresh cadence (ticks). */
    private static long fullAt;
    @Nullable private static Level builtLevel;
    private static int[] cells = new int[0];
    private static boolean[] missing = new boolean[0];

    private LandMap() {}

    private static void ensure(Level level, int cx, int cz, int across) {
        Minecraft mc = Minecraft.m_91087_();
        if (texture == null) {
            texture = new DynamicTexture(MAX, MAX, false);
            mc.m_91097_().m_118495_(TEXTURE, texture);
        }
        long now = level.m_46467_();
        boolean full = level != builtLevel || across != builtAcross
                || cells.length != across * across
                // The incremental path builds only missing cells, so cached
                // colours go stale. Periodic full rebuilds re-sync that;
                // guard clock rewinds too.
                || now < fullAt || now - fullAt >= 600L;
        boolean moved = cx != builtX || cz != builtZ;
        // Missing cells (chunks mid-stream when the map opens) are retried
        // at most every 60 ticks — a re-key (moved) doesn't reset the timer.
        boolean retry = now - builtAt >= 60L || now < builtAt;
        if (!full && !moved && !retry) return;
        NativeImage image = texture.m_117991_();
        // Returns before any state is updated, so the next call rebuilds again.
        if (image == null) return;

        if (full) {
            cells = new int[across * across];
            missing = new boolean[across * across];
            Arrays.fill(missing, true);
            fullAt = now;
        } else if (moved) {
            // Re-key camera-relative on a walk: carry the overlapping cells
            // straight into their new slots (pure copy, no world reads).
            int[] old = cells;
            boolean[] oldMissing = missing;
            cells = new int[across * across];
            missing = new boolean[across * across];
            int sx = cx - builtX, sz = cz - builtZ;
            for (int px = 0; px < across; px++) {
                for (int pz = 0; pz < across; pz++) {
                    // Slot px holds world x0+px, so after moving by sx its old slot is px+sx; a
                    // step of +3 copies old slot 3 into new slot 0.
                    int ox = px + sx, oz = pz + sz;
                    if (ox >= 0 && ox < across && oz >= 0 && oz < across) {
                        cells[px * across + pz] = old[ox * across + oz];
                        missing[px * across + pz] = oldMissing[ox * across + oz];
                    } else {
                        missing[px * across + pz] = true;
                    }
                }
            }
        }
        // A move alone leaves the retry timer untouched, so walking never speeds up retries of
        // missing cells.
        if (retry || full) builtAt = now;
        builtLevel = level;
        builtX = cx;
        builtZ = cz;
        builtAcross = across;

        // Integer halving, so an odd across of 17 spans cx-8 to cx+8.
        int x0 = cx - across / 2, z0 = cz - across / 2;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int px = 0; px < across; px++) {
            for (int pz = 0; pz < across; pz++) {
                int i = px * across + pz;
                if (missing[i]) {
                    int wx = x0 + px, wz = z0 + pz;
                    // Cells in unloaded chunks stay missing and get the placeholder colour until a
                    // later retry or full rebuild.
                    missing[i] = !level.m_7232_(wx >> 4, wz >> 4);
                    cells[i] = colour(level, p, wx, wz, missing[i]);
                }
                // Every cell is written to the image on each run, cached or freshly built.
                image.m_84988_(px, pz, cells[i]);
            }
        }
        texture.m_117985_();
    }

    private static int colour(Level level, BlockPos.MutableBlockPos p, int wx, int wz, boolean unloaded) {
        int rgb = 0x0A1A10;
        if (!unloaded) {
            int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz);
            // Walk down (at most 8 blocks) past blocks without a map colour.
            MapColor colour = MapColor.f_283808_;
            // Never reads below the level's minimum height, even when the surface is within 8
            // blocks of it.
            for (int y = top - 1; y >= Math.max(level.m_141937_(), top - 8)
                    && colour == MapColor.f_283808_; y--) {
                colour = level.m_8055_(p.m_122178_(wx, y, wz)).m_284242_(level, p);
            }
            if (colour != MapColor.f_283808_) {
                // Shade against the north neighbour: higher is brighter,
                // lower is darker; an unloaded neighbour counts as level.
                int north = level.m_7232_(wx >> 4, wz - 1 >> 4)
                        ? level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz - 1) : top;
                // A channel of 200 shaded at 180 becomes 200*180/255 = 141.
                int shade = top > north ? 255 : top < north ? 180 : 220;
                int r = (colour.f_283871_ >> 16 & 255) * shade / 255;
                int g = (colour.f_283871_ >> 8 & 255) * shade / 255;
                int b = (colour.f_283871_ & 255) * shade / 255;
                rgb = (r << 16) | (g << 8) | b;
            }
        }
        // RGB -> ABGR as the native image expects.
        return 0xFF000000 | ((rgb & 255) << 16) | (rgb & 0xFF00) | (rgb >> 16 & 255);
    }

    /**
     * Draw the map: {@code across}² blocks centred on {@code cx,cz},
     * {@code size}² screen pixels at {@code x,y}.
     */
    public static void draw(
            GuiGraphics g,
            Level level,
            int cx,
            int cz,
            int across,
            int x,
            int y,
            int size) {
        // The texture is only MAX square, so across must not exceed it; pixels outside the
        // top-left across square are never drawn.
        across = Math.max(16, Math.min(MAX, across));
        ensure(level, cx, cz, across);
        // Samples only the top-left across square of the MAX-sized texture, stretched to size
        // pixels.
        g.m_280411_(TEXTURE, x, y, size, size, 0.0F, 0.0F, across, across, MAX, MAX);
    }
}
