package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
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
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.tracking.InventoryLink;
import com.tortavik.bsp_core.tracking.ScreenMirror;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeUpdateListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Shows a machine's real GUI inside a panel: the machine's menu and screen are
 * constructed as the game would, fed the reading's snapshot, and painted into
 * a private framebuffer which is drawn into the panel. If building or painting
 * fails, the caller shows its own panel instead.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class RealScreens {

    /** Off-world position for the standalone stand-in. */
    public static final BlockPos SENTINEL = new BlockPos(0, -2000, 0);

    /** The stand-in currently being constructed, opened or painted. */
    private static BlockEntity building;

    /** True while a standalone GUI is being painted. */
    private static boolean painting;

    private static final class Entry {
        String menu = "";
        String be = "";
        BlockEntity standIn;
        AbstractContainerMenu container;
        AbstractContainerScreen<?> screen;
        TextureTarget target;
        int laidW, laidH, scale;
        int[] bounds; // {x, y, w, h} of widgets within the laid-out GUI
        /**
         * -1 marks that no snapshot arrival has been applied yet.
         */
        long applied = -1;
        /**
         * Held as Object and compared only by identity in draw().
         */
        Object level;
        Object inventory;
        /** Set when the next paint must happen regardless of throttle. */
        boolean dirty = true;
        /**
         * paintedMs throttles repaints; drawnMs lets sweep() drop unused mirrors.
         */
        long paintedMs;
        long drawnMs;
    }

    /**
     * Keyed by host name, "/", then the reading key, so each host keeps its own mirror of a
     * reading.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    /** Block entity types whose real screen failed; not retried until clear(). */
    private static final Set<String> BROKEN = new HashSet<>();

    private RealScreens() {
    }

    /** The stand-in being built or painted, or null. */
    public static BlockEntity building() {
        return building;
    }

    /**
     * True while a mirrored machine GUI is being painted or built, when asked
     * on the render thread.
     */
    public static boolean quiet() {
        // Calls made from any other thread always get false, even during a paint.
        return (painting || building != null) && RenderSystem.isOnRenderThread();
    }

    private static Field fbW, fbH, scrW, scrH, guiW, guiH, guiScale;
    private static boolean fieldsTried;

    /** Looks up, once, the Window size fields that paint() swaps out. */
    private static boolean fields() {
        // fieldsTried makes the lookup run only once; after a failure draw() returns false from
        // then on.
        if (!fieldsTried) {
            fieldsTried = true;
            try {
                fbW = ObfuscationReflectionHelper.findField(Window.class, "f_85361_");
                fbH = ObfuscationReflectionHelper.findField(Window.class, "f_85362_");
                scrW = ObfuscationReflectionHelper.findField(Window.class, "f_85359_");
                scrH = ObfuscationReflectionHelper.findField(Window.class, "f_85360_");
                guiW = ObfuscationReflectionHelper.findField(Window.class, "f_85363_");
                guiH = ObfuscationReflectionHelper.findField(Window.class, "f_85364_");
                guiScale = ObfuscationReflectionHelper.findField(Window.class, "f_85365_");
            } catch (RuntimeException e) {
                // If any lookup throws, fbW is cleared so fields() reports failure even when
                // earlier lookups succeeded.
                fbW = null;
            }
        }
        return fbW != null;
    }

    /**
     * Draws the real GUI for one reading into the given rectangle; false when
     * it cannot be shown.
     */
    public static boolean draw(GuiGraphics g, String key, CompoundTag reading, int x, int y, int w, int h) {
        CompoundTag real = reading.m_128469_("real");
        Minecraft mc = Minecraft.m_91087_();
        // No real screen is tried when "real" is empty, "st" is nonzero, the box is under 16
        // pixels on a side, the block entity id has already failed, or the window fields could not
        // be found.
        if (real.m_128456_() || reading.m_128445_("st") != 0 || mc.f_91073_ == null || mc.f_91074_ == null
                || w < 16 || h < 16 || BROKEN.contains(real.m_128461_("be")) || !fields()) return false;

        String ek = JourneyMapView.host().name() + "/" + key;
        Entry e = ENTRIES.computeIfAbsent(ek, k -> new Entry());
        try {
            // Level and inventory are compared by identity, so a new client level or player object
            // forces a full rebuild.
            if (e.screen == null || !e.menu.equals(real.m_128461_("menu"))
                    || !e.be.equals(real.m_128461_("be"))
                    || e.level != mc.f_91073_ || e.inventory != mc.f_91074_.m_150109_()) {
                build(mc, e, real);
                // build() has already applied this snapshot; recording its arrival here stops the
                // check below from applying it a second time.
                e.applied = reading.m_128454_("arrived");
            }
            if (e.applied != reading.m_128454_("arrived")) {
                apply(e, real);
                e.applied = reading.m_128454_("arrived");
            }
            render(g, mc, e, x, y, w, h);
            e.drawnMs = System.currentTimeMillis();
            return true;
        } catch (Throwable t) {
            // A machine that cannot be shown must not take the panel down with
            // it; a half-finished paint may have left batches open, so close them.
            tidyAfterFailure(mc);
            // The failure is recorded per block entity id, so every reading of that type falls
            // back to the panel until clear().
            BROKEN.add(real.m_128461_("be"));
            BSPCore.LOGGER.warn("Holo Grid: {}'s own screen cannot be shown in a box ({}); BSP-Core's panel is shown instead",
                    real.m_128461_("be"), t.toString());
            BSPCore.LOGGER.debug("Holo Grid: real screen failure", t);
            dispose(e);
            ENTRIES.remove(ek);
            return false;
        }
    }

    /**
     * Closes the shared Tesselator and buffer-source batches after a mod threw
     * half-way through a paint.
     */
    private static void tidyAfterFailure(Minecraft mc) {
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            if (bb.m_85732_()) bb.m_231175_().m_231200_();
            mc.m_91269_().m_110104_().m_109911_();
        } catch (RuntimeException ignored) {
        }
    }

    private static void build(Minecraft mc, Entry e, CompoundTag real) throws Exception {
        dispose(e);
        e.menu = real.m_128461_("menu");
        e.be = real.m_128461_("be");
        BlockEntityType<?> type = ForgeRegistries.BLOCK_ENTITY_TYPES
                .getValue(new ResourceLocation(e.be));
        MenuType<?> menuType = BuiltInRegistries.f_256818_.m_7745_(new ResourceLocation(e.menu));
        if (type == null || menuType == null) throw new IllegalStateException("unknown block entity or menu type");
        BlockState state = NbtUtils.m_247651_(mc.f_91073_.m_246945_(Registries.f_256747_), real.m_128469_("state"));
        BlockEntity be = type.m_155264_(SENTINEL, state);
        if (be == null) throw new IllegalStateException("no stand-in");
        // CoFH stand-ins are left without a level; every other one gets the
        // client level.
        if (!be.getClass().getName().startsWith("cofh.")) be.m_142339_(mc.f_91073_);
        be.m_142466_(real.m_128469_("nbt"));

        int cid = nextId;
        // Container ids cycle from 101 to 127 and then wrap, so a build after id 127 gets 101
        // again.
        nextId = nextId >= 127 ? 101 : nextId + 1;
        Inventory inv = mc.f_91074_.m_150109_();
        AbstractContainerMenu menu = null;
        AbstractContainerMenu kept = mc.f_91074_.f_36096_;
        building = be;
        try {
            // Prefer a create(int, Inventory, Object) that takes the block
            // entity directly.
            for (Method m : menuType.getClass().getMethods()) {
                if (m.getName().equals("create") && m.getParameterCount() == 3
                        && m.getParameterTypes()[0] == int.class
                        && m.getParameterTypes()[1] == Inventory.class
                        && m.getParameterTypes()[2] == Object.class) {
                    menu = (AbstractContainerMenu) m.invoke(menuType, cid, inv, be);
                    break;
                }
            }
            if (menu == null) {
                // Otherwise the menu reads its block off a buffer, written in
                // the order the menu decodes it.
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                if (ScreenMirror.family(be.getClass(), "appeng.")) {
                    buf.m_130070_("appeng.menu.locator.BlockEntityLocator");
                    buf.m_130064_(SENTINEL);
                    buf.writeBoolean(false);
                } else if (e.menu.equals("refinedstorage:grid")) {
                    boolean portable = be.getClass().getSimpleName().startsWith("PortableGrid");
                    buf.m_130085_(new ResourceLocation("refinedstorage", portable ? "portable_grid_block" : "grid"));
                    buf.writeBoolean(true);
                    buf.m_130064_(SENTINEL);
                    buf.writeBoolean(false);
                    buf.writeInt(-1);
                    buf.writeBoolean(false);
                } else {
                    buf.m_130064_(SENTINEL);
                }
                // This runs after the branch above, so the dimension and NBT follow whatever
                // position data was written there.
                if (ScreenMirror.family(be.getClass(), "mcjty.")) {
                    // mcjty menus also read the dimension and the machine's NBT.
                    buf.m_130085_(mc.f_91073_.m_46472_().m_135782_());
                    buf.m_130079_(real.m_128469_("nbt"));
                }
                // Trailing zeroes for decoders that read further than what was
                // written above.
                buf.writeBytes(new byte[512]);
                menu = menuType.create(cid, inv, buf);
            }
        } finally {
            building = null;
            // The player field saved in kept is restored even when the menu constructor throws, so
            // building a mirror leaves it as it was.
            mc.f_91074_.f_36096_ = kept;
        }
        if (menu == null) throw new IllegalStateException("no menu");

        Component title0 = Component.Serializer.m_130701_(real.m_128461_("title"));
        Component title = title0 != null ? title0 : Component.m_237119_();
        Optional<?> factory = MenuScreens.getScreenFactory(menuType, mc, cid, title);
        if (factory.isEmpty()) throw new IllegalStateException("no screen");
        // The stand-in is also current while the screen is constructed.
        building = be;
        Screen screen;
        try {
            screen = ((MenuScreens.ScreenConstructor) factory.get()).m_96214_(menu, inv, title);
        } finally {
            building = null;
            mc.f_91074_.f_36096_ = kept;
        }
        // Only container screens are kept, because layout and bounds rely on their gui position
        // and size.
        if (!(screen instanceof AbstractContainerScreen<?> cs)) throw new IllegalStateException("not a container screen");

        e.standIn = be;
        e.level = mc.f_91073_;
        e.inventory = inv;
        e.container = menu;
        e.screen = cs;
        // A width of -1 never matches a real layout, so the first paint always lays the screen
        // out.
        e.laidW = -1;
        e.laidH = -1;
        apply(e, real);
    }

    private static void apply(Entry e, CompoundTag real) {
        e.standIn.m_142466_(real.m_128469_("nbt"));
        int[] dv = real.m_128465_("data");
        // Data values are applied in order and stop at the first index the container rejects;
        // later values are not tried.
        for (int i = 0; i < dv.length; i++) {
            try {
                e.container.m_7511_(i, dv[i]);
            } catch (RuntimeException ignored) {
                break;
            }
        }
        CompoundTag nbt = real.m_128469_("nbt");
        if (nbt.m_128425_("Items", 9)) {
            ListTag lt = nbt.m_128437_("Items", 10);
            Map<Integer, ItemStack> back = new HashMap<>();
            for (int i = 0; i < lt.size(); i++) {
                CompoundTag c = lt.m_128728_(i);
                // The slot byte is read as unsigned, so a stored -1 maps to slot 255 rather than
                // to a negative index.
                if (c.m_128441_("Slot")) back.put(c.m_128445_("Slot") & 0xFF, ItemStack.m_41712_(c));
            }
            // Items without slot numbers cannot be placed; leave the slots as
            // they are rather than emptying them.
            if (back.isEmpty() && !lt.isEmpty()) { e.dirty = true; return; }
            for (Slot s : e.container.f_38839_) {
                if (InventoryLink.playerSlot(s)) continue; // never the local player's
                s.m_5852_(back.getOrDefault(s.m_150661_(), ItemStack.f_41583_));
            }
        }
        e.dirty = true;
    }

    private static int nextId = 101;

    private static void render(GuiGraphics g, Minecraft mc, Entry e, int x, int y, int w, int h) throws Exception {
        // The host surface this draw lands on: the main window normally, or
        // the detached window being painted.
        double hostS;
        double hostRatio;
        RenderTarget host;
        if (Popout.drawing) {
            hostS = Popout.scale();
            hostRatio = Popout.pixelRatio();
            host = Popout.target();
        } else {
            Window win = mc.m_91268_();
            hostS = win.m_85449_();
            hostRatio = win.m_85443_() > 0 ? (double) win.m_85441_() / win.m_85443_() : 1;
            host = mc.m_91385_();
        }
        // Lay the menu out at its own size plus a margin around it.
        int laidW0 = e.screen.getXSize();
        int laidH0 = e.screen.getYSize();
        if (laidW0 <= 0 || laidH0 <= 0) {
            laidW0 = 176;
            laidH0 = 166;
        }
        // Recipe-book screens get a wider layout.
        int laidW = laidW0 + 128;
        int laidH = laidH0 + 32;
        if (e.screen instanceof RecipeUpdateListener) laidW = Math.max(laidW, 380);

        // Until the first paint lays the GUI out, assume the menu sits at the
        // margin with its own size.
        int[] b = e.bounds != null ? e.bounds : new int[]{64, 16, laidW0, laidH0};
        // The scale is the largest whole factor at which the shown bounds still fit the box in
        // host pixels, between 1 and 4. With w 200, h 150, hostS 2 and bounds 176 by 166, the
        // factors are 2 and 1, so s is 1.
        int s = (int) Math.max(1, Math.min(Math.floor(w * hostS / b[2]),
                Math.floor(h * hostS / b[3])));
        s = Math.min(s, 4);
        int pw = laidW * s;
        int ph = laidH * s;
        // Repaint when the snapshot changed, the layout or scale changed, or
        // the throttle interval has passed.
        long now = System.currentTimeMillis();
        // With REPAINT_MS at 50, an unchanged mirror is repainted at most about twenty times a
        // second.
        boolean repaint = e.dirty || (now - e.paintedMs) >= REPAINT_MS
                || e.laidW != laidW || e.laidH != laidH || e.scale != s;
        // A new or resized target has no usable contents, so it always forces a repaint.
        if (e.target == null) {
            e.target = new TextureTarget(pw, ph, true, Minecraft.f_91002_);
            repaint = true;
        } else if (e.target.f_83915_ != pw || e.target.f_83916_ != ph) {
            e.target.m_83941_(pw, ph, Minecraft.f_91002_);
            repaint = true;
        }
        if (repaint) {
            paint(g, mc, e, laidW, laidH, s, pw, ph, hostRatio, host);
            e.dirty = false;
            e.paintedMs = now;
            // Blit with the bounds this paint laid out.
            b = e.bounds;
        }
        blit(g, e, b, laidW, laidH, x, y, w, h);
    }

    private static void paint(GuiGraphics g, Minecraft mc, Entry e, int laidW, int laidH,
                              int s, int pw, int ph, double hostRatio, RenderTarget host) throws Exception {
        // Flush what the host has queued before the target changes.
        g.m_280262_();
        // The projection, vertex sorting, model-view pose and window fields are saved here and
        // restored in the finally block below.
        Matrix4f p0 = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting vs0 = RenderSystem.getVertexSorting();
        PoseStack ms = RenderSystem.getModelViewStack();
        PoseStack.Pose mv0 = ms.m_85850_();
        ms.m_85836_();
        Window win = mc.m_91268_();
        int fbW0 = fbW.getInt(win), fbH0 = fbH.getInt(win);
        int scrW0 = scrW.getInt(win), scrH0 = scrH.getInt(win);
        int guiW0 = guiW.getInt(win), guiH0 = guiH.getInt(win);
        double guiS0 = guiScale.getDouble(win);
        AbstractContainerMenu kept = mc.f_91074_.f_36096_;
        building = e.standIn;
        painting = true;
        try {
            e.target.m_83931_(0, 0, 0, 0);
            e.target.m_83954_(Minecraft.f_91002_);
            e.target.m_83947_(true);
            fbW.setInt(win, pw);
            fbH.setInt(win, ph);
            // While the screen paints, the window reports the laid-out size
            // and scale, so screens reading these directly see the layout.
            scrW.setInt(win, (int) Math.max(1, Math.round(pw / hostRatio)));
            scrH.setInt(win, (int) Math.max(1, Math.round(ph / hostRatio)));
            guiW.setInt(win, laidW);
            guiH.setInt(win, laidH);
            guiScale.setDouble(win, s);
            if (e.laidW != laidW || e.laidH != laidH || e.scale != s) {
                // Lay out only when the size or scale changed.
                e.screen.m_6575_(mc, laidW, laidH);
                e.laidW = laidW;
                e.laidH = laidH;
                e.scale = s;
                e.bounds = shown(e.screen, laidW, laidH);
            }
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, laidW, laidH, 0.0F,
                    1000.0F, ForgeHooksClient.getGuiFarPlane()), VertexSorting.f_276633_);
            ms.m_166856_();
            ms.m_252880_(0.0F, 0.0F, 1000.0F - ForgeHooksClient.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            com.mojang.blaze3d.platform.Lighting.m_84931_();
            // A mouse parked at -10000 is outside every slot, so no hover
            // element is collected.
            GuiGraphics screenG = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            try {
                e.screen.m_88315_(screenG, -10000, -10000, mc.m_91296_());
                // Flush what the screen queued into this target.
                screenG.m_280262_();
            } catch (Throwable t) {
                // Close any batch the screen left half-finished.
                tidyAfterFailure(mc);
                throw t;
            }
        } finally {
            building = null;
            painting = false;
            mc.f_91074_.f_36096_ = kept;
            // The window sizes and scale are put back in the finally block so a screen that throws
            // never leaves the game seeing the laid-out size.
            fbW.setInt(win, fbW0);
            fbH.setInt(win, fbH0);
            scrW.setInt(win, scrW0);
            scrH.setInt(win, scrH0);
            guiW.setInt(win, guiW0);
            guiH.setInt(win, guiH0);
            guiScale.setDouble(win, guiS0);
            RenderSystem.disableScissor();
            // Whatever the mod pushed on the live stack comes off here, and
            // the host's transforms come back.
            while (ms.m_85850_() != mv0 && !ms.m_85851_()) ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(p0, vs0);
            // The host target is rebound only after its transforms are restored, so the host's
            // next draws land on its own surface.
            host.m_83947_(true);
            // Put render state back for the host's drawing that follows.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
        }
    }

    private static void blit(GuiGraphics g, Entry e, int[] b, int laidW, int laidH, int x, int y, int w, int h) {
        // The bounds are scaled uniformly to fit the box and centred. With a 200 by 150 box and
        // bounds 176 by 166, fit is about 0.904.
        float fit = Math.min((float) w / b[2], (float) h / b[3]);
        float dw = b[2] * fit;
        float dh = b[3] * fit;
        float dx = x + (w - dw) / 2.0F;
        float dy = y + (h - dh) / 2.0F;
        float u0 = (float) b[0] / laidW;
        float u1 = (float) (b[0] + b[2]) / laidW;
        // v counts from the bottom of the texture: with bounds y 16, height 166 and laidH 198, v0
        // is about 0.919 and v1 about 0.081.
        float v0 = 1.0F - (float) b[1] / laidH;
        float v1 = 1.0F - (float) (b[1] + b[3]) / laidH;
        // Draw the framebuffer's texture as a textured quad, v flipped.
        RenderSystem.setShaderTexture(0, e.target.m_83975_());
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85817_);
        bb.m_252986_(pose, dx, dy, 0).m_7421_(u0, v0).m_5752_();
        bb.m_252986_(pose, dx, dy + dh, 0).m_7421_(u0, v1).m_5752_();
        bb.m_252986_(pose, dx + dw, dy + dh, 0).m_7421_(u1, v1).m_5752_();
        bb.m_252986_(pose, dx + dw, dy, 0).m_7421_(u1, v0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Bounds of the laid-out menu and its visible widgets, clipped to the
     *  layout. */
    private static int[] shown(AbstractContainerScreen<?> screen, int laidW, int laidH) {
        int x0 = screen.getGuiLeft(), y0 = screen.getGuiTop();
        int x1 = x0 + screen.getXSize(), y1 = y0 + screen.getYSize();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget wgt && wgt.f_93624_
                    && wgt.m_5711_() > 0 && wgt.m_93694_() > 0) {
                x0 = Math.min(x0, wgt.m_252754_());
                y0 = Math.min(y0, wgt.m_252907_());
                x1 = Math.max(x1, wgt.m_252754_() + wgt.m_5711_());
                y1 = Math.max(y1, wgt.m_252907_() + wgt.m_93694_());
            }
        }
        // CoFH screens are widened by 24 on each side of the menu.
        if (screen.getClass().getName().startsWith("cofh.")) {
            x0 = Math.min(x0, screen.getGuiLeft() - 24);
            x1 = Math.max(x1, screen.getGuiLeft() + screen.getXSize() + 24);
        }
        // Clip to what was laid out.
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(laidW, x1);
        y1 = Math.min(laidH, y1);
        // Width and height are kept at least 1 so the division in render() and blit() never
        // divides by zero.
        return new int[]{x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0)};
    }

    private static void dispose(Entry e) {
        if (e.target != null) {
            e.target.m_83930_();
            e.target = null;
        }
        e.screen = null;
        e.container = null;
        e.standIn = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ENTRIES.isEmpty()) return;
        sweep();
    }

    private static long sweptMs;

    private static final long REPAINT_MS = 50;

    private static final int MARGIN_X = 64;

    private static final int MARGIN_Y = 16;

    /** Drops mirrors that have not been drawn for ten seconds; runs at most
     *  every two seconds. */
    private static void sweep() {
        long now = System.currentTimeMillis();
        // Sweeps run at most every 2000 ms; a mirror not drawn for over 10000 ms is disposed and
        // its target freed.
        if (now - sweptMs < 2000) return;
        sweptMs = now;
        ENTRIES.entrySet().removeIf(en -> {
            if (now - en.getValue().drawnMs > 10000) {
                dispose(en.getValue());
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            ENTRIES.values().forEach(RealScreens::dispose);
            ENTRIES.clear();
        }
    }

    public static void clear() {
        ENTRIES.values().forEach(RealScreens::dispose);
        ENTRIES.clear();
        // Only clear() lets failed block entity types be tried again.
        BROKEN.clear();
    }
}
