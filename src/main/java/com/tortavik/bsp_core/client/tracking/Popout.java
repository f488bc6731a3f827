package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerActionPacket;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

/**
 * A separate OS window that draws the grid in its own framebuffer pixels.
 *
 * <p>The picture is drawn with the game's context into its own target, then
 * blitted into the popout window's default framebuffer and swapped.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class Popout {

    /** The popout window's title. */
    static final String TITLE = "BSP Holo Grid";

    /**
     * Width of the page rail in grid units; marker and lamp sizes derive from it.
     */
    private static final int RAIL = 18;

    /** The popout's GLFW window, or 0 when closed. All calls are game-thread. */
    private static long window;
    /** The popout's own GL context, made current only around a present. */
    private static GLCapabilities caps;
    /** The framebuffer the picture is blitted out of. */
    private static int readFbo;

    /** The target the grid is drawn into. */
    private static TextureTarget target;
    /** Whether the window has focus. */
    private static boolean focused;
    /** Whether the focus was taken by the key, as against a click. */
    private static boolean focusedByKey;
    /**
     * Time of the last present, for the frame rate limit.
     */
    private static long lastFrameNs;

    /**
     * Time of the last redraw, for the reading throttle and the one-second redraw.
     */
    private static long lastDrawNs;
    /**
     * -1 never matches a real version or page, so the first frame always draws.
     */
    private static int drawnVersion = -1;
    private static int drawnPage = -1;

    /**
     * Framebuffer size at the last redraw.
     */
    private static int drawnW;
    private static int drawnH;

    /** Cursor in framebuffer pixels, from GLFW positions. */
    private static double mouseX = -1, mouseY = -1;
    /** Cursor position at the last drag step. */
    private static double lastDragX, lastDragY;

    /**
     * Set when input or focus changes the picture; cleared after a redraw.
     */
    private static boolean dirty = true;
    private static boolean dragging;
    /** The button that started the drag. */
    private static int dragButton;
    /**
     * The box a drag started on, or null.
     */
    private static GridModel.Box dragBox;
    /** True while the picture is being drawn. */
    static boolean drawing;

    /**
     * One-element arrays reused as GLFW out parameters. FW and FH hold the last read framebuffer
     * size, used by scale, scissor and input.
     */
    private static final int[] FW = new int[1];
    private static final int[] FH = new int[1];
    private static final int[] WW = new int[1];
    private static final int[] WH = new int[1];

    private Popout() {}

    public static boolean isOpen() {
        return window != 0L;
    }

    /**
     * Makes the window, or does nothing if one stands. Errors are logged and
     * swallowed.
     */
    public static void open() {
        if (window != 0L) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        long game = mc.m_91268_().m_85439_();
        // The current context is saved so it can be restored after the popout's context is made
        // current.
        long ctx = GLFW.glfwGetCurrentContext();
        GLCapabilities gameCaps = GL.getCapabilities();
        try {
            GLFW.glfwDefaultWindowHints();
            // Match the game window's context so the two can share objects.
            int major = GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_CONTEXT_VERSION_MAJOR);
            int minor = GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_CONTEXT_VERSION_MINOR);
            int profile = GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_OPENGL_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API,
                    GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_CLIENT_API));
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API,
                    GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_CONTEXT_CREATION_API));
            // When the game reports no version, the context falls back to 3.2 core.
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, major > 0 ? major : 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, major > 0 ? minor : 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE,
                    profile != 0 ? profile : GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT,
                    GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_OPENGL_FORWARD_COMPAT));
            GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
            // Opening the window must not steal focus from the game.
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
            int w = 640;
            int h = 400;
            // Passing the game window as the share target lets the popout context read the texture
            // drawn by the game's context.
            long handle = GLFW.glfwCreateWindow(w, h, TITLE, 0, game);
            // The hints are global state; reset them for whoever makes a window next.
            GLFW.glfwDefaultWindowHints();
            if (handle == 0L) {
                BSPCore.LOGGER.error("Holo Grid: the popout window could not be made (GLFW)");
                return;
            }
            GLFW.glfwMakeContextCurrent(handle);
            caps = GL.createCapabilities();
            // No swap interval, so the swap in present does not wait for vertical sync on the game
            // thread.
            GLFW.glfwSwapInterval(0);
            window = handle;
            // Framebuffer objects are not shared between contexts. The read framebuffer is
            // therefore made lazily while the popout context is current. Only the texture comes
            // from the game through the shared context.
            readFbo = 0;
            GLFW.glfwSetCursorPosCallback(handle, (win, x, y) -> mouseMoved(x, y));
            GLFW.glfwSetMouseButtonCallback(handle, (win, button, action, mods) -> mouseButton(button, action));
            GLFW.glfwSetCharModsCallback(handle, (win, codepoint, mods) -> typed(codepoint, mods));
            GLFW.glfwSetScrollCallback(handle, (win, dx, dy) -> scrolled(dy));
            GLFW.glfwSetKeyCallback(handle, (win, key, scan, action, mods) -> key(key, scan, action, mods));
            GLFW.glfwSetWindowFocusCallback(handle, (win, isFocused) -> {
                focused = isFocused;
                if (!isFocused) {
                    focusedByKey = false;
                    // Drags in progress end when the window loses focus.
                    JourneyMapView.endDrags(JourneyMapView.Host.POPOUT);
                    dragging = false;
                    dragBox = null;
                }
                dirty = true;
            });
            dirty = true;
        } catch (Throwable e) {
            BSPCore.LOGGER.error("Holo Grid: the popout window could not be made", e);
        } finally {
            // Always restores the game's context and capabilities, even when creation fails part
            // way, because later game rendering assumes them.
            GLFW.glfwMakeContextCurrent(ctx);
            GL.setCapabilities(gameCaps);
        }
        WatchSet.update();
    }

    /**
     * Takes the window down. The leave handler calls this.
     */
    public static void close() {
        // Ends pane drags even when no window is open.
        JourneyMapView.endDrags(JourneyMapView.Host.POPOUT);
        if (window != 0L) {
            long w = window;
            // The fields are cleared before the GLFW calls, so isOpen reads false from here on.
            // The read framebuffer goes with the destroyed context.
            window = 0L;
            caps = null;
            readFbo = 0;
            // Frees the native callbacks set in open while the handle is still valid.
            Callbacks.glfwFreeCallbacks(w);
            GLFW.glfwDestroyWindow(w);
        }
        focused = false;
        focusedByKey = false;
        dragging = false;
        dragBox = null;
        mouseX = mouseY = -1;
        if (target != null) {
            target.m_83930_();
            target = null;
        }
        WatchSet.update();
    }

    /** Rectangle in grid units, turned into framebuffer pixels. */
    static void scissor(int x, int y, int w, int h) {
        int s = scale();
        // GL scissor counts y from the bottom edge, so the top-down rectangle is flipped. For
        // example, with FH 800, scale 2, y 10 and h 20, the bottom edge is 800 - 60 = 740.
        RenderSystem.enableScissor(x * s, FH[0] - (y + h) * s, Math.max(0, w * s), Math.max(0, h * s));
    }

    /** Opens the popout, or hands the keyboard back to the game. */
    public static void focus() {
        if (window == 0L) {
            open();
        }
        if (window == 0L) {
            return;
        }
        if (focused) {
            giveBack();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Release held keys and the mouse before the keyboard moves to the popout.
        KeyMapping.m_90847_();
        mc.f_91067_.m_91602_();
        focusedByKey = true;
        GLFW.glfwFocusWindow(window);
    }

    public static void giveBack() {
        focusedByKey = false;
        // Focusing the game window fires this window's focus callback, which ends drags.
        GLFW.glfwFocusWindow(Minecraft.m_91087_().m_91268_().m_85439_());
    }

    /**
     * START keeps the game counted as active while the popout holds the
     * keyboard. END draws and presents, at most at the configured rate.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (window == 0L) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            if (focusedByKey && focused) {
                mc.m_7440_(true);
            }
            return;
        }
        if (GLFW.glfwWindowShouldClose(window)) {
            close();
            return;
        }
        long now = System.nanoTime();
        // The frame budget comes from the configured rate. For example, at 30 fps a frame is due
        // every 33,333,333 ns. Frames that arrive earlier neither draw nor present.
        if (now - lastFrameNs < 1_000_000_000L / BSPClientConfig.popoutFps()) {
            return;
        }
        lastFrameNs = now;
        GLFW.glfwGetFramebufferSize(window, FW, FH);
        // Nothing to draw into yet, or no world to draw.
        if (FW[0] <= 0 || FH[0] <= 0 || mc.f_91073_ == null) {
            return;
        }
        if (target == null) {
            target = new TextureTarget(FW[0], FH[0], true, Minecraft.f_91002_);
            dirty = true;
        } else if (target.f_83915_ != FW[0] || target.f_83916_ != FH[0]) {
            target.m_83941_(FW[0], FH[0], Minecraft.f_91002_);
            dirty = true;
        }
        // New readings redraw at most ten times a second.
        boolean readings = drawnVersion != ClientTracking.version() && now - lastDrawNs > 100_000_000L;
        // Redraw at least once a second regardless.
        if (dirty || readings || liveMap()
                || drawnPage != GridModel.current || drawnW != FW[0] || drawnH != FH[0]
                || now - lastDrawNs > 1_000_000_000L) {
            drawPicture(mc);
            lastDrawNs = now;
            dirty = false;
            drawnVersion = ClientTracking.version();
            drawnPage = GridModel.current;
            drawnW = FW[0];
            drawnH = FH[0];
        }
        present();
    }

    /** Framebuffer pixels per grid unit. HiDPI when the width offers it. */
    static int scale() {
        // Two framebuffer pixels per unit from 900 wide. For example, 1280x800 gives a grid of
        // 640x400. Before any size is read, FW is 0 and the scale is 1.
        return FW[0] >= 900 ? 2 : 1;
    }

    /** Framebuffer pixels per window pixel. */
    static double pixelRatio() {
        if (window == 0L) {
            return 1;
        }
        GLFW.glfwGetWindowSize(window, WW, WH);
        // For example, a 1280-pixel framebuffer in a 640-pixel window gives 2.
        return WW[0] > 0 ? (double) FW[0] / WW[0] : 1;
    }

    static RenderTarget target() {
        return target;
    }

    /** A map or tagged unit on the page means redraw every frame. */
    private static boolean liveMap() {
        for (GridModel.Box b : GridModel.page().boxes) {
            if (b.src.equals("map") || b.tagId() != null) {
                return true;
            }
        }
        return false;
    }

    /** The map under a point, if any. */
    private static GridView.Placed mapAt(double mx, double my) {
        int s = scale();
        int gw = FW[0] / s;
        int gh = FH[0] / s;
        // Laid out compact, as this window draws it.
        for (GridView.Placed p : GridView.layout(GridModel.page(), 20,
                2, gw - RAIL - 4, gh - 4, true)) {
            if (p.contains(mx, my) && p.box().src.equals("map")) {
                return p;
            }
        }
        return null;
    }

    private static void drawPicture(Minecraft mc) {
        int s = scale();
        int gw = FW[0] / s;
        int gh = FH[0] / s;
        // Opaque background.
        target.m_83931_(0.03F, 0.035F, 0.05F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        RenderSystem.backupProjectionMatrix();
        // Depth runs 1000 to 21000. With the model view moved by -11000, GUI z from -10000 to
        // +10000 stays inside the clip range. For example, z 0 lands at depth 11000.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, gw, gh, 0, 1000, 21000),
                VertexSorting.f_276633_);
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_();
        mv.m_252880_(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();
        Lighting.m_84931_();
        // Cleared in finally, so an exception while drawing cannot leave it set.
        drawing = true;
        try {
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            // Cursor in grid units.
            int mx = (int) (mouseX / s);
            int my = (int) (mouseY / s);
            drawRail(g, gh, mx, my);
            GridModel.Page page = GridModel.page();
            List<GridView.Placed> placed = GridView.layout(page, 20,
                    2, gw - RAIL - 4, gh - 4, true);
            for (GridView.Placed p : placed) {
                // Hover is passed only while focused; otherwise -1 hides it.
                GridView.drawBox(g, p, focused ? mx : -1, focused ? my : -1, focused);
            }
            if (focused) {
                Hud.outline(g, 0, 0, gw, gh, 0xFF19D3B0);
            }
            g.m_280262_();
        } finally {
            drawing = false;
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Rebinds the game's main target, so the game's own drawing does not land in the
            // popout target.
            mc.m_91385_().m_83947_(true);
        }
    }

    /**
     * The page markers down the left edge, and the focus lamp at its foot.
     */
    private static void drawRail(GuiGraphics g, int gh, int mx, int my) {
        Hud.rect(g, 0, 0, RAIL, gh, 0xFF0B0F14);
        Hud.rect(g, RAIL, 0, 1, gh, 0xFF2A2F3A);
        for (int i = 0; i < GridModel.PAGES.size(); i++) {
            // Markers sit 20 units apart and are 18 tall, starting at y 4. For example, i = 1
            // starts at 24.
            int y = RAIL - 14 + i * 20;
            boolean on = i == GridModel.current;
            Hud.rect(g, 2, y, RAIL - 4, RAIL, on ? 0xFF0E3A33 : 0xFF121821);
            Hud.outline(g, 2, y, RAIL - 4, RAIL, on ? 0xFF19D3B0 : 0xFF2A2F3A);
            String n = String.valueOf(i + 1);
            // Centers the digit in the rail.
            Hud.text(g, n, RAIL / 2 - Hud.font().m_92895_(n) / 2, y + 5, on ? 0xFF19D3B0 : 0xFF9AA3B5);
        }
        // Whether this is the window the keys are reaching.
        Hud.lamp(g, RAIL / 2, gh - 8, 3, focused ? 0xFF19D3B0 : 0xFF565C6B, true);
    }

    /**
     * Copies the drawn target into the popout's default framebuffer and swaps.
     */
    private static void present() {
        // Flushes the game context's commands before switching contexts, so the popout context
        // sees a finished picture when it reads the shared texture.
        GL11.glFlush();
        long ctx = GLFW.glfwGetCurrentContext();
        GLCapabilities gameCaps = GL.getCapabilities();
        GLFW.glfwMakeContextCurrent(window);
        GL.setCapabilities(caps);
        try {
            if (readFbo == 0) {
                readFbo = GL30.glGenFramebuffers();
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            // The texture is reattached on every present, so the attachment follows whatever
            // texture the target holds after a resize.
            GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, target.m_83975_(), 0);
            // Draw into the popout context's default framebuffer.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL11.glViewport(0, 0, FW[0], FH[0]);
            GL30.glBlitFramebuffer(0, 0, target.f_83915_, target.f_83916_, 0, 0, FW[0], FH[0],
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GLFW.glfwSwapBuffers(window);
        } finally {
            GLFW.glfwMakeContextCurrent(ctx);
            GL.setCapabilities(gameCaps);
        }
    }

    // ---- Input: windowed pixels in, grid units out ----

    private static double[] toPixels(double x, double y) {
        // This also refreshes FW and FH, so scale() follows resizes between frames.
        GLFW.glfwGetWindowSize(window, WW, WH);
        GLFW.glfwGetFramebufferSize(window, FW, FH);
        // Each axis gets its own ratio. A zero window size, as when minimized, falls back to 1.
        double kx = WW[0] > 0 ? (double) FW[0] / WW[0] : 1;
        double ky = WH[0] > 0 ? (double) FH[0] / WH[0] : 1;
        return new double[]{x * kx, y * ky};
    }

    private static void mouseMoved(double x, double y) {
        double[] p = toPixels(x, y);
        mouseX = p[0];
        mouseY = p[1];
        int s = scale();
        if (dragging && dragBox != null) {
            if (JourneyMapView.shown(JourneyMapView.Host.POPOUT, dragBox)) {
                JourneyMapView.mouseDragged(JourneyMapView.Host.POPOUT, dragBox,
                        mouseX / s, mouseY / s, dragButton,
                        (mouseX - lastDragX) / s, (mouseY - lastDragY) / s);
            } else {
                MapView.drag(GridView.map(JourneyMapView.Host.POPOUT, dragBox),
                        (mouseX - lastDragX) / s, (mouseY - lastDragY) / s);
            }
            lastDragX = mouseX;
            lastDragY = mouseY;
        } else if (focused) {
            // Pass the hover to the map under the cursor.
            GridView.Placed map = mapAt(mouseX / s, mouseY / s);
            if (map != null) {
                JourneyMapView.mouseMoved(JourneyMapView.Host.POPOUT, map.box(),
                        mouseX / s, mouseY / s);
            }
        }
        // Redraw so the hover shows.
        if (focused) {
            dirty = true;
        }
    }

    private static void mouseButton(int button, int action) {
        if (action == GLFW.GLFW_RELEASE) {
            // Any release ends the drag, whichever button. Only the JourneyMap pane is told of the
            // release.
            if (dragBox != null && JourneyMapView.shown(JourneyMapView.Host.POPOUT, dragBox)) {
                JourneyMapView.mouseReleased(JourneyMapView.Host.POPOUT, dragBox,
                        mouseX / scale(), mouseY / scale(), button);
            }
            dragging = false;
            dragBox = null;
            return;
        }
        // Presses are tested in order: page markers, the lamp, then boxes. Any button counts.
        int s = scale();
        int gw = FW[0] / s;
        int gh = FH[0] / s;
        double mx = mouseX / s;
        double my = mouseY / s;
        dirty = true;
        for (int i = 0; i < GridModel.PAGES.size(); i++) {
            // Hit bounds must match the markers drawn in drawRail: x from 2 to RAIL - 2, and y
            // from RAIL - 14 + i*20 for 18 units.
            if (mx >= 2 && mx < RAIL - 2 && my >= RAIL - 14 + i * 20 && my < RAIL + 4 + i * 20) {
                GridModel.show(i);
                return;
            }
        }
        // The lamp is hit within radius RAIL/2 - 4 = 5 around (9, gh - 8), wider than its drawn
        // radius of 3.
        if (Math.hypot(mx - RAIL / 2.0, my - (gh - 8)) <= RAIL / 2.0 - 4) {
            if (focused) {
                giveBack();
            }
            // A click on the lamp while unfocused does nothing further.
            return;
        }
        for (GridView.Placed p : GridView.layout(GridModel.page(), 20,
                2, gw - RAIL - 4, gh - 4, true)) {
            if (!p.contains(mx, my)) {
                continue;
            }
            if (p.box().src.equals("map")) {
                if (JourneyMapView.shown(JourneyMapView.Host.POPOUT, p.box())) {
                    JourneyMapView.mouseClicked(JourneyMapView.Host.POPOUT, p.box(), mx, my, button);
                    // Hold the drag so cursor moves keep reaching the pane.
                    dragging = true;
                    dragBox = p.box();
                    dragButton = button;
                    lastDragX = mouseX;
                    lastDragY = mouseY;
                    return;
                }
                // A drag starts only when the fallback map did not take the click. dragButton is
                // left as it was.
                if (!MapView.click(GridView.map(JourneyMapView.Host.POPOUT, p.box()), mx, my, button)) {
                    dragging = true;
                    dragBox = p.box();
                    lastDragX = mouseX;
                    lastDragY = mouseY;
                }
                return;
            }
            String id = p.box().tagId();
            // Units whose reading allows it get the action sent to the server.
            if (id != null && ClientTracking.reading(id).m_128471_("op")) {
                // The action goes out only for units whose reading has "op" set; the keyboard then
                // returns to the game.
                BSPNetwork.CHANNEL.sendToServer(new TrackerActionPacket(
                        5, id, "", new CompoundTag()));
                giveBack();
            }
            return;
        }
    }

    private static void scrolled(double dy) {
        int s = scale();
        int gw = FW[0] / s;
        int gh = FH[0] / s;
        for (GridView.Placed p : GridView.layout(GridModel.page(), 20,
                2, gw - RAIL - 4, gh - 4, true)) {
            if (p.contains(mouseX / s, mouseY / s) && p.box().src.equals("map")) {
                if (!JourneyMapView.mouseScrolled(JourneyMapView.Host.POPOUT, p.box(),
                        mouseX / s, mouseY / s, dy)) {
                    MapView.scroll(GridView.map(JourneyMapView.Host.POPOUT, p.box()), dy);
                }
                dirty = true;
                return;
            }
        }
    }

    private static void key(int key, int scan, int action, int mods) {
        if (action == GLFW.GLFW_RELEASE) {
            return;
        }
        // Read before the early returns; keys reuse it for cursor grid coordinates.
        int s0 = scale();
        // The pane being typed into takes the keys whether or not the cursor
        // stayed over it.
        GridModel.Box jm = focused ? JourneyMapView.typing(JourneyMapView.Host.POPOUT) : null;
        // Escape goes to it only when it asks for it.
        if (jm != null && (key != GLFW.GLFW_KEY_ESCAPE
                || JourneyMapView.takesEsc(JourneyMapView.Host.POPOUT, jm))) {
            JourneyMapView.keyPressed(JourneyMapView.Host.POPOUT, jm,
                    mouseX / s0, mouseY / s0, key, scan, mods);
            return;
        }
        GridModel.Box fb = focused ? GridView.mapTyping(JourneyMapView.Host.POPOUT, GridModel.page()) : null;
        if (fb != null) {
            MapView.key(GridView.map(JourneyMapView.Host.POPOUT, fb), key, scan, mods, mouseX / s0, mouseY / s0);
            dirty = true;
            return;
        }
        // Escape hands the keyboard back to the game.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // A held Escape does not give focus back again on repeat.
            if (action == GLFW.GLFW_PRESS) {
                giveBack();
            }
            return;
        }
        // Only the arrows act on key repeat.
        boolean arrow = key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN;
        // Repeats reach the map only for arrows. Other keys act on the first press only.
        if (action != GLFW.GLFW_PRESS && !arrow) {
            return;
        }
        if (action == GLFW.GLFW_PRESS && TrackerKeys.FOCUS.m_90832_(key, scan)) {
            giveBack();
            return;
        }
        // Page keys only mark the picture for redraw here.
        if (action == GLFW.GLFW_PRESS && TrackerKeys.pageKey(key, scan)) {
            dirty = true;
            return;
        }
        int s = scale();
        GridView.Placed p = focused ? mapAt(mouseX / s, mouseY / s) : null;
        if (p != null && JourneyMapView.shown(JourneyMapView.Host.POPOUT, p.box())) {
            JourneyMapView.keyPressed(JourneyMapView.Host.POPOUT, p.box(),
                    mouseX / s, mouseY / s, key, scan, mods);
        } else if (p != null && MapView.key(GridView.map(JourneyMapView.Host.POPOUT, p.box()),
                key, scan, mods, mouseX / s, mouseY / s)) {
            dirty = true;
        }
    }

    private static void typed(int codepoint, int mods) {
        int s = scale();
        // The code point is cast to char, so anything outside the BMP is dropped.
        if (!focused || !Character.isBmpCodePoint(codepoint)) {
            return;
        }
        GridModel.Box jm = JourneyMapView.typing(JourneyMapView.Host.POPOUT);
        GridModel.Box fb = jm == null ? GridView.mapTyping(JourneyMapView.Host.POPOUT, GridModel.page()) : null;
        if (fb != null) {
            MapView.charTyped(GridView.map(JourneyMapView.Host.POPOUT, fb), (char) codepoint);
            dirty = true;
            return;
        }
        GridView.Placed p = jm == null ? mapAt(mouseX / s, mouseY / s) : null;
        if (jm != null || p != null) {
            JourneyMapView.charTyped(JourneyMapView.Host.POPOUT,
                    jm != null ? jm : p.box(), mouseX / s, mouseY / s, (char) codepoint, mods);
        }
    }

    /**
     * Closes the window and clears the map state when the player leaves a world.
     */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Leave {

        private Leave() {}

        @SubscribeEvent
        public static void onPopoutLeave(ClientPlayerNetworkEvent.LoggingOut event) {
            // The window closes first, then the map and watch state clear.
            Popout.close();
            MapView.clear();
            JourneyMapView.clear();
            RealScreens.clear();
            WatchSet.reset();
        }
    }
}
