package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.BSPCore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;

/**
 * Shows JourneyMap's fullscreen map inside a box: a pooled Fullscreen screen is laid out at the
 * box's size, drawn into a texture and blitted into the box, and the input that lands on the box is
 * forwarded to it.
 *
 * <p>Everything here is reflection against JourneyMap's classes. If any of it fails, the boxes show
 * BSP-Core's map instead and JourneyMap is tried again after {@link #RETRY_MS}; after
 * {@link #MAX_FAILURES} failures within {@link #WINDOW_MS} it is given up until {@link #clear}.
 */
public final class JourneyMapView {

    private static final String FULLSCREEN = "journeymap.client.ui.fullscreen.Fullscreen";

    /** null until first checked. */
    private static Boolean present;
    private static boolean failed;
    /** Wall-clock; nothing is tried before it passes. */
    private static long retryAtMs;

    /**
     * The order matters: POOLS and EMBEDS are arrays of three indexed by ordinal.
     */
    public enum Host { SCREEN, POPOUT, PIN }

    /** Recent failures, pruned to {@link #WINDOW_MS}; reaching {@link #MAX_FAILURES} gives up. */
    private static final ArrayDeque<Long> FAILURES = new ArrayDeque<>();
    private static final long RETRY_MS = 5_000;
    private static final long WINDOW_MS = 5 * 60_000;
    private static final int MAX_FAILURES = 3;

    /** Screens dropped from the pools after a failure. Weak, so it never grows for the life of a
     *  client. */
    private static final Set<Screen> RETIRED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static Class<?> fullscreenClass;
    private static Field buttonsVisible;
    private static Field fbW, fbH, scrW, scrH, guiW, guiH, guiScale, mouseX, mouseY;
    private static Field renderables;
    /** JmUI's stack of screens to return to; null when it cannot be found. */
    private static Field returnStack;
    /** Optional Fullscreen methods; null when missing. */
    private static Method chatOpen, searchFocused, refreshState;
    private static Class<?> layeredClass;

    /** One reusable Fullscreen screen. {@code w} and {@code h} are the size it was last laid out
     *  at, -1 when none. */
    private static final class HostScreen {
        Screen screen;

        /** A JourneyMap screen opened over this one, kept in its place. */
        Screen layer;

        /** The box this screen currently serves; null when it is free. */
        GridModel.Box owner;
        int w = -1, h = -1;
        long drawnMs;
    }

    /** One pool per host, indexed by {@link Host}. */
    @SuppressWarnings("unchecked")
    private static final List<HostScreen>[] POOLS = new List[]{
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    /** One box's embed. */
    private static final class Embed {
        HostScreen hs;
        TextureTarget target;
        int pxW, pxH;
        /** The guiScale the screen is laid out for, and the window sizes it sees. */
        int jmScale, guiW, guiH, scrW, scrH;
        double x, y, hostScale = 1, ratio = 1;
        long drawnMs;
        boolean mouseDown;
        /** Last host-space cursor, where {@link #endDrags} delivers its release. */
        double lastMx, lastMy;
    }

    /** One map of embeds per host, indexed by {@link Host}. */
    @SuppressWarnings("unchecked")
    private static final Map<GridModel.Box, Embed>[] EMBEDS = new Map[]{
            new IdentityHashMap<>(), new IdentityHashMap<>(), new IdentityHashMap<>()};

    /** For a pooled screen that handed the game over to a screen JourneyMap opened: the screen to
     *  open instead when it is reopened, or null when the screen it was opened over was a closed
     *  container. */
    private static final Map<Screen, Screen> RETURN_TO = new IdentityHashMap<>();

    /** The embed the screen was last drawn or refreshed for. */
    private static Embed laidOutFor;
    /** Open swaps; screen openings inside one are not redirected. */
    private static int swapDepth;
    /** Sweep throttle. */
    private static int ticks;

    private JourneyMapView() {}

    public static boolean active() {
        // Looked up once; a failed setUp keeps it false for the session, and clear does not reset
        // it.
        if (present == null) {
            present = ModList.get().isLoaded("journeymap") && setUp();
        }
        // Also false while a failure's backoff runs or after giving up.
        return present && !failed && System.currentTimeMillis() >= retryAtMs;
    }

    private static boolean setUp() {
        try {
            fullscreenClass = Class.forName(FULLSCREEN);
            if (!Screen.class.isAssignableFrom(fullscreenClass)) {
                throw new ClassCastException(FULLSCREEN + " is not a screen");
            }
            // Throws here, not on the first draw, when no public no-argument constructor exists.
            fullscreenClass.getConstructor();
            buttonsVisible = fullscreenClass.getDeclaredField("buttonsVisible");
            buttonsVisible.setAccessible(true);
            fbW = ObfuscationReflectionHelper.findField(Window.class, "f_85361_");
            fbH = ObfuscationReflectionHelper.findField(Window.class, "f_85362_");
            scrW = ObfuscationReflectionHelper.findField(Window.class, "f_85359_");
            scrH = ObfuscationReflectionHelper.findField(Window.class, "f_85360_");
            guiW = ObfuscationReflectionHelper.findField(Window.class, "f_85363_");
            guiH = ObfuscationReflectionHelper.findField(Window.class, "f_85364_");
            guiScale = ObfuscationReflectionHelper.findField(Window.class, "f_85365_");
            mouseX = ObfuscationReflectionHelper.findField(MouseHandler.class, "f_91507_");
            mouseY = ObfuscationReflectionHelper.findField(MouseHandler.class, "f_91508_");
            renderables = ObfuscationReflectionHelper.findField(Screen.class, "f_169369_");
            // Each optional lookup falls back to null without failing the setup.
            try {
                returnStack = Class.forName("journeymap.client.ui.component.screens.JmUI")
                        .getField("returnDisplayStack");
            } catch (ReflectiveOperationException | LinkageError e) {
                returnStack = null;
            }
            try {
                chatOpen = fullscreenClass.getMethod("isChatOpen");
                searchFocused = fullscreenClass.getMethod("isSearchFocused");
            } catch (ReflectiveOperationException | LinkageError e) {
                chatOpen = searchFocused = null;
            }
            try {
                layeredClass = Class.forName("journeymap.api.v2.client.ui.component.LayeredScreen");
            } catch (ReflectiveOperationException | LinkageError e) {
                layeredClass = null;
            }
            try {
                refreshState = fullscreenClass.getDeclaredMethod("refreshState");
                refreshState.setAccessible(true);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                refreshState = null;
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            BSPCore.LOGGER.warn("Holo Grid: JourneyMap's map cannot be shown in a box ({}); "
                    + "the box shows BSP-Core's map instead", e.toString());
            return false;
        }
    }

    /** Drops every embed and pooled screen, then backs off for {@link #RETRY_MS}, or gives up after
     *  {@link #MAX_FAILURES} failures within {@link #WINDOW_MS}. */
    private static void fail(Throwable e) {
        long now = System.currentTimeMillis();
        // A failure while already given up or backing off is not counted, so a burst of failing
        // calls in one frame counts once.
        if (failed || now < retryAtMs) return;
        // Recorded before pruning, so this failure always counts toward the limit.
        FAILURES.addLast(now);
        while (!FAILURES.isEmpty() && now - FAILURES.peekFirst() > WINDOW_MS) FAILURES.removeFirst();
        for (Map<GridModel.Box, Embed> map : EMBEDS) {
            map.values().forEach(JourneyMapView::dispose);
            map.clear();
        }
        for (List<HostScreen> pool : POOLS) {
            // remembered so their reopening is still redirected
            for (HostScreen hs : pool) RETIRED.add(hs.screen);
            pool.clear();
        }
        laidOutFor = null;
        if (FAILURES.size() >= MAX_FAILURES) {
            failed = true;
            BSPCore.LOGGER.error("Holo Grid: JourneyMap's map failed in a box {} times in five "
                    + "minutes; the boxes show BSP-Core's map until the next login",
                    FAILURES.size(), e);
        } else {
            retryAtMs = now + RETRY_MS;
            if (FAILURES.size() == 1) {
                BSPCore.LOGGER.warn("Holo Grid: JourneyMap's map failed in a box; BSP-Core's map is "
                        + "shown and JourneyMap is tried again in 5 s", e);
            } else {
                BSPCore.LOGGER.warn("Holo Grid: JourneyMap's map failed in a box again ({}); "
                        + "trying again in 5 s", e.toString());
            }
        }
    }

    /** Whether the map was given up until the next {@link #clear}. */
    public static boolean gaveUp() {
        return failed;
    }

    /** Whether a failure is holding {@link #active} off. */
    public static boolean recovering() {
        return present != null && present && (failed || System.currentTimeMillis() < retryAtMs);
    }

    /** The host being drawn in right now. */
    static Host host() {
        if (Popout.drawing) return Host.POPOUT;
        return Minecraft.m_91087_().f_91080_ == null ? Host.PIN : Host.SCREEN;
    }

    /** Draws JourneyMap's map into the box; false when the box must draw its own. The cursor is in
     *  the host's space. */
    public static boolean draw(GuiGraphics g, GridModel.Box box, int x, int y, int w, int h,
                               int mx, int my) {
        if (!active()) return false;
        Minecraft mc = Minecraft.m_91087_();
        Host host = host();
        // Boxes under 8 units, or drawn with no player or level, drop their embed and texture and
        // draw their own map.
        if (w < 8 || h < 8 || mc.f_91074_ == null || mc.f_91073_ == null) {
            forget(host, box);
            return false;
        }
        double hostScale, ratio;
        RenderTarget hostTarget;
        if (host == Host.POPOUT) {
            hostScale = Popout.scale();
            ratio = Popout.pixelRatio();
            hostTarget = Popout.target();
        } else {
            Window win = mc.m_91268_();
            hostScale = win.m_85449_();
            // 1 when the divisor is zero.
            ratio = win.m_85443_() > 0 ? (double) win.m_85441_() / win.m_85443_() : 1;
            hostTarget = mc.m_91385_();
        }
        if (hostTarget == null) return false;
        g.m_280262_(); // what was queued before us must paint first
        Embed e = EMBEDS[host.ordinal()].computeIfAbsent(box, k -> new Embed());
        try {
            HostScreen hs = screenFor(host, box);
            e.hs = hs;
            // Pixel size of the box: 100 units at host scale 2.5 gives 250 px, never below 1.
            int pxW = Math.max(1, (int) Math.round(w * hostScale));
            int pxH = Math.max(1, (int) Math.round(h * hostScale));
            e.x = x;
            e.y = y;
            e.hostScale = hostScale;
            e.ratio = ratio;
            // A new texture is made or resized only when the pixel size changes or none exists.
            if (pxW != e.pxW || pxH != e.pxH || e.target == null) size(e, pxW, pxH, hostScale);
            // The pooled screen may have last served another box or another size; it is laid out
            // again only when its size differs from this embed's.
            boolean layout = hs.w != e.guiW || hs.h != e.guiH;
            hs.w = e.guiW;
            hs.h = e.guiH;
            render(mc, e, host, layout, mx, my, hostTarget);
            blit(g, e, x, y, w, h);
            e.drawnMs = hs.drawnMs = System.currentTimeMillis();
        } catch (Throwable t) {
            fail(t);
            // Rebinds the host's target so the rest of the frame draws where the host expects,
            // whichever step failed.
            hostTarget.m_83947_(true);
            return false;
        }
        // Reached only after a successful draw; the sweeper tick covers the rest.
        sweep();
        return true;
    }

    /** The screen serving this box: the one it already owns, else a free one or one whose owner
     *  has not drawn for half a second, else a new one. */
    private static HostScreen screenFor(Host host, GridModel.Box box) throws ReflectiveOperationException {
        List<HostScreen> pool = POOLS[host.ordinal()];
        long now = System.currentTimeMillis();
        for (HostScreen hs : pool) if (hs.owner == box) {
            // drop focus after a pause, or whenever the map's controls are off
            if (now - hs.drawnMs > 1000 || !BSPClientConfig.holoMapControls()) {
                hs.screen.m_7522_(null);
            }
            return hs;
        }
        for (HostScreen hs : pool) {
            // Another box's screen is taken only after half a second undrawn, so two boxes drawn
            // every frame each keep their own.
            if (hs.owner != null && now - hs.drawnMs <= 500) continue;
            hs.owner = box;
            // the previous owner's layer does not pass to the new one
            hs.layer = null;
            hs.screen.m_7522_(null);
            return hs;
        }
        HostScreen hs = new HostScreen();
        // The constructor setUp checked for.
        hs.screen = (Screen) fullscreenClass.getConstructor().newInstance();
        hs.owner = box;
        hs.drawnMs = now;
        pool.add(hs);
        popReturn(null);
        return hs;
    }

    /** Pops {@code s} off JourneyMap's return stack if it is on top. */
    private static void popReturn(Screen s) {
        try {
            if (returnStack != null && returnStack.get(null) instanceof Stack<?> stack
                    && !stack.isEmpty() && stack.peek() == s) stack.pop();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Whether {@code s} is one of the pooled or retired screens. */
    private static boolean pooled(Screen s) {
        if (RETIRED.contains(s)) return true;
        for (List<HostScreen> pool : POOLS) for (HostScreen hs : pool) {
            if (hs.screen == s) return true;
        }
        return false;
    }

    private static void forget(Host host, GridModel.Box box) {
        Embed e = EMBEDS[host.ordinal()].remove(box);
        if (e != null) dispose(e);
    }

    /**
     * Derives the embed's sizes from its pixel size; an existing texture is resized rather than
     * replaced.
     */
    private static void size(Embed e, int pxW, int pxH, double hostScale) {
        e.pxW = pxW;
        e.pxH = pxH;
        // the largest guiScale up to the host's that still leaves the screen 560 wide
        int js = Math.max(1, (int) Math.round(hostScale));
        while (js > 1 && pxW / js < 560) js--;
        // Example: host scale 3 and a box 1200 px wide try 3 (1200 / 3 = 400, under 560), then
        // settle on 2, giving guiW = ceil(1200 / 2) = 600. A box under 1120 px ends at 1, and a
        // box under 560 px is still laid out at 1, only narrower.
        e.jmScale = js;
        // Rounding up keeps the laid-out area covering every pixel of the texture; 1201 px at
        // scale 2 gives 601.
        e.guiW = (int) Math.ceil((double) pxW / js);
        e.guiH = (int) Math.ceil((double) pxH / js);
        // The window sizes the screen sees are the pixel size divided by the host's pixel ratio;
        // with ratio 2, 1200 px becomes 600.
        e.scrW = Math.max(1, (int) Math.round(pxW / e.ratio));
        e.scrH = Math.max(1, (int) Math.round(pxH / e.ratio));
        if (e.target == null) e.target = new TextureTarget(pxW, pxH, true, Minecraft.f_91002_);
        else e.target.m_83941_(pxW, pxH, Minecraft.f_91002_);
    }

    /** Draw the embed's screen into its texture: lay it out at this size, move the host's cursor
     *  into its space, and put everything back — projection, model view and every field we touched,
     *  whatever happened inside. */
    private static void render(Minecraft mc, Embed e, Host host, boolean layout, int mx, int my,
                               RenderTarget hostTarget) throws Exception {
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_(); // popped in the finally below
        e.target.m_83931_(0, 0, 0, 1);
        e.target.m_83954_(Minecraft.f_91002_);
        e.target.m_83947_(true);
        // a cursor off the box, and not dragging, is sent far off the map
        boolean hostHasMouse = e.mouseDown
                || mx >= e.x && my >= e.y && mx < e.x + e.pxW / e.hostScale && my < e.y + e.pxH / e.hostScale;
        // Far outside the screen, so nothing on the map reacts to a cursor that is not over it.
        double jx = hostHasMouse ? local(e, mx, e.x) : -10000;
        double jy = hostHasMouse ? local(e, my, e.y) : -10000;
        try {
            try (Swap s = new Swap(mc, e, host, jx, jy)) {
                try {
                    if (layout) {
                        // This gui size may exceed pxW / jmScale by under one unit, from the
                        // rounding up in size.
                        e.hs.screen.m_6575_(mc, e.guiW, e.guiH);
                        if (s.changed()) {
                            // its init opened another screen: only a SCREEN host may keep it
                            if (host != Host.SCREEN) s.undo();
                            // Nothing is drawn into the texture this frame; on a SCREEN host the
                            // new screen is left to Swap.close to keep as the game's.
                            return;
                        }
                        // The layer is laid out at the same size as the map under it.
                        if (e.hs.layer != null) e.hs.layer.m_6575_(mc, e.guiW, e.guiH);
                    }
                    // The projection spans pxW / jmScale by pxH / jmScale gui units with the
                    // origin top-left, and the model view below is moved to match its depth range.
                    RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                            0, (float) (e.pxW / (double) e.jmScale),
                            (float) (e.pxH / (double) e.jmScale), 0, 1000, ForgeHooksClient.getGuiFarPlane()),
                            VertexSorting.f_276633_);
                    mv.m_166856_();
                    mv.m_252880_(0, 0, 1000 - ForgeHooksClient.getGuiFarPlane());
                    RenderSystem.applyModelViewMatrix();
                    Lighting.m_84931_();
                    GuiGraphics jg = new GuiGraphics(mc, mc.m_91269_().m_110104_());
                    s.active().m_88315_(jg, (int) jx, (int) jy, mc.m_91296_());
                    jg.m_280262_();
                    // Recorded so input knows whether refreshState must run before the next event
                    // for another embed.
                    laidOutFor = e;
                    if (s.changed()) {
                        // JourneyMap closed the map from inside its own render
                        s.undo();
                        throw new IllegalStateException("JourneyMap closed its map while drawing it "
                                + "(its error is in the log above)");
                    }
                } catch (Throwable t) {
                    // put our screen back and drop what the failed draw left in the shared buffers
                    s.undo();
                    discardDrawing(mc);
                    throw t;
                }
            }
        } finally {
            // Runs whether or not drawing succeeded, putting back scissor, model view, projection
            // with its sorting, the host's target, and the blend and depth state the host draws
            // with.
            RenderSystem.disableScissor();
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            hostTarget.m_83947_(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
        }
    }

    /** Drops whatever a failed draw left in the shared buffers. */
    private static void discardDrawing(Minecraft mc) {
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            if (bb.m_85732_()) bb.m_231175_().m_231200_();
            mc.m_91269_().m_110104_().m_109911_();
        } catch (Throwable ignored) {
            // the cleanup must not mask the failure that caused it
        }
    }

    private static void blit(GuiGraphics g, Embed e, int x, int y, int w, int h) {
        RenderSystem.setShaderTexture(0, e.target.m_83975_());
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // The map is copied as it is, not blended with what lies under the box; blending is turned
        // back on for whatever the host draws next.
        RenderSystem.disableBlend();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // v is flipped: the target's texture is bottom-up
        bb.m_252986_(m, x, y, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(m, x, y + h, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(m, x + w, y + h, 0).m_7421_(1, 0).m_5752_();
        bb.m_252986_(m, x + w, y, 0).m_7421_(1, 1).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableBlend();
    }

    private static double local(Embed e, double m, double origin) {
        // Host units to the screen's gui units. Example: cursor 150, box at 50, host scale 3,
        // jmScale 2 gives (150 - 50) * 3 / 2 = 150.
        return (m - origin) * e.hostScale / e.jmScale;
    }

    /** Frees screens and disposes embeds that have not been drawn for ten seconds. */
    private static void sweep() {
        long now = System.currentTimeMillis();
        for (List<HostScreen> pool : POOLS) for (HostScreen hs : pool) {
            // Ten seconds undrawn frees the screen for any box; the previous owner's layer goes
            // with it.
            if (hs.owner != null && now - hs.drawnMs > 10_000) {
                hs.owner = null;
                hs.layer = null;
                // the next owner lays it out again
                hs.h = hs.w = -1;
            }
        }
        for (Map<GridModel.Box, Embed> map : EMBEDS) {
            Iterator<Map.Entry<GridModel.Box, Embed>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Embed e = it.next().getValue();
                // A texture ten seconds undrawn is released; drawing the box again builds a new
                // one through size.
                if (now - e.drawnMs > 10_000) {
                    dispose(e);
                    it.remove();
                }
            }
        }
    }

    private static void dispose(Embed e) {
        if (e.target != null) {
            e.target.m_83930_();
            e.target = null;
        }
        // So a disposed embed is never taken as the one the screen is laid out for.
        if (laidOutFor == e) laidOutFor = null;
    }

    /** Drops every embed and screen and resets the failure state. */
    public static void clear() {
        for (Map<GridModel.Box, Embed> map : EMBEDS) {
            map.values().forEach(JourneyMapView::dispose);
            map.clear();
        }
        for (List<HostScreen> pool : POOLS) {
            for (HostScreen hs : pool) {
                if (hs.w >= 0) { // only screens that were laid out are removed
                    try { hs.screen.m_7861_(); } catch (Throwable ignored) {}
                }
            }
            pool.clear();
        }
        RETURN_TO.clear();
        RETIRED.clear();
        laidOutFor = null;
        failed = false;
        retryAtMs = 0;
        FAILURES.clear();
    }

    /** Sweeps once a second, also while no box is drawn. */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Sweeper {
        private Sweeper() {}

        @SubscribeEvent
        public static void onJourneyMapSweep(TickEvent.ClientTickEvent event) {
            // At 20 ticks a second this sweeps once a second. present is checked so nothing sweeps
            // before setUp ran or without JourneyMap.
            if (event.phase == TickEvent.Phase.END && ++ticks % 20 == 0 && present != null && present) {
                sweep();
            }
        }
    }

    private interface Call { boolean run(Screen s); }

    /** The box's live embed, or null. */
    private static Embed at(Host host, GridModel.Box box) {
        if (!active()) return null;
        Embed e = EMBEDS[host.ordinal()].get(box);
        // An embed whose screen was taken by another box is not live, although its texture remains
        // until swept.
        return e != null && e.hs != null && e.target != null && e.hs.owner == box ? e : null;
    }

    /** Whether this box is showing JourneyMap's map. */
    public static boolean shown(Host host, GridModel.Box box) {
        return at(host, box) != null;
    }

    /** The box whose map is taking typed keys right now, or null. */
    public static GridModel.Box typing(Host host) {
        if (!active()) return null;
        long now = System.currentTimeMillis();
        for (HostScreen hs : POOLS[host.ordinal()]) {
            // Only a screen drawn in the last quarter second counts, so a box no longer shown
            // stops taking typed keys almost at once.
            if (hs.owner != null && now - hs.drawnMs < 250 && at(host, hs.owner) != null
                    && (hs.layer != null || call(chatOpen, hs.screen) || searchTyping(hs.screen))) {
                return hs.owner;
            }
        }
        return null;
    }

    /** Whether the focused widget is an {@link EditBox}, or a focused JourneyMap text box. */
    private static boolean searchTyping(Screen s) {
        return s.m_7222_() instanceof EditBox
                || (s.m_7222_() != null
                && s.m_7222_().getClass().getSimpleName().contains("TextBox") && call(searchFocused, s));
    }

    /** Whether Esc belongs to the map: a layer or its chat is open. */
    public static boolean takesEsc(Host host, GridModel.Box box) {
        Embed e = at(host, box);
        return e != null && (e.hs.layer != null || call(chatOpen, e.hs.screen));
    }

    /** Invokes a boolean getter; false when it is missing or fails. */
    private static boolean call(Method m, Screen s) {
        if (m == null || s == null) return false;
        try {
            // Anything but Boolean.TRUE, null included, reads as false.
            return Boolean.TRUE.equals(m.invoke(s));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /** Input forwarding; the cursor is in the host's space. */
    public static boolean mouseClicked(Host host, GridModel.Box box, double mx, double my, int button) {
        Embed e = at(host, box);
        if (e == null) return false;
        // Set before forwarding, so a drag or release that wanders off the box still reaches the
        // map.
        e.mouseDown = true;
        return input(e, host, mx, my, true, s -> s.m_6375_(local(e, mx, e.x), local(e, my, e.y), button));
    }

    public static boolean mouseDragged(Host host, GridModel.Box box, double mx, double my, int button,
                                       double dx, double dy) {
        Embed e = at(host, box);
        if (e == null || !e.mouseDown) return false;
        // Drag deltas get the same factor as positions, so a drag of 10 at host scale 3 and
        // jmScale 2 moves 15.
        double k = e.hostScale / e.jmScale;
        return input(e, host, mx, my, false,
                s -> s.m_7979_(local(e, mx, e.x), local(e, my, e.y), button, dx * k, dy * k));
    }

    public static boolean mouseReleased(Host host, GridModel.Box box, double mx, double my, int button) {
        Embed e = at(host, box);
        if (e == null || !e.mouseDown) return false;
        // Cleared before forwarding, so a release that fails does not leave the drag held.
        e.mouseDown = false;
        return input(e, host, mx, my, false, s -> s.m_6348_(local(e, mx, e.x), local(e, my, e.y), button));
    }

    public static boolean mouseScrolled(Host host, GridModel.Box box, double mx, double my, double delta) {
        Embed e = at(host, box);
        return e != null && input(e, host, mx, my, true,
                s -> s.m_6050_(local(e, mx, e.x), local(e, my, e.y), delta));
    }

    public static void mouseMoved(Host host, GridModel.Box box, double mx, double my) {
        Embed e = at(host, box);
        if (e != null) input(e, host, mx, my, false, s -> { s.m_94757_(local(e, mx, e.x), local(e, my, e.y)); return true; });
    }

    public static boolean keyPressed(Host host, GridModel.Box box, double mx, double my,
                                     int key, int scan, int modifiers) {
        Embed e = at(host, box);
        return e != null && input(e, host, mx, my, true, s -> s.m_7933_(key, scan, modifiers));
    }

    public static boolean charTyped(Host host, GridModel.Box box, double mx, double my,
                                    char c, int modifiers) {
        Embed e = at(host, box);
        if (e == null) return false;
        return input(e, host, mx, my, false, s -> s.m_5534_(c, modifiers));
    }

    /** Releases the drags the host abandoned, at the last cursor each one saw. */
    public static void endDrags(Host host) {
        if (!active()) return;
        // Copied because a failing input runs fail, which clears these maps during the loop.
        for (Embed e : new ArrayList<>(EMBEDS[host.ordinal()].values())) {
            if (!e.mouseDown || e.hs == null || e.target == null) continue;
            e.mouseDown = false;
            double mx = e.lastMx, my = e.lastMy;
            // Released as button 0 at the last cursor the embed saw.
            input(e, host, mx, my, false, s -> s.m_6348_(local(e, mx, e.x), local(e, my, e.y), 0));
        }
    }

    /**
     * Forward one piece of input: map the cursor into JourneyMap's space and deliver the event
     * inside a swap. A failure goes to {@link #fail}.
     */
    private static boolean input(Embed e, Host host, double mx, double my, boolean atSize, Call call) {
        // Stored before delivery, so endDrags can release here even if this call fails.
        e.lastMx = mx;
        e.lastMy = my;
        try {
            // The window's sizes, cursor and current screen are the embed's until the swap closes.
            try (Swap s = new Swap(Minecraft.m_91087_(), e, host, local(e, mx, e.x), local(e, my, e.y))) {
                try {
                    // the screen was last drawn or refreshed for another embed: refresh it for this
                    // one's size first
                    if (atSize && laidOutFor != e && refreshState != null) {
                        refreshState.invoke(e.hs.screen);
                        laidOutFor = e;
                    }
                    // Goes to the layer when one is open, else to the map.
                    return call.run(s.active());
                } catch (Throwable t) {
                    s.undo();
                    throw t;
                }
            }
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * Sets the window's sizes and cursor, JourneyMap's button flag and the current screen to the
     * embed's, and puts them back on close. A layer JourneyMap opened is kept on the screen; any
     * other screen it opened is kept as the game's, unless the swap was undone or the host cannot
     * keep one.
     */
    private static final class Swap implements AutoCloseable {
        private final Minecraft mc;
        private final HostScreen hs;
        private final Screen before;
        /** The screen made current for this swap: the layer if there is one, else the map. */
        private final Screen active;
        private final Host host;
        private final int sFbW, sFbH, sScrW, sScrH, sGuiW, sGuiH;
        private final double sScale, sMx, sMy;
        private final boolean sButtons;
        private final boolean wasGrabbed;
        /** Whether the map's buttons are shown during this swap. */
        private final boolean show;
        /** Widgets hidden for this swap, shown again on close. */
        private final java.util.List<AbstractWidget> hidden = new java.util.ArrayList<>();
        private boolean undo;

        Swap(Minecraft mc, Embed e, Host host, double jx, double jy) throws IllegalAccessException {
            this.mc = mc;
            this.hs = e.hs;
            this.host = host;
            this.active = e.hs.layer != null ? e.hs.layer : e.hs.screen;
            // PIN boxes never show the map's buttons; the other hosts follow the config.
            this.show = host != Host.PIN && BSPClientConfig.holoMapControls();
            if (!show) {
                // hide every visible widget among the screen's children and renderables
                java.util.List<Object> all = new java.util.ArrayList<>(hs.screen.m_6702_());
                if (renderables.get(hs.screen) instanceof java.util.List<?> r) all.addAll(r);
                for (Object o : all) {
                    if (o instanceof AbstractWidget a && a.f_93624_ && !hidden.contains(a)) hidden.add(a);
                }
            }

            Window w = mc.m_91268_();
            MouseHandler mh = mc.f_91067_;
            // Remembered so close can put the cursor grab back as it found it.
            this.wasGrabbed = mh.m_91600_();
            this.sFbW = fbW.getInt(w); this.sFbH = fbH.getInt(w);
            this.sScrW = scrW.getInt(w); this.sScrH = scrH.getInt(w);
            this.sGuiW = guiW.getInt(w); this.sGuiH = guiH.getInt(w);
            this.sScale = guiScale.getDouble(w);
            this.sMx = mouseX.getDouble(mh); this.sMy = mouseY.getDouble(mh);
            // A static flag, read and written with a null instance.
            this.sButtons = buttonsVisible.getBoolean(null);
            this.before = mc.f_91080_;

            fbW.setInt(w, e.pxW); fbH.setInt(w, e.pxH);
            scrW.setInt(w, e.scrW); scrH.setInt(w, e.scrH);
            guiW.setInt(w, e.guiW); guiH.setInt(w, e.guiH);
            guiScale.setDouble(w, e.jmScale);
            // The embed's cursor is in gui units and these fields hold window units, hence the
            // scrW / guiW factor; jx 100 with scrW 600 and guiW 600 stores 100.
            mouseX.setDouble(mh, jx * e.scrW / e.guiW);
            mouseY.setDouble(mh, jy * e.scrH / e.guiH);
            buttonsVisible.setBoolean(null, show);
            for (AbstractWidget a : hidden) a.f_93624_ = false;
            // swapDepth rises before the screen is switched and falls first in close, so Returns
            // leaves alone any screen opened while a swap holds the game.
            swapDepth++;
            // Set directly rather than through the game's screen opening, so no opening event
            // fires for the switch.
            mc.f_91080_ = active;
        }

        Screen active() { return active; }

        boolean changed() { return mc.f_91080_ != active; }

        /** On close, put the previous screen back whatever JourneyMap opened. */
        void undo() { undo = true; }

        @Override
        public void close() {
            swapDepth--;
            // The hidden widgets are shown again before anything below can throw.
            for (AbstractWidget a : hidden) a.f_93624_ = true;
            try {
                // the map toggled its buttons while we held it: keep that as the setting
                boolean nowButtons = buttonsVisible.getBoolean(null);
                if (host != Host.PIN && nowButtons != show) {
                    BSPClientConfig.set(BSPClientConfig.HOLO_MAP_CONTROLS, nowButtons);
                }
                Window w = mc.m_91268_();
                fbW.setInt(w, sFbW); fbH.setInt(w, sFbH);
                scrW.setInt(w, sScrW); scrH.setInt(w, sScrH);
                guiW.setInt(w, sGuiW); guiH.setInt(w, sGuiH);
                guiScale.setDouble(w, sScale);
                mouseX.setDouble(mc.f_91067_, sMx); mouseY.setDouble(mc.f_91067_, sMy);
                buttonsVisible.setBoolean(null, sButtons);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            Screen now = mc.f_91080_;
            // Nothing new was opened: the host's screen comes back and the pool keeps its layer.
            if (now == active) {
                mc.f_91080_ = before;
                return;
            }
            if (!undo) {
                // the layer closed back to the map
                if (now == hs.screen && hs.layer != null) {
                    hs.layer = null;
                    mc.f_91080_ = before;
                    return;
                }
                // JourneyMap opened a layer: keep it on the map
                if (now != null && now != before && layeredClass != null
                        && layeredClass.isInstance(now)) {
                    hs.layer = now;
                    mc.f_91080_ = before;
                    return;
                }
            }
            // Undone swaps, PIN hosts and a POPOUT whose screen was closed always get the previous
            // screen back; the map is popped off JourneyMap's return stack if it is on top, and
            // the cursor grab is put back as it was.
            if (undo || host == Host.PIN || (host == Host.POPOUT && now == null)) {
                mc.f_91080_ = before;
                popReturn(hs.screen);
                grab();
                return;
            }
            // JourneyMap opened a screen of its own: it becomes the game's screen
            hs.layer = null;
            boolean closedContainer = false;
            // The container under the map is closed on the server too, since the new screen
            // replaces it; RETURN_TO then records null for it, as it cannot be reopened.
            if (before != now && before instanceof AbstractContainerScreen && mc.f_91074_ != null) {
                mc.f_91074_.f_108617_.m_104955_(
                        new ServerboundContainerClosePacket(mc.f_91074_.f_36096_.f_38840_));
                mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
                closedContainer = true;
            }
            // A later opening of this pooled screen is replaced by Returns with the screen
            // recorded here.
            RETURN_TO.put(hs.screen, closedContainer ? null : before);
            if (before != null && now != before) before.m_7861_();
            if (now != null && mc.f_91067_.m_91600_()) mc.f_91067_.m_91602_();
            else if (wasGrabbed && !mc.f_91067_.m_91600_()) {
                // release the cursor at the centre of the window; 212993 is GLFW_CURSOR_NORMAL
                double cx = sScrW / 2.0, cy = sScrH / 2.0;
                InputConstants.m_84833_(mc.m_91268_().m_85439_(), 212993, cx, cy);
                try { mouseX.setDouble(mc.f_91067_, cx); mouseY.setDouble(mc.f_91067_, cy); }
                catch (IllegalAccessException ex) { }
            }
            if (now != null) {
                // It was opened while the window held the box's sizes, so it is laid out again at
                // the restored ones.
                now.m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
            }
        }

        private void grab() {
            boolean grabbed = mc.f_91067_.m_91600_();
            // Grabs or releases the cursor only when its state differs from the one the swap
            // started with.
            if (wasGrabbed && !grabbed) mc.f_91067_.m_91601_();
            else if (!wasGrabbed && grabbed) mc.f_91067_.m_91602_();
        }
    }

    /**
     * A pooled screen opened outside a swap is replaced by the screen recorded for it in
     * {@link #RETURN_TO}, or by none.
     */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Returns {
        private Returns() {}

        @SubscribeEvent
        public static void onJourneyMapReturn(ScreenEvent.Opening event) {
            Screen to = event.getNewScreen();
            // Only outside swaps; screen changes inside a swap are settled by Swap.close.
            if (to != null && swapDepth == 0 && pooled(to)) {
                // remove gives null for a screen with no entry, retired ones included, so nothing
                // opens; each entry serves one reopening.
                event.setNewScreen(RETURN_TO.remove(to));
            }
        }
    }

}
