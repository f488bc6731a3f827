/*
 * Draws a top-down world map into a screen rectangle and turns mouse, wheel, key and
 * typed-character input into changes to that map. When JmTiles gives a directory for the current
 * dimension, draw lays 512-block tile images at one of nine scales, then adds the grid, waypoints,
 * nearby entities, the player marker, the toolbar, the status line and any editor or manager
 * overlay on top. Otherwise it falls back to a map it builds itself from the surface block colours
 * of chunks, kept in per-chunk colour arrays and written into a dynamic texture. Each view owns a
 * State that draw stamps with its last rectangle and time, so that click, key, charTyped and
 * takesKeys hit-test against what was last shown. The static caches (resource lookups, entity
 * icons, chunk columns, textures) are shared by all views, and waypoint changes go through
 * JmWaypoints.
 */
package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.BSPCore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Holds only static members. A caller keeps one State per map view and passes it to every call, so
 * one class can serve several views at once.
 */
public final class MapView {

    // -- Shared state ------------------------------------------------------------------------------------------------

    /** Mutable map state. */
    public static final class State {

        // ---- view centre, and the chunk-fallback map's zoom -----------------------------------------------------
        double cx, cz;
        /** Blocks per map pixel on the chunk map. 1 = every block is a pixel. */
        int zoom = 2;
        /**
         * When true, the tile map centres on the player's interpolated position and ignores cx and
         * cz. The chunk fallback never reads this flag; there cx and cz are offsets from the
         * player's position, which the "o" key resets to 0, while in tile mode they are absolute
         * world coordinates.
         */
        boolean follow = true;

        /** Where the map was last drawn, for {@link #takesKeys} and editor hit-testing. */
        int x, y, w, h;
        /**
         * Stamped by every successful draw. takesKeys compares it with the clock, so an overlay
         * stops taking keys about 250 ms after the map was last drawn.
         */
        long drawnMs;

        // ---- JourneyMap display state -----------------------------------------------------------------------------
        /** Index into {@link #SCALES}. */
        int scale = 3;
        /**
         * night picks the "night" tile set instead of "day", and caves lets mapType switch to a
         * cave layer. mobs gates Enemy entities and players gates Player entities, while animals
         * gates every other living entity, whether or not it is an Animal or WaterAnimal.
         */
        boolean night, caves = true, grid = true, mobs = true, animals = true, players = true;
        /** 0 = none, 1 = point editor, 2 = point manager. */
        int overlay;
        /** Waypoint being edited, or null for a new one. */
        JmWaypoints.Wp editing;
        /** [0] name, [1] x, [2] y, [3] z. */
        final String[] field = {"", "", "", ""};
        /**
         * Index into field of the editor input that receives typed characters: 0 is the name, 1 to
         * 3 are the coordinates. Tab moves it modulo 4.
         */
        int focus;
        /**
         * Opaque ARGB colour chosen in the editor. The swatch highlight compares only its RGB bits
         * with the palette.
         */
        int color = PALETTE[0];
        /**
         * Index of the first waypoint row shown in the manager. The Down key may push it past the
         * end; manager clamps it again on the next draw.
         */
        int scroll;
        /**
         * The editor's enabled toggle for the waypoint being created or edited. It is passed to
         * create or update on save.
         */
        boolean enabled = true;
        /** Transient editor/manager feedback, and when it was set. */
        String toast = "";
        /**
         * draw keeps the toast on screen for 2500 ms after this time.
         */
        long toastMs;
        /** Typed characters are ignored until this time, so the key that opened the editor is not typed into it. */
        long ignoreCharsUntil;
    }

    // -- Scales and colours -------------------------------------------------------------------------------------------

    /** Screen pixels per block. */
    private static final double[] SCALES = {0.125, 0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0};
    /**
     * Eight opaque ARGB swatches shown in the editor. The first is the default State colour, and a
     * new waypoint gets one at random.
     */
    private static final int[] PALETTE = {0xFFFF5555, 0xFFFFAA00, 0xFFFFFF55, 0xFF55FF55, 0xFF55FFFF, 0xFF5577FF,
            0xFFDD66FF, 0xFFFFFFFF};

    /**
     * Fill under the tiles. It stays visible wherever a tile is missing or clipped away.
     */
    private static final int BG_JM = 0xFF222222;
    /**
     * Translucent colour for the 16-block grid lines.
     */
    private static final int GRID = 0x3A9AA8C8;

    /** Cached lookups of whether a resource exists. */
    private static final Map<ResourceLocation, Boolean> HAS = new HashMap<>();

    /**
     * No instances; every member is static.
     */
    private MapView() {}

    /**
     * The first query for a location asks the resource manager, and the answer is kept in HAS from
     * then on. clear() does not empty HAS.
     */
    private static boolean has(ResourceLocation l) {
        return HAS.computeIfAbsent(l, k -> Minecraft.m_91087_().m_91098_().m_213713_(k).isPresent()).booleanValue();
    }

    /**
     * Builds a location in the journeymap namespace. Every caller checks it with has() and draws a
     * plain shape when it is absent.
     */
    private static ResourceLocation jm(String path) {
        return new ResourceLocation("journeymap", path);
    }

    /**
     * Clamps the index so an out-of-range s.scale still picks an end entry. For example, index 3
     * gives 1.0 screen pixel per block, and index 0 gives 0.125, which is eight blocks per pixel.
     */
    private static double scale(State s) {
        return SCALES[Math.max(0, Math.min(SCALES.length - 1, s.scale))];
    }

    /**
     * Samples the player position with the same per-frame value that drawEntities passes to other
     * entities, so the marker, the follow centre and the entity icons move together.
     */
    private static Vec3 eye(Minecraft mc) {
        return mc.f_91074_.m_20318_(mc.m_91296_());
    }

    /**
     * Shared by draw, blockAt and waypointAt, so hit-testing uses exactly the centre that was
     * drawn.
     */
    private static double centreX(State s, Minecraft mc) {
        return s.follow ? eye(mc).f_82479_ : s.cx;
    }

    private static double centreZ(State s, Minecraft mc) {
        return s.follow ? eye(mc).f_82481_ : s.cz;
    }

    /**
     * Config switch for the toolbar. draw, click and status all consult it, so the drawn buttons,
     * the clickable buttons and the status line position stay in step.
     */
    private static boolean controls() {
        return BSPClientConfig.holoMapControls();
    }

    // -- Drawing ------------------------------------------------------------------------------------------------------

    /**
     * Draw the map into (x, y)-(x+w, y+h). Falls back to the seen-chunk map when there are no JourneyMap tiles for the
     * dimension.
     *
     * @param tools whether to draw the toolbar and status line.
     */
    public static void draw(GuiGraphics g, int x, int y, int w, int h, State s, boolean tools, int mx, int my) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is recorded on this early return. The last rectangle is kept and drawnMs does
        // not advance, so takesKeys turns false soon after.
        if (mc.f_91073_ == null || mc.f_91074_ == null || w < 8 || h < 8) {
            return;
        }
        // Recorded before any drawing, because editorBox, click, waypointAt and blockAt all take
        // the view's position and size from these fields.
        s.x = x;
        s.y = y;
        s.w = w;
        s.h = h;
        s.drawnMs = System.currentTimeMillis();

        // With no tile directory the seen-chunk fallback is used. It ignores scale and follow and
        // uses zoom with offset cx and cz instead.
        File dimDir = JmTiles.dimDir(mc.f_91073_.m_46472_());
        if (dimDir == null) {
            drawChunks(g, x, y, w, h, s, tools, mx, my);
            recoveringNote(g, x, y, w, h);
            return;
        }
        Hud.rect(g, x, y, w, h, BG_JM);

        // The scale and centre are computed once, so the tiles, grid, markers and status all agree
        // within the frame.
        double sc = scale(s);
        double cx = centreX(s, mc), cz = centreZ(s, mc);

        // Flush the background so the tiles draw over it.
        g.m_280262_();
        drawTiles(g, dimDir, mapType(s, mc, dimDir), x, y, w, h, cx, cz, sc);
        if (s.grid && sc >= 0.25) {
            drawGrid(g, x, y, w, h, cx, cz, sc);
        }
        // Later layers paint over earlier ones, so entities cover waypoints and the player marker
        // covers both.
        drawWaypoints(g, mc, x, y, w, h, cx, cz, sc);
        drawEntities(g, mc, s, x, y, w, h, cx, cz, sc);
        drawSelf(g, mc, x, y, w, h, cx, cz, sc);

        // The cursor counts only when tools are on and it lies inside the view. Otherwise -1 is
        // passed, which makes status skip the block-under-cursor line.
        boolean hover = tools && mx >= x && my >= y && mx < x + w && my < y + h;
        if (tools && controls()) {
            drawToolbar(g, s, x, y, w, mx, my);
        }
        if (tools) {
            status(g, mc, s, x, y, w, h, cx, cz, sc, hover ? mx : -1, hover ? my : -1);
        }
        recoveringNote(g, x, y, w, h);

        // Overlays are drawn after the status and toolbar. They are also pushed forward in z, so
        // they cover the map.
        if (s.overlay == 1) {
            editor(g, s, mx, my);
        } else if (s.overlay == 2) {
            manager(g, mc, s, mx, my);
        }

        // The toast sits at z 400, above the overlays at z 300, so save, delete or bad-number
        // feedback shows over an open editor.
        if (!s.toast.isEmpty() && System.currentTimeMillis() - s.toastMs < 2500) {
            float tw = Hud.smallWidth(s.toast);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            Hud.rect(g, (int) (x + w / 2f - tw / 2 - 4), y + h / 2 - 6, (int) tw + 8, 12, 0xE0101418);
            Hud.small(g, s.toast, x + w / 2f - tw / 2, y + h / 2f - 3, 0xFFE8EAF0);
            g.m_280168_().m_85849_();
        }
    }

    /** Note that the JourneyMap view is reloading, or has stopped trying. */
    private static void recoveringNote(GuiGraphics g, int x, int y, int w, int h) {
        // Draws nothing unless JourneyMapView reports that it is recovering. gaveUp then chooses
        // between the "stopped" message and the "reloading" message.
        if (!JourneyMapView.recovering()) {
            return;
        }
        String note = Hud.tr(JourneyMapView.gaveUp()
                ? "gui.bsp_core.tracking.jm.stopped" : "gui.bsp_core.tracking.jm.reloading").getString();
        // Placed 8 px above the bottom edge and cut to the view width minus 8 px.
        Hud.small(g, Hud.fitSmall(note, w - 8), x + 4, y + h - 8, 0xFFFFD23A);
    }

    // -- Map type -----------------------------------------------------------------------------------------------------

    /**
     * Which tile set to show. From underground, the per-chunk-Y cave layer holding the player's level, when one exists,
     * so the map draws that layer rather than the surface above it.
     */
    private static String mapType(State s, Minecraft mc, File dimDir) {
        // The cave layer is tried only when the caves toggle is on. Otherwise, or when no layer
        // fits, the day or night surface set is used.
        if (s.caves) {
            BlockPos p = mc.f_91074_.m_20183_();
            // Because && binds tighter than ||, under is true when the dimension-type flag holds,
            // or when both of these hold: the MOTION_BLOCKING_NO_LEAVES height at the player's
            // column is more than 3 above the player's Y, and the m_45527_ test on the block above
            // the player fails.
            boolean under = mc.f_91073_.m_6042_().f_63856_()
                    || mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_())
                    > p.m_123342_() + 3 && !mc.f_91073_.m_45527_(p.m_7494_());
            // The layer name is the 16-block section index. The arithmetic shift floors, so Y 37
            // gives "2" and Y -20 gives "-2".
            String layer = String.valueOf(p.m_123342_() >> 4);
            // The layer is used only if JourneyMap has a sub-directory with that name, so levels
            // without cave tiles fall back to the surface.
            if (under && new File(dimDir, layer).isDirectory()) {
                return layer;
            }
        }
        return s.night ? "night" : "day";
    }

    // -- Tiles --------------------------------------------------------------------------------------------------------

    private static void drawTiles(GuiGraphics g, File dimDir, String type, int x, int y, int w, int h,
                                  double cx, double cz, double sc) {
        // World-space rectangle visible on screen.
        double minX = cx - (w / 2.0) / sc, maxX = cx + (w / 2.0) / sc;
        double minZ = cz - (h / 2.0) / sc, maxZ = cz + (h / 2.0) / sc;

        // JourneyMap regions are 512 blocks square. floorDiv sends negative coordinates to the
        // lower region: block -1 is in region -1, 511 in region 0 and 512 in region 1.
        int rx0 = Math.floorDiv((int) Math.floor(minX), 512), rx1 = Math.floorDiv((int) Math.floor(maxX), 512);
        int rz0 = Math.floorDiv((int) Math.floor(minZ), 512), rz1 = Math.floorDiv((int) Math.floor(maxZ), 512);

        // Guard against being zoomed so far out that this would touch too many tiles.
        if ((long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > 900) {
            // For example, at 0.125 px per block a 1920 by 1080 view spans 15360 by 8640 blocks,
            // roughly 31 by 18 regions. That is still under the 900-region cap.
            return;
        }

        // Below half a pixel per block, JmTiles is asked for its small variant of each tile.
        boolean small = sc < 0.5;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int rz = rz0; rz <= rz1; rz++) {
            for (int rx = rx0; rx <= rx1; rx++) {
                JmTiles.Tile t = JmTiles.tile(dimDir, type, rx, rz, small);
                // A tile that is missing or not yet loaded is skipped, which leaves the background
                // showing.
                if (t == null || t.id() == null) {
                    continue;
                }
                // Clip the tile to the view and take only that part of its UVs.
                double bx0 = Math.max(minX, rx * 512.0), bx1 = Math.min(maxX, (rx + 1) * 512.0);
                double bz0 = Math.max(minZ, rz * 512.0), bz1 = Math.min(maxZ, (rz + 1) * 512.0);
                // Skips regions that touch the view only on an edge, where clipping leaves no
                // area.
                if (bx1 <= bx0 || bz1 <= bz0) {
                    continue;
                }
                // The screen position is the world offset from the view's corner times sc, and the
                // UVs are the clipped part's fraction of the tile. Example: sc 2, cx 100, view
                // width 200 gives minX 50; for region 0, blocks 50 to 150 map to screen x to
                // x+200, with u from about 0.098 to 0.293.
                float sx0 = (float) (x + (bx0 - minX) * sc), sx1 = (float) (x + (bx1 - minX) * sc);
                float sy0 = (float) (y + (bz0 - minZ) * sc), sy1 = (float) (y + (bz1 - minZ) * sc);
                float u0 = (float) ((bx0 - rx * 512.0) / 512.0), u1 = (float) ((bx1 - rx * 512.0) / 512.0);
                float v0 = (float) ((bz0 - rz * 512.0) / 512.0), v1 = (float) ((bz1 - rz * 512.0) / 512.0);
                quad(g, t.id(), sx0, sy0, sx1, sy1, u0, v0, u1, v1);
            }
        }
    }

    /** Textured quad with custom UVs, for both map tiles and markers. */
    private static void quad(GuiGraphics g, ResourceLocation tex, float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Binds the texture to slot 0 and sets the m_172817_ shader. Each vertex below carries a
        // position and one UV pair, matching the vertex format that is begun.
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(GameRenderer::m_172817_);
        // Vertices are transformed by the current pose, so the translation and rotation that
        // drawSelf pushes move and turn the quad.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners go top-left, bottom-left, bottom-right, top-right, as one QUADS primitive.
        bb.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_5752_();
        bb.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_5752_();
        bb.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_5752_();
        bb.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_5752_();
        // The quad is uploaded and drawn straight away. Any shader colour the caller set
        // beforehand tints it, which is why callers reset the colour afterwards.
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** A 16-block grid over the view. */
    private static void drawGrid(GuiGraphics g, int x, int y, int w, int h, double cx, double cz, double sc) {
        // The first line is at the smallest multiple of 16 not below minX. For minX -37.5, that is
        // ceil(-2.34) = -2, so the line falls at block -32, which is 5.5·sc px in from the left.
        // Each loop stops once a line would pass the view's edge.
        double minX = cx - (w / 2.0) / sc, minZ = cz - (h / 2.0) / sc;
        for (double bx = Math.ceil(minX / 16) * 16; (bx - minX) * sc < w; bx += 16) {
            Hud.rect(g, (int) Math.round(x + (bx - minX) * sc), y, 1, h, GRID);
        }
        for (double bz = Math.ceil(minZ / 16) * 16; (bz - minZ) * sc < h; bz += 16) {
            Hud.rect(g, x, (int) Math.round(y + (bz - minZ) * sc), w, 1, GRID);
        }
    }

    /** Map position of a world point; may lie outside the view. */
    private static float[] onMap(int x, int y, int w, int h, double cx, double cz, double sc, double wx, double wz) {
        // Offsets from the view centre by the world distance times sc. With x 0, w 200, cx 100, sc
        // 2, world x 110 lands at screen x 120.
        return new float[]{(float) (x + w / 2.0 + (wx - cx) * sc), (float) (y + h / 2.0 + (wz - cz) * sc)};
    }

    /**
     * The margin keeps whole markers inside the view: waypoints use 4, entity icons 6 and the
     * player marker 0.
     */
    private static boolean inside(float[] p, int x, int y, int w, int h, int margin) {
        return p[0] >= x + margin && p[1] >= y + margin && p[0] < x + w - margin && p[1] < y + h - margin;
    }

    /** Waypoint markers, with names. Off-screen waypoints are dropped rather than stacked on the rim. */
    private static void drawWaypoints(GuiGraphics g, Minecraft mc, int x, int y, int w, int h,
                                      double cx, double cz, double sc) {
        ResourceLocation icon = jm("textures/waypoint/icon/waypoint-icon.png");
        ResourceLocation death = jm("textures/waypoint/icon/waypoint-death-icon.png");

        // Waypoints are listed per dimension, and disabled ones are never drawn.
        for (JmWaypoints.Wp wp : JmWaypoints.list(mc.f_91073_.m_46472_())) {
            if (!wp.enabled()) {
                continue;
            }
            // The 0.5 offset puts the marker on the centre of the waypoint's block.
            float[] p = onMap(x, y, w, h, cx, cz, sc, wp.x() + 0.5, wp.z() + 0.5);
            if (!inside(p, x, y, w, h, 4)) {
                continue;
            }
            ResourceLocation tex = wp.death() ? death : icon;
            // Death waypoints always use a fixed red. Others use their stored RGB with full alpha
            // forced on.
            int col = wp.death() ? 0xFFFF3030 : 0xFF000000 | wp.color();
            if (has(tex)) {
                // The icon is tinted through the shader colour, which is reset right after so
                // later quads are not tinted.
                RenderSystem.setShaderColor(
                        ((col >> 16) & 255) / 255f, ((col >> 8) & 255) / 255f, (col & 255) / 255f, 1);
                quad(g, tex, p[0] - 6, p[1] - 6, p[0] + 6, p[1] + 6, 0, 0, 1, 1);
                RenderSystem.setShaderColor(1, 1, 1, 1);
            } else {
                Hud.rect(g, (int) p[0] - 3, (int) p[1] - 3, 6, 6, 0xFF05070A);
                Hud.rect(g, (int) p[0] - 2, (int) p[1] - 2, 4, 4, col);
            }
            String name = Hud.fitSmall(wp.name(), 90);
            float nw = Hud.smallWidth(name);
            Hud.rect(g, (int) (p[0] - nw / 2 - 1), (int) p[1] + 7, (int) nw + 2, 7, 0x90000000);
            // A pure black waypoint gets light text instead of its own colour, so its name stays
            // readable on the dark label.
            Hud.small(g, name, p[0] - nw / 2, p[1] + 7.5f, col == 0xFF000000 ? 0xFFE8EAF0 : col);
        }
    }

    /** Players and mobs within 16 blocks of the player's height, drawn as icons. */
    private static void drawEntities(GuiGraphics g, Minecraft mc, State s, int x, int y, int w, int h,
                                     double cx, double cz, double sc) {
        // One frame value is shared by every entity's interpolated position.
        float pt = mc.m_91296_();
        double py = mc.f_91074_.m_20186_();
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Skips the player, anything that is not a LivingEntity, and armor stands.
            if (e == mc.f_91074_ || !(e instanceof LivingEntity) || e instanceof ArmorStand) {
                continue;
            }
            // The vertical filter compares m_20186_ values, so entities far above or below are
            // left off the map.
            if (Math.abs(e.m_20186_() - py) > 16) {
                continue;
            }
            boolean player = e instanceof Player;
            boolean mob = e instanceof Enemy;
            boolean animal = e instanceof Animal || e instanceof WaterAnimal;
            // Each entity is gated by exactly one toggle. Entities that are neither Player nor
            // Enemy fall under animals in both inner branches.
            if (player ? !s.players : (mob ? !s.mobs : (animal ? !s.animals : !s.animals))) {
                continue;
            }
            Vec3 at = e.m_20318_(pt);
            float[] p = onMap(x, y, w, h, cx, cz, sc, at.f_82479_, at.f_82481_);
            // The 6 px margin keeps a 12 px icon inside the view.
            if (!inside(p, x, y, w, h, 6)) {
                continue;
            }
            // Other players are drawn as a 10 px face with their name centred underneath, with no
            // icon lookup.
            if (e instanceof AbstractClientPlayer other) {
                PlayerFaceRenderer.m_280354_(g, other.m_108560_(), (int) p[0] - 5, (int) p[1] - 5, 10);
                String n = other.m_36316_().getName();
                Hud.small(g, n, p[0] - Hud.smallWidth(n) / 2, p[1] + 6, 0xFFE8EAF0);
                continue;
            }
            // Entities without an icon fall back to a plain dot.
            ResourceLocation icon = mobIcon(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
            if (icon != null) {
                quad(g, icon, p[0] - 6, p[1] - 6, p[0] + 6, p[1] + 6, 0, 0, 1, 1);
            } else {
                Hud.disc(g, (int) p[0], (int) p[1], 3, 0xFF05070A);
                // The dot is red for Enemy entities and light for the rest, over a slightly larger
                // dark disc that acts as an outline.
                Hud.disc(g, (int) p[0], (int) p[1], 2, mob ? 0xFFE03A2A : 0xFFE8E8E8);
            }
        }
    }

    // -- Entity icons -------------------------------------------------------------------------------------------------

    private static final Map<ResourceLocation, ResourceLocation> ICONS = new HashMap<>();

    /**
     * The icon for an entity type, if one ships under {@code textures/entity_icon/}. A few spellings of the path, with
     * and without underscores and a sub-folder, are tried and the result is cached. Null falls back to a dot.
     */
    private static ResourceLocation mobIcon(ResourceLocation type) {
        // Without a key there is nothing to look up.
        if (type == null) {
            return null;
        }
        // HashMap.computeIfAbsent stores no mapping when the function returns null. Types without
        // an icon are therefore searched again on each call, although every has() answer
        // underneath is cached.
        return ICONS.computeIfAbsent(type, t -> {
            String p = t.m_135815_();
            // For a path such as iron_golem, the order tried is iron_golem, iron_golem/iron_golem,
            // irongolem, iron_golem/irongolem and irongolem/irongolem. The first one that exists
            // wins.
            for (String c : new String[]{p, p + "/" + p, p.replace("_", ""), p + "/" + p.replace("_", ""),
                    p.replace("_", "") + "/" + p.replace("_", "")}) {
                ResourceLocation l = new ResourceLocation(t.m_135827_(), "textures/entity_icon/" + c + ".png");
                if (has(l)) {
                    return l;
                }
            }
            return null;
        });
    }

    /** The player marker, rotated to heading, with the arrow tinted blue. */
    private static void drawSelf(GuiGraphics g, Minecraft mc, int x, int y, int w, int h,
                                 double cx, double cz, double sc) {
        // Uses the same position source as the follow centre. In follow mode the marker therefore
        // sits at the view centre, and it leaves the view only after panning.
        Vec3 at = eye(mc);
        float[] p = onMap(x, y, w, h, cx, cz, sc, at.f_82479_, at.f_82481_);
        if (!inside(p, x, y, w, h, 0)) {
            return;
        }
        ResourceLocation bg = jm("ui/img/marker-player-bg-160.png");
        ResourceLocation fg = jm("ui/img/marker-player-160.png");
        g.m_280168_().m_85836_();
        // Translates to the marker before rotating, so the quads drawn around the origin (±7 px)
        // spin about their own centre. The angle is the player's m_5675_ value plus 180 degrees
        // about the screen Z axis.
        g.m_280168_().m_252880_(p[0], p[1], 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(mc.f_91074_.m_5675_(mc.m_91296_()) + 180));
        if (has(bg) && has(fg)) {
            quad(g, bg, -7, -7, 7, 7, 0, 0, 1, 1);
            // The background is drawn untinted, and only the arrow layer takes the blue shader
            // colour.
            RenderSystem.setShaderColor(0.13f, 0.25f, 1f, 1);
            quad(g, fg, -7, -7, 7, 7, 0, 0, 1, 1);
            RenderSystem.setShaderColor(1, 1, 1, 1);
        } else {
            // Fallback arrow: row r is r+1 px wide, starts at -r/2 (integer division) and sits r-3
            // px down. That gives an apex at the top widening to 6 px at the base; row 4, for
            // example, spans -2 to 2.
            for (int r = 0; r < 6; r++) {
                Hud.rect(g, -r / 2, -3 + r, r + 1, 1, 0xFFFFFFFF);
            }
        }
        g.m_280168_().m_85849_();
    }

    // -- Toolbar ------------------------------------------------------------------------------------------------------

    /** Tools, with an empty entry for a gap between groups. */
    private static final String[] TOOLS = {
            "day", "night", "caves", "", "monsters", "animals", "players", "", "grid", "waypoints",
            "", "follow", "zoomin", "zoomout"};

    /**
     * Button size in pixels. Buttons are laid out with a 1 px gap between them.
     */
    private static final int BTN = 14;

    /**
     * With 11 tools and 3 gaps the width is 11·15 + 3·4 = 177 px. drawToolbar, click and status
     * all use this, so their layouts match.
     */
    private static int toolbarWidth() {
        int n = 0;
        for (String t : TOOLS) {
            n += t.isEmpty() ? 4 : BTN + 1;
        }
        return n;
    }

    /**
     * Day and night act as a radio pair on one flag. The waypoints button is lit while the manager
     * is open, and follow and the zoom buttons reflect no state except follow's flag.
     */
    private static boolean toolOn(State s, String t) {
        return switch (t) {
            case "day" -> !s.night;
            case "night" -> s.night;
            case "caves" -> s.caves;
            case "monsters" -> s.mobs;
            case "animals" -> s.animals;
            case "players" -> s.players;
            case "grid" -> s.grid;
            case "follow" -> s.follow;
            case "waypoints" -> s.overlay == 2;
            default -> false;
        };
    }

    private static void drawToolbar(GuiGraphics g, State s, int x, int y, int w, int mx, int my) {
        int tw = toolbarWidth();
        // The toolbar is hidden when it would not fit with 4 px to spare each side, which for 177
        // px means views narrower than 185 px. click applies the same test.
        if (tw > w - 8) {
            return;
        }
        int bx = x + (w - tw) / 2;
        int by = y + 3;
        // The backing panel is flushed straight away, so the icons drawn directly through quad
        // land on top of it, as with the tiles in draw.
        Hud.rect(g, bx - 2, by - 2, tw + 3, BTN + 4, 0xC0202020);
        g.m_280262_();

        // Tooltip of whichever tool is under the cursor, drawn after the row so it sits on top.
        String hovered = null;
        for (String t : TOOLS) {
            if (t.isEmpty()) {
                bx += 4;
                continue;
            }
            boolean on = toolOn(s, t);
            boolean hover = mx >= bx && my >= by && mx < bx + BTN && my < by + BTN;
            ResourceLocation icon = jm("theme/flat/icon/" + t + ".png");
            if (has(icon)) {
                // Off and idle icons are darkened rather than faded.
                Hud.rect(g, bx, by, BTN, BTN, hover ? 0xFF7A7A7A : (on ? 0xFF5E5E5E : 0xFF484848));
                g.m_280262_();
                // Icons that are off and not hovered are drawn at 62% brightness instead of being
                // faded.
                float k = on || hover ? 1f : 0.62f;
                RenderSystem.setShaderColor(k, k, k, 1);
                quad(g, icon, bx + 1, by + 1, bx + BTN - 1, by + BTN - 1, 0, 0, 1, 1);
                RenderSystem.setShaderColor(1, 1, 1, 1);
            } else {
                // Without the JourneyMap icon, the tool's first letter is shown on a plain key.
                Hud.key(g, bx, by, BTN, BTN, t.substring(0, 1).toUpperCase(), on, hover, 0xFF19D3B0);
            }
            if (hover) {
                hovered = t;
            }
            bx += BTN + 1;
        }

        if (hovered != null) {
            String tip = Hud.tr("gui.bsp_core.tracking.jm.tool." + hovered).getString();
            float tipW = Hud.smallWidth(tip);
            // The tooltip is centred on the cursor but clamped 2 px inside both edges of the view.
            float tx = Math.max(x + 2, Math.min(mx - tipW / 2, x + w - tipW - 2));
            Hud.rect(g, (int) tx - 2, by + BTN + 2, (int) tipW + 4, 9, 0xE0101418);
            Hud.small(g, tip, tx, by + BTN + 3.5f, 0xFFE8EAF0);
        }
    }

    /** The status line: player position, biome and zoom on top, the block under the cursor below. */
    private static void status(GuiGraphics g, Minecraft mc, State s, int x, int y, int w, int h,
                               double cx, double cz, double sc, int mx, int my) {
        BlockPos p = mc.f_91074_.m_20183_();
        // The number in brackets is the section index Y >> 4, as used for cave layer names.
        String top = mc.f_91074_.m_36316_().getName() + " ■ x: " + p.m_123341_() + ", z: " + p.m_123343_()
                + ", y: " + p.m_123342_() + " (" + (p.m_123342_() >> 4) + ") " + biome(mc, p) + " ■ "
                + Hud.tr("gui.bsp_core.tracking.jm.zoom", zoomLabel(sc)).getString();
        // Sit below the toolbar when it is shown, and cut the line down to fit a narrow view.
        int ty = y + (controls() && toolbarWidth() <= w - 8 ? BTN + 6 : 3);
        top = Hud.fitSmall(top, w - 8);
        float tw = Hud.smallWidth(top);
        Hud.rect(g, (int) (x + w / 2f - tw / 2 - 2), ty - 1, (int) tw + 4, 8, 0x90000000);
        Hud.small(g, top, x + w / 2f - tw / 2, ty, 0xFFE8EAF0);

        // The cursor line appears only when draw passed a real cursor and no overlay covers the
        // map.
        if (mx >= 0 && s.overlay == 0) {
            // This inverts onMap. With sc 2, a cursor 10 px right of the view centre reads as the
            // block at cx + 5, floored.
            int bx = (int) Math.floor(cx + (mx - x - w / 2.0) / sc);
            int bz = (int) Math.floor(cz + (my - y - h / 2.0) / sc);
            String line;
            // Block name and biome are read only when the m_7232_ check passes for the column's
            // chunk. Otherwise only the coordinates are shown.
            if (mc.f_91073_.m_7232_(bx >> 4, bz >> 4)) {
                // WORLD_SURFACE height minus one is the top block of the column.
                int by = mc.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1;
                BlockPos at = new BlockPos(bx, by, bz);
                line = mc.f_91073_.m_8055_(at).m_60734_().m_49954_().getString()
                        + " ■ x: " + bx + ", z: " + bz + ", y: " + by + " (" + (by >> 4) + ") " + biome(mc, at);
            } else {
                line = "x: " + bx + ", z: " + bz;
            }
            line = Hud.fitSmall(line, w - 8);
            float lw = Hud.smallWidth(line);
            Hud.rect(g, (int) (x + w / 2f - lw / 2 - 2), y + h - 10, (int) lw + 4, 8, 0x90000000);
            Hud.small(g, line, x + w / 2f - lw / 2, y + h - 9, 0xFFE8EAF0);
        }
    }

    private static String biome(Minecraft mc, BlockPos p) {
        // Builds the translation key biome.<namespace>.<path> from the biome holder's key, or
        // returns an empty string when the holder has none.
        return mc.f_91073_.m_204166_(p).m_203543_()
                .map(k -> Component.m_237115_("biome." + k.m_135782_().m_135827_() + "."
                        + k.m_135782_().m_135815_()).getString())
                .orElse("");
    }

    /**
     * The zoom readout. In a pop-out the host window's scale and pixel ratio are used rather than the game window's.
     */
    private static String zoomLabel(double sc) {
        // The readout is sc × GUI scale ÷ pixel ratio × 512, rounded and at least 1. At sc 1,
        // scale 2 and ratio 1 it reads 1024.
        double hostScale, ratio;
        if (Popout.drawing) {
            hostScale = Popout.scale();
            ratio = Popout.pixelRatio();
        } else {
            Window win = Minecraft.m_91087_().m_91268_();
            hostScale = win.m_85449_();
            // The ratio is m_85441_ divided by m_85443_, and it falls back to 1 when the divisor
            // is zero.
            ratio = win.m_85443_() > 0 ? (double) win.m_85441_() / win.m_85443_() : 1;
        }
        return String.valueOf(Math.max(1L, Math.round(sc * hostScale / ratio * 512)));
    }

    // -- Marker editor ------------------------------------------------------------------------------------------------

    private static int[] editorBox(State s) {
        // The panel width is as much of the view as fits minus 8 px, kept between 190 and 230. A
        // view narrower than 198 px still gets 190. editorClick rebuilds this same box to
        // hit-test.
        int pw = Math.max(190, Math.min(s.w - 8, 230));
        int ph = 120;
        // The panel is centred, but never closer than 2 px to the view's top.
        return new int[]{s.x + (s.w - pw) / 2, s.y + Math.max(2, (s.h - ph) / 2), pw, ph};
    }

    private static void field(GuiGraphics g, int x, int y, int w, String text, boolean focus) {
        Hud.well(g, x, y, w, 12, 0xFF0A0D12);
        if (focus) {
            Hud.outline(g, x, y, w, 12, 0xFF19D3B0);
        }
        // A trailing underscore blinks as a caret: it shows on even half-second intervals only
        // while the field has focus. Hud.fit cuts the text to the field width minus 6 px.
        String shown = Hud.fit(text + (focus && (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : ""), w - 6);
        Hud.text(g, shown, x + 3, y + 2, 0xFFE8EAF0);
    }

    private static void editor(GuiGraphics g, State s, int mx, int my) {
        int[] b = editorBox(s);
        int x = b[0], y = b[1], w = b[2];
        g.m_280168_().m_85836_();
        // z 300 lifts the editor above the map layers. The whole view is then dimmed behind the
        // panel.
        g.m_280168_().m_252880_(0, 0, 300);
        Hud.rect(g, s.x, s.y, s.w, s.h, 0x80000000);
        Hud.rect(g, x, y, w, b[3], 0xF0303030);
        Hud.outline(g, x, y, w, b[3], 0xFF8A8A8A);

        String title = Hud.tr(s.editing == null ? "gui.bsp_core.tracking.wp.new" : "gui.bsp_core.tracking.wp.edit").getString();
        Hud.text(g, title, x + w / 2 - Hud.font().m_92895_(title) / 2, y + 5, 0xFF55FFFF);

        Hud.small(g, Hud.tr("gui.bsp_core.tracking.wp.name").getString(), x + 8, y + 18, 0xFF55FFFF);
        field(g, x + 8, y + 25, w - 16, s.field[0], s.focus == 0);
        // The three coordinate fields split the inner width minus two 4 px gaps. A 230 px panel
        // gives (230 - 24) / 3 = 68 px each.
        int fw = (w - 16 - 8) / 3;
        String[] axes = {"X", "Y", "Z"};
        for (int i = 0; i < 3; i++) {
            Hud.small(g, axes[i], x + 8 + i * (fw + 4), y + 41, 0xFF55FFFF);
            field(g, x + 8 + i * (fw + 4), y + 48, fw, s.field[1 + i], s.focus == 1 + i);
        }

        Hud.small(g, Hud.tr("gui.bsp_core.tracking.wp.color").getString(), x + 8, y + 66, 0xFF55FFFF);
        for (int i = 0; i < PALETTE.length; i++) {
            int sx = x + 8 + i * 13;
            Hud.rect(g, sx, y + 74, 11, 11, 0xFF05070A);
            Hud.rect(g, sx + 1, y + 75, 9, 9, PALETTE[i]);
            // Only the RGB bits are compared, so a colour from a waypoint with alpha forced on
            // still matches its swatch.
            if ((PALETTE[i] & 0xFFFFFF) == (s.color & 0xFFFFFF)) {
                Hud.outline(g, sx - 1, y + 73, 13, 13, 0xFFE8EAF0);
            }
        }

        // Enabled toggle, to the right of the palette.
        int ex = x + w - 58;
        Hud.key(g, ex, y + 72, 50, 14,
                Hud.tr(s.enabled ? "gui.bsp_core.tracking.wp.on" : "gui.bsp_core.tracking.wp.off").getString(),
                s.enabled, in(mx, my, ex, y + 72, 50, 14), 0xFF19D3B0);

        // Actions. When waypoints are read-only, a note takes the place of the save key.
        boolean can = JmWaypoints.writable();
        // The action row sits 22 px above the panel's bottom. editorClick tests the same
        // positions: save on the left, delete in the middle, cancel on the right.
        int ky = y + b[3] - 22;
        if (can) {
            Hud.key(g, x + 8, ky, 50, 14, Hud.tr("gui.bsp_core.tracking.wp.save").getString(), false,
                    in(mx, my, x + 8, ky, 50, 14), 0xFF19D3B0);
        } else {
            Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.tracking.wp.readonly").getString(), w - 70),
                    x + 8, ky + 4, 0xFFFFD23A);
        }
        Hud.key(g, x + w - 58, ky, 50, 14, Hud.tr("gui.bsp_core.tracking.wp.cancel").getString(), false,
                in(mx, my, x + w - 58, ky, 50, 14), 0xFF19D3B0);
        // Delete is offered only when an existing waypoint is being edited and waypoints can be
        // written.
        if (can && s.editing != null) {
            Hud.key(g, x + w / 2 - 25, ky, 50, 14, Hud.tr("gui.bsp_core.tracking.wp.delete").getString(), false,
                    in(mx, my, x + w / 2 - 25, ky, 50, 14), 0xFFD63B2F);
        }
        g.m_280168_().m_85849_();
    }

    // -- Waypoint manager ---------------------------------------------------------------------------------------------

    private static void manager(GuiGraphics g, Minecraft mc, State s, int mx, int my) {
        // The manager covers the whole view inset by 6 px. managerClick uses the same geometry.
        int x = s.x + 6, y = s.y + 6, w = s.w - 12, h = s.h - 12;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        Hud.rect(g, x, y, w, h, 0xF0303030);
        Hud.outline(g, x, y, w, h, 0xFF8A8A8A);
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.wp.manager").getString(), x + 6, y + 5, 0xFF55FFFF);
        Hud.key(g, x + w - 16, y + 3, 13, 13, "x", false, in(mx, my, x + w - 16, y + 3, 13, 13), 0xFF19D3B0);

        List<JmWaypoints.Wp> list = JmWaypoints.list(mc.f_91073_.m_46472_());
        boolean can = JmWaypoints.writable();
        // The rows are 13 px tall and start 20 px below the panel top, with 24 px taken by the
        // header and padding. At least one row is always laid out.
        int rows = Math.max(1, (h - 24) / 13);
        // The scroll position is clamped here so that the last page stays full. This also corrects
        // an overshoot caused by the Down key or list changes.
        s.scroll = Math.max(0, Math.min(s.scroll, Math.max(0, list.size() - rows)));
        if (list.isEmpty()) {
            Hud.small(g, Hud.tr("gui.bsp_core.tracking.wp.none").getString(), x + 8, y + 24, 0xFF9AA3B5);
        }
        Vec3 me = mc.f_91074_.m_20182_();
        for (int i = 0; i < rows && i + s.scroll < list.size(); i++) {
            JmWaypoints.Wp wp = list.get(i + s.scroll);
            int ry = y + 20 + i * 13;
            if (in(mx, my, x + 2, ry, w - 4, 12)) {
                Hud.rect(g, x + 2, ry, w - 4, 12, 0x30FFFFFF);
            }
            Hud.rect(g, x + 6, ry + 3, 6, 6, wp.death() ? 0xFFFF3030 : (0xFF000000 | wp.color()));
            // The distance is the square root of m_82531_'s result from the player position to the
            // block centre at the waypoint's Y, truncated to whole metres.
            String dist = (int) Math.sqrt(me.m_82531_(wp.x() + 0.5, wp.y(), wp.z() + 0.5)) + " m";
            // 80 px is reserved for the three row keys (24 + 2 + 26 + 2 + 24), but only when
            // waypoints are writable.
            int keysW = can ? 80 : 0;
            // Disabled waypoints are listed with their name dimmed.
            Hud.text(g, Hud.fit((wp.death() ? "☠ " : "") + wp.name(), w - 70 - keysW), x + 16, ry + 2,
                    wp.enabled() ? 0xFFE8EAF0 : 0xFF565C6B);
            Hud.small(g, dist, x + w - 8 - keysW - Hud.smallWidth(dist) - 4, ry + 3, 0xFF9AA3B5);

            // Buttons, only when waypoints are writable; otherwise the list is read-only.
            if (!can) {
                continue;
            }
            int bx = x + w - 6 - keysW;
            Hud.key(g, bx, ry, 24, 12, Hud.tr(wp.enabled() ? "gui.bsp_core.tracking.wp.on" : "gui.bsp_core.tracking.wp.off").getString(),
                    wp.enabled(), in(mx, my, bx, ry, 24, 12), 0xFF19D3B0);
            Hud.key(g, bx + 26, ry, 26, 12, Hud.tr("gui.bsp_core.tracking.wp.edit_short").getString(), false,
                    in(mx, my, bx + 26, ry, 26, 12), 0xFF19D3B0);
            Hud.key(g, bx + 54, ry, 24, 12, "x", false, in(mx, my, bx + 54, ry, 24, 12), 0xFFD63B2F);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * The rectangle is half-open: the left and top edges count as inside, the right and bottom do
     * not.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    // -- Waypoint flows -----------------------------------------------------------------------------------------------

    private static void toast(State s, String key) {
        // Stores the translated text and its time, and draw shows it for 2.5 s.
        s.toast = Hud.tr(key).getString();
        s.toastMs = System.currentTimeMillis();
    }

    private static void edit(State s, JmWaypoints.Wp wp, int bx, int by, int bz) {
        s.overlay = 1;
        s.editing = wp;
        s.focus = 0;
        // A new waypoint is prefilled with the clicked block. Its name defaults to "x, z", and it
        // gets a random palette colour and starts enabled.
        if (wp == null) {
            s.field[0] = bx + ", " + bz;
            s.field[1] = String.valueOf(bx);
            s.field[2] = String.valueOf(by);
            s.field[3] = String.valueOf(bz);
            // A random palette colour for a new marker.
            s.color = PALETTE[(int) (Math.random() * PALETTE.length)];
            s.enabled = true;
        } else {
            // An existing waypoint fills the fields from its name, rawX, y and rawZ. Its stored
            // colour is made opaque, and the coordinates passed in are not used.
            s.field[0] = wp.name();
            s.field[1] = String.valueOf(wp.rawX());
            s.field[2] = String.valueOf(wp.y());
            s.field[3] = String.valueOf(wp.rawZ());
            s.color = 0xFF000000 | wp.color();
            s.enabled = wp.enabled();
        }
    }

    private static void save(State s) {
        Minecraft mc = Minecraft.m_91087_();
        int x, y, z;
        // One unparsable coordinate aborts the whole save with a toast and leaves the editor open
        // with its text, so the user can correct it.
        try {
            x = Integer.parseInt(s.field[1].trim());
            y = Integer.parseInt(s.field[2].trim());
            z = Integer.parseInt(s.field[3].trim());
        } catch (NumberFormatException e) {
            toast(s, "gui.bsp_core.tracking.wp.bad_number");
            return;
        }
        // A blank name is replaced by "x, z" built from the parsed coordinates.
        String name = s.field[0].trim().isEmpty() ? x + ", " + z : s.field[0].trim();
        // A null editing target creates a waypoint in the current dimension; anything else updates
        // that waypoint.
        boolean ok = s.editing == null
                ? JmWaypoints.create(name, new BlockPos(x, y, z), mc.f_91073_.m_46472_(), s.color, s.enabled)
                : JmWaypoints.update(s.editing, name, x, y, z, s.color, s.enabled);
        toast(s, ok ? "gui.bsp_core.tracking.wp.saved" : "gui.bsp_core.tracking.wp.failed");
        // The editor closes only on success. On failure it stays open behind the "failed" toast.
        if (ok) {
            s.overlay = 0;
        }
    }

    // -- Input --------------------------------------------------------------------------------------------------------

    private static int[] blockAt(State s, double mx, double my) {
        Minecraft mc = Minecraft.m_91087_();
        double sc = scale(s);
        // The same inverse mapping as the status line, using the State's last drawn rectangle.
        int bx = (int) Math.floor(centreX(s, mc) + (mx - s.x - s.w / 2.0) / sc);
        int bz = (int) Math.floor(centreZ(s, mc) + (my - s.y - s.h / 2.0) / sc);
        // Y comes from the MOTION_BLOCKING height when the m_7232_ check passes for the chunk, and
        // from the player's m_146904_ otherwise.
        int by = mc.f_91073_.m_7232_(bx >> 4, bz >> 4)
                ? mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) : mc.f_91074_.m_146904_();
        return new int[]{bx, by, bz};
    }

    private static JmWaypoints.Wp waypointAt(State s, double mx, double my) {
        Minecraft mc = Minecraft.m_91087_();
        double sc = scale(s);
        double cx = centreX(s, mc), cz = centreZ(s, mc);
        for (JmWaypoints.Wp wp : JmWaypoints.list(mc.f_91073_.m_46472_())) {
            float[] p = onMap(s.x, s.y, s.w, s.h, cx, cz, sc, wp.x() + 0.5, wp.z() + 0.5);
            // Returns the first enabled waypoint whose marker centre is within 6 px of the cursor
            // on both axes. When markers overlap, list order decides.
            if (wp.enabled() && Math.abs(mx - p[0]) <= 6 && Math.abs(my - p[1]) <= 6) {
                return wp;
            }
        }
        return null;
    }

    /** Whether an open overlay should capture key input: only while the map was drawn within the last 250 ms. */
    public static boolean takesKeys(State s) {
        return s.overlay != 0 && System.currentTimeMillis() - s.drawnMs < 250;
    }

    /** Handle a click on the map. Returns true when it was consumed. */
    public static boolean click(State s, double mx, double my, int button) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level or player, the click is swallowed so nothing behind the map reacts.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return true;
        }
        // Fallback mode has its own four buttons and ignores overlays and the toolbar.
        if (JmTiles.dimDir(mc.f_91073_.m_46472_()) == null) {
            return chunkClick(s, mx, my);
        }

        // An open overlay takes every click, including clicks outside its panel.
        if (s.overlay == 1) {
            editorClick(s, mx, my);
            return true;
        }
        if (s.overlay == 2) {
            managerClick(s, mx, my);
            return true;
        }

        // Toolbar.
        if (controls() && toolbarWidth() <= s.w - 8 && my >= s.y + 3 && my < s.y + 3 + BTN) {
            // Walks the same layout as drawToolbar. A click in the toolbar row that lands in a gap
            // or past the end falls through to the checks below.
            int bx = s.x + (s.w - toolbarWidth()) / 2;
            for (String t : TOOLS) {
                if (t.isEmpty()) {
                    bx += 4;
                    continue;
                }
                if (mx >= bx && mx < bx + BTN) {
                    tool(s, t);
                    return true;
                }
                bx += BTN + 1;
            }
        }

        // Button 1 opens the editor for the waypoint under the cursor, or for a new waypoint at
        // the clicked block when there is none.
        if (button == 1) {
            // Right-click opens the waypoint on it, or a new one at that block.
            JmWaypoints.Wp wp = waypointAt(s, mx, my);
            int[] b = blockAt(s, mx, my);
            edit(s, wp, b[0], b[1], b[2]);
            return true;
        }
        // Other clicks on the map are left unconsumed for the caller to handle.
        return false;
    }

    private static void tool(State s, String t) {
        // Day and night set the flag, follow only turns on, and the zoom buttons step the scale
        // index within its bounds. The others toggle, and waypoints opens or closes the manager.
        switch (t) {
            case "day" -> s.night = false;
            case "night" -> s.night = true;
            case "caves" -> s.caves = !s.caves;
            case "monsters" -> s.mobs = !s.mobs;
            case "animals" -> s.animals = !s.animals;
            case "players" -> s.players = !s.players;
            case "grid" -> s.grid = !s.grid;
            case "waypoints" -> s.overlay = s.overlay == 2 ? 0 : 2;
            case "follow" -> s.follow = true;
            case "zoomin" -> s.scale = Math.min(SCALES.length - 1, s.scale + 1);
            case "zoomout" -> s.scale = Math.max(0, s.scale - 1);
            default -> {
            }
        }
    }

    private static void editorClick(State s, double mx, double my) {
        int[] b = editorBox(s);
        int x = b[0], y = b[1], w = b[2];
        // Controls are tested in the order they are drawn. A click that hits none of them leaves
        // the editor open and unchanged.
        if (in(mx, my, x + 8, y + 25, w - 16, 12)) {
            s.focus = 0;
            return;
        }
        int fw = (w - 16 - 8) / 3;
        for (int i = 0; i < 3; i++) {
            if (in(mx, my, x + 8 + i * (fw + 4), y + 48, fw, 12)) {
                s.focus = 1 + i;
                return;
            }
        }
        for (int i = 0; i < PALETTE.length; i++) {
            if (in(mx, my, x + 8 + i * 13, y + 74, 11, 11)) {
                s.color = PALETTE[i];
                return;
            }
        }
        if (in(mx, my, x + w - 58, y + 72, 50, 14)) {
            s.enabled = !s.enabled;
            return;
        }
        int ky = y + b[3] - 22;
        // Save is live only when waypoints are writable, matching the note drawn in its place
        // otherwise.
        if (JmWaypoints.writable() && in(mx, my, x + 8, ky, 50, 14)) {
            save(s);
        } else if (in(mx, my, x + w - 58, ky, 50, 14)) {
            s.overlay = 0;
        } else if (JmWaypoints.writable() && s.editing != null && in(mx, my, x + w / 2 - 25, ky, 50, 14)) {
            // Delete closes the editor whether or not it succeeded. The toast reports which.
            toast(s, JmWaypoints.delete(s.editing) ? "gui.bsp_core.tracking.wp.deleted" : "gui.bsp_core.tracking.wp.failed");
            s.overlay = 0;
        }
    }

    private static void managerClick(State s, double mx, double my) {
        Minecraft mc = Minecraft.m_91087_();
        int x = s.x + 6, y = s.y + 6, w = s.w - 12, h = s.h - 12;
        // Close button in the manager's top-right corner.
        if (in(mx, my, x + w - 16, y + 3, 13, 13)) {
            s.overlay = 0;
            return;
        }
        List<JmWaypoints.Wp> list = JmWaypoints.list(mc.f_91073_.m_46472_());
        boolean can = JmWaypoints.writable();
        int rows = Math.max(1, (h - 24) / 13);
        int keysW = can ? 80 : 0;
        // Within each row the three keys are tested before the row body, so pressing a key does
        // not also pan to that waypoint.
        for (int i = 0; i < rows && i + s.scroll < list.size(); i++) {
            JmWaypoints.Wp wp = list.get(i + s.scroll);
            int ry = y + 20 + i * 13;
            int bx = x + w - 6 - keysW;
            if (can && in(mx, my, bx, ry, 24, 12)) {
                // Toggles the enabled state in place, keeping every other value. The result is not
                // shown.
                JmWaypoints.update(wp, wp.name(), wp.rawX(), wp.y(), wp.rawZ(), wp.color(), !wp.enabled());
                return;
            }
            if (can && in(mx, my, bx + 26, ry, 26, 12)) {
                // Opening the editor for an existing waypoint ignores the coordinates passed in,
                // so zeros are enough.
                edit(s, wp, 0, 0, 0);
                return;
            }
            if (can && in(mx, my, bx + 54, ry, 24, 12)) {
                toast(s, JmWaypoints.delete(wp) ? "gui.bsp_core.tracking.wp.deleted" : "gui.bsp_core.tracking.wp.failed");
                return;
            }
            // A click on the row body centres the map on the waypoint, stops following and closes
            // the manager.
            if (in(mx, my, x + 2, ry, w - 4, 12)) {
                s.follow = false;
                s.cx = wp.x() + 0.5;
                s.cz = wp.z() + 0.5;
                s.overlay = 0;
                return;
            }
        }
    }

    /** Pan by one frame's delta, in screen pixels. */
    public static void drag(State s, double dx, double dy) {
        // Panning is off while an overlay is open, so dragging over the editor or manager never
        // moves the map.
        if (s.overlay != 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // In the fallback, cx and cz are offsets in blocks and zoom is blocks per pixel. A 10 px
        // drag at zoom 2 moves the offset by 20 blocks.
        if (JmTiles.worldDir() == null) {
            s.cx -= dx * s.zoom;
            s.cz -= dy * s.zoom;
            return;
        }
        // The first drag out of follow mode seeds the centre with the player's m_20185_ and
        // m_20189_ values, so the view continues from where it was.
        if (s.follow) {
            s.follow = false;
            s.cx = mc.f_91074_.m_20185_();
            s.cz = mc.f_91074_.m_20189_();
        }
        double sc = scale(s);
        // Dividing by sc turns pixels into blocks. At 0.5 px per block, a 10 px drag pans 20
        // blocks, against the drag so the map follows the cursor.
        s.cx -= dx / sc;
        s.cz -= dy / sc;
    }

    /** Wheel input: scrolls the waypoint manager, otherwise zooms about the view centre. */
    public static void scroll(State s, double delta) {
        if (s.overlay == 2) {
            // Scrolling the wheel up (positive delta) moves the list up one row. The lower bound
            // is applied here and the upper bound when manager next draws.
            s.scroll = Math.max(0, s.scroll - (int) Math.signum(delta));
            return;
        }
        if (s.overlay != 0) {
            return;
        }
        if (JmTiles.worldDir() == null) {
            // Wheel up halves blocks per pixel down to 1, and wheel down doubles it up to 8, so
            // starting at 2 the steps are 1 in and 4 then 8 out.
            s.zoom = delta > 0 ? Math.max(1, s.zoom / 2) : Math.min(8, s.zoom * 2);
            return;
        }
        // The tile scale steps one index per wheel notch, clamped to the ends of SCALES.
        s.scale = Math.max(0, Math.min(SCALES.length - 1, s.scale + (delta > 0 ? 1 : -1)));
    }

    /**
     * Keybinds, by GLFW keycode. {@code N} opens the waypoint manager, {@code B} a new waypoint at the cursor, and
     * {@code [} toggles day/night.
     */
    public static boolean key(State s, int key, int scan, int mods, double mx, double my) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns unconsumed when there is no level or player, or in fallback mode, which takes no
        // keys.
        if (mc.f_91073_ == null || mc.f_91074_ == null || JmTiles.worldDir() == null) {
            return false;
        }
        // The editor consumes every key while open, so typing a name cannot trigger the map
        // shortcuts below.
        if (s.overlay == 1) {
            switch (key) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> s.overlay = 0;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> {
                    if (JmWaypoints.writable()) {
                        save(s);
                    }
                }
                // Shift+Tab adds 3, which modulo 4 is one step back. From the name field (0) it
                // lands on Z (3).
                case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> s.focus = (s.focus + ((mods & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0 ? 3 : 1)) % 4;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> {
                    String f = s.field[s.focus];
                    if (!f.isEmpty()) {
                        s.field[s.focus] = f.substring(0, f.length() - 1);
                    }
                }
                default -> {
                }
            }
            return true;
        }
        // The manager also consumes every key. N closes it as well as Escape, so the same key
        // opens and closes it.
        if (s.overlay == 2) {
            switch (key) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_N, org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> s.overlay = 0;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> s.scroll++;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> s.scroll = Math.max(0, s.scroll - 1);
                default -> {
                }
            }
            return true;
        }
        // Each arrow press moves 16·sc screen pixels, which drag divides by sc again, so every
        // press pans exactly 16 blocks whatever the zoom.
        double sc = scale(s);
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_SUBTRACT -> s.scale = Math.max(0, s.scale - 1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ADD -> s.scale = Math.min(SCALES.length - 1, s.scale + 1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_N -> s.overlay = 2;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_BRACKET -> s.night = !s.night;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_F -> s.follow = true;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_B -> {
                int[] b = blockAt(s, mx, my);
                edit(s, null, b[0], b[1], b[2]);
                // For 150 ms typed characters are ignored, so the B press that opened the editor
                // is not typed into the name field.
                s.ignoreCharsUntil = System.currentTimeMillis() + 150;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> drag(s,
                    key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT ? 16 * sc : key == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? -16 * sc : 0,
                    key == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? 16 * sc : key == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? -16 * sc : 0);
            default -> {
                // Unhandled keys return false so the caller can pass them on.
                return false;
            }
        }
        return true;
    }

    /** Route typed characters to the focused editor field. Swallowed entirely while the editor is open. */
    public static boolean charTyped(State s, char c) {
        if (s.overlay != 1) {
            // With no overlay the character is not consumed. The manager swallows characters
            // without using them.
            return s.overlay != 0;
        }
        if (System.currentTimeMillis() < s.ignoreCharsUntil) {
            // The press that opened the editor is still in flight as a char.
            s.ignoreCharsUntil = 0;
            return true;
        }
        // Control characters below 32 and the character 0xA7 are dropped but still consumed.
        if (c < 32 || c == 0xA7) {
            return true;
        }
        // The name takes up to 48 characters of any kind. Coordinates take only digits and '-', up
        // to 9 characters, so a value never exceeds int range; a misplaced '-' is caught later by
        // save's parse.
        if (s.focus == 0) {
            if (s.field[0].length() < 48) {
                s.field[0] += c;
            }
        } else if (Character.isDigit(c) || c == '-') {
            if (s.field[s.focus].length() < 9) {
                s.field[s.focus] += c;
            }
        }
        return true;
    }

    /** Open JourneyMap's own fullscreen map, by reflection, when JourneyMap is loaded. */
    public static void openJourneyMap() {
        // Does nothing unless a mod with id journeymap is loaded.
        if (!ModList.get().isLoaded("journeymap")) {
            return;
        }
        // The UI is looked up by class name, static INSTANCE field and method name at run time.
        // Any failure on the way is logged as a warning and swallowed.
        try {
            Class<?> ui = Class.forName("journeymap.client.ui.UIManager");
            Object instance = ui.getField("INSTANCE").get(null);
            ui.getMethod("getOrOpenFullscreenMap").invoke(instance);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core could not open JourneyMap's map ({})", e.toString());
        }
    }

    // -- Chunk fallback -----------------------------------------------------------------------------------------------

    /**
     * Per-column colour cache, keyed by chunk, with the chunk's 256 columns in one array. Columns are re-read after
     * {@link #STALE_MS}.
     */
    private static final Map<Long, int[]> CHUNKS = new HashMap<>();
    /**
     * When each chunk's column array was read, with the same key as CHUNKS. colour compares it
     * with STALE_MS.
     */
    private static final Map<Long, Long> READ = new HashMap<>();
    /**
     * Age in milliseconds after which a loaded chunk's columns are read again.
     */
    private static final long STALE_MS = 5000;

    /** The fallback's textures, one per view, reused while the view keeps its size. */
    private static final Map<Object, Cached> TEXTURES = new WeakHashMap<>();

    /** Separate entry for the centred map, so it needs no state of its own. */
    private static final Object CENTRED = new Object();

    /**
     * Counter for unique texture ids. It only grows, so every Cached gets its own holo_map_N.
     */
    private static int made;

    /** A map texture, rebuilt only when its key changes or it goes stale. */
    private static final class Cached {
        /**
         * Its pixel buffer is rewritten in full by build and then uploaded.
         */
        final DynamicTexture tex;
        final ResourceLocation id;
        final int w, h;
        /**
         * Time of the last build. Callers compare it with their own refresh intervals.
         */
        long builtMs;
        /**
         * Starts empty, so the first key always differs and forces a build.
         */
        String key = "";

        Cached(int w, int h) {
            this.w = w;
            this.h = h;
            this.tex = new DynamicTexture(w, h, false);
            this.id = new ResourceLocation("bsp_core", "holo_map_" + (made++));
            // Passes the texture and its id to m_118495_ on the object from m_91097_, so draws can
            // then blit it by id.
            Minecraft.m_91087_().m_91097_().m_118495_(id, tex);
        }
    }

    /**
     * Reuses the owner's texture while the size is unchanged. A new size passes the old id to
     * m_118513_ and makes a fresh one, so resizing a view yields a new holo_map_N.
     */
    private static Cached texture(Object owner, int w, int h) {
        Cached c = TEXTURES.get(owner);
        if (c != null && c.w == w && c.h == h) {
            return c;
        }
        if (c != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(c.id);
        }
        c = new Cached(w, h);
        TEXTURES.put(owner, c);
        return c;
    }

    private static void drawChunks(GuiGraphics g, int x, int y, int w, int h, State s, boolean tools, int mx, int my) {
        Minecraft mc = Minecraft.m_91087_();
        Hud.rect(g, x, y, w, h, 0xFF05070A);

        Cached c = texture(s, w, h);
        // The world centre is the player's position plus the State's offset.
        double cx = mc.f_91074_.m_20185_() + s.cx, cz = mc.f_91074_.m_20189_() + s.cz;
        // Rounding the centre to zoom-sized steps keeps the key the same for moves smaller than
        // about one map pixel. At zoom 2, centres 101 and 101.9 both give 51.
        String key = Math.round(cx / s.zoom) + "," + Math.round(cz / s.zoom) + "," + s.zoom + ","
                + mc.f_91073_.m_46472_().m_135782_();
        long now = System.currentTimeMillis();
        // A changed key triggers a rebuild only if more than 200 ms have passed, and any texture
        // older than one second is rebuilt anyway. Both rules keep the w×h pixel loop from running
        // every frame.
        if (((!key.equals(c.key)) && now - c.builtMs > 200) || now - c.builtMs > 1000) {
            build(mc.f_91073_, c, cx, cz, s.zoom);
            c.key = key;
            c.builtMs = now;
        }
        // The whole texture is drawn 1:1 over the view.
        g.m_280163_(c.id, x, y, 0, 0, w, h, w, h);

        // Player marker, drawn live so it moves between rebuilds.
        int ax = x + w / 2 + (int) Math.round(-s.cx / s.zoom);
        int ay = y + h / 2 + (int) Math.round(-s.cz / s.zoom);
        if (ax >= x && ax < x + w && ay >= y && ay < y + h) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ax, ay, 0);
            // Rotates by the player's m_146908_ value plus 180 degrees, then draws the same white
            // arrow as drawSelf's fallback, with a 1×4 red bar through its middle.
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(mc.f_91074_.m_146908_() + 180));
            for (int r = 0; r < 6; r++) {
                Hud.rect(g, -r / 2, -3 + r, r + 1, 1, 0xFFFFFFFF);
            }
            Hud.rect(g, 0, -2, 1, 4, 0xFFE03A2A);
            g.m_280168_().m_85849_();
        }

        if (tools) {
            // The fourth key, J, opens JourneyMap and is drawn only when that mod is loaded.
            // chunkClick still tests its slot, and openJourneyMap then does nothing.
            String[] keys = {"+", "-", "o", ModList.get().isLoaded("journeymap") ? "J" : ""};
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].isEmpty()) {
                    continue;
                }
                // The keys form a column 13 px in from the right edge at a 13 px pitch. chunkClick
                // uses the same positions.
                int kx = x + w - 13, ky = y + 3 + i * 13;
                Hud.rect(g, kx, ky, 11, 11, 0xD8141414);
                Hud.outline(g, kx, ky, 11, 11, mx >= kx && mx < kx + 11 && my >= ky && my < ky + 11
                        ? 0xFFE8E8E8 : 0xFF777777);
                Hud.small(g, keys[i], kx + 5.5f - Hud.smallWidth(keys[i]) / 2, ky + 3, 0xFFFFFFFF);
            }
        }
    }

    private static boolean chunkClick(State s, double mx, double my) {
        // "+" halves blocks per pixel (down to 1), "-" doubles it (up to 8), and "o" clears the
        // offset so the map recentres on the player.
        for (int i = 0; i < 4; i++) {
            int kx = s.x + s.w - 13, ky = s.y + 3 + i * 13;
            if (mx >= kx && mx < kx + 11 && my >= ky && my < ky + 11) {
                switch (i) {
                    case 0 -> s.zoom = Math.max(1, s.zoom / 2);
                    case 1 -> s.zoom = Math.min(8, s.zoom * 2);
                    case 2 -> {
                        s.cx = 0;
                        s.cz = 0;
                    }
                    default -> openJourneyMap();
                }
                return true;
            }
        }
        // Clicks off the four keys are left unconsumed.
        return false;
    }

    /**
     * Draw the seen-chunk map centred on {@code (cx, cz)} with no controls. {@code zoom} is blocks per pixel. The
     * texture is cached and rebuilt when the centre, zoom or dimension changes, or every two seconds.
     */
    public static void drawCentred(GuiGraphics g, int x, int y, int w, int h, double cx, double cz, int zoom) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a level is needed, since the centre comes from the caller and no player marker is
        // drawn.
        if (mc.f_91073_ == null || w < 8 || h < 8) {
            return;
        }
        // Every caller shares the single CENTRED entry. A call with another size replaces the
        // texture, and a call with another centre rebuilds it.
        Cached c = texture(CENTRED, w, h);
        // Unlike drawChunks, the centre is rounded to whole blocks rather than zoom steps, so any
        // block of movement rebuilds.
        String key = Math.round(cx) + "," + Math.round(cz) + "," + zoom + "," + mc.f_91073_.m_46472_().m_135782_();
        long now = System.currentTimeMillis();
        if (!key.equals(c.key) || now - c.builtMs > 2000) {
            build(mc.f_91073_, c, cx, cz, zoom);
            c.key = key;
            c.builtMs = now;
        }
        g.m_280163_(c.id, x, y, 0, 0, w, h, w, h);
    }

    /** Rebuild the map into the given cache, centred on world (cx, cz), one pixel per {@code zoom} blocks. */
    private static void build(ClientLevel level, Cached c, double cx, double cz, int zoom) {
        NativeImage img = c.tex.m_117991_();
        // Nothing is drawn into the texture when it has no pixel buffer.
        if (img == null) {
            return;
        }
        // All pixels of one build share one timestamp, so they agree on which chunks count as
        // stale.
        long now = System.currentTimeMillis();
        for (int py = 0; py < c.h; py++) {
            for (int px = 0; px < c.w; px++) {
                // Pixels map to world blocks around the centre. For a 100 px wide texture at zoom
                // 2 with cx 0, pixel 0 is block -100 and pixel 50 is block 0.
                int bx = (int) Math.floor(cx + (px - c.w / 2.0) * zoom);
                int bz = (int) Math.floor(cz + (py - c.h / 2.0) * zoom);
                img.m_84988_(px, py, abgr(colour(level, bx, bz, now)));
            }
        }
        // Uploads the rewritten pixels so the next blit shows them.
        c.tex.m_117985_();
    }

    /** ARGB colour of the surface column at a block, served from the chunk cache where possible. */
    private static int colour(ClientLevel level, int bx, int bz, long now) {
        int chx = bx >> 4, chz = bz >> 4;
        // Chunk x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x: chunk (1, -1) gives 0x1FFFFFFFF.
        long key = ((long) chx << 32) ^ (chz & 0xffffffffL);
        int[] cols = CHUNKS.get(key);
        Long read = READ.get(key);
        // The chunk is read again when it was never read or its reading is older than STALE_MS.
        if (cols == null || read == null || now - read > STALE_MS) {
            if (!level.m_7232_(chx, chz)) {
                // Unloaded: keep showing the last reading if there was one, otherwise a dark pixel rather than
                // punching a hole in the map.
                return cols == null ? 0xFF101418 : cols[(bz & 15) * 16 + (bx & 15)];
            }
            // A fresh read replaces the array and resets its age.
            cols = readChunk(level, chx, chz);
            CHUNKS.put(key, cols);
            READ.put(key, now);
            // Bound the cache so a very large explored area does not grow without limit (~1 KB per chunk).
            if (CHUNKS.size() > 16384) {
                CHUNKS.clear();
                READ.clear();
            }
        }
        // Masking with 15 gives the column within the chunk, even for negative blocks: block -1 is
        // column 15. Rows are laid out by z, then x.
        return cols[(bz & 15) * 16 + (bx & 15)];
    }

    /** Read every column of a chunk once, so a frame's pixels cost array lookups rather than block reads. */
    private static int[] readChunk(ClientLevel level, int chx, int chz) {
        // Holds 256 opaque ARGB colours, one per column, at index z·16 + x.
        int[] out = new int[256];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = (chx << 4) + x, wz = (chz << 4) + z;
                // WORLD_SURFACE height minus one gives the top block of the column.
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                m.m_122178_(wx, y, wz);
                BlockState st = level.m_8055_(m);
                MapColor mc = st.m_284242_(level, m);
                // One MapColor, f_283808_, is drawn as the fixed dark colour. Every other MapColor
                // uses its f_283871_ value.
                int rgb = mc == MapColor.f_283808_ ? 0x101418 : mc.f_283871_;
                // Shade by the height step to the north, except on fluids.
                int north = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz - 1) - 1;
                float shade = y > north ? 1.12f : (y < north ? 0.82f : 1.0f);
                // When the block's fluid state is not empty, the shading is undone so water
                // surfaces stay flat.
                if (!st.m_60819_().m_76178_()) {
                    shade = 1.0f;
                }
                // Alpha is forced to full, so the cached value can go straight to abgr.
                out[z * 16 + x] = 0xFF000000 | scaleColour(rgb, shade);
            }
        }
        return out;
    }

    /**
     * Each channel is scaled and capped at 255. For example, 0xF0 × 1.12 = 268.8, which gives 255.
     */
    private static int scaleColour(int rgb, float k) {
        int r = Math.min(255, (int) (((rgb >> 16) & 255) * k));
        int g = Math.min(255, (int) (((rgb >> 8) & 255) * k));
        int b = Math.min(255, (int) ((rgb & 255) * k));
        return (r << 16) | (g << 8) | b;
    }

    /** Swap the red and blue channels, for NativeImage's ABGR layout. */
    private static int abgr(int argb) {
        // Keeps alpha and green and swaps red with blue. 0xFF112233 becomes 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 255) | (argb & 255) << 16;
    }

    /** Clear every cache. */
    public static void clear() {
        // Drops the chunk colours and the JmTiles and JmWaypoints caches. The resource, icon and
        // texture caches are left as they are.
        CHUNKS.clear();
        READ.clear();
        JmTiles.clear();
        JmWaypoints.clear();
    }
}
