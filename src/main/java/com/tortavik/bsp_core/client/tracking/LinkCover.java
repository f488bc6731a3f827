package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.tracking.InventoryLink;

import java.lang.ref.WeakReference;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <h2>The "inventory link lost" cover over the player slots</h2>
 *
 * <p>When a menu is opened as locked, a plate with a padlock and the reason is
 * drawn over the player's own inventory slots, and clicks, tooltips and slot
 * keys over it are swallowed.</p>
 *
 * <p>Bound to the player's <em>open menu</em>, not to a screen; it clears once
 * that menu is no longer the open one.</p>
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class LinkCover {

    /**
     * All state is static and weakly held, so a discarded menu is never kept alive by the lock.
     */
    private LinkCover() {}

    /** Which menu is currently locked, or empty. */
    private static WeakReference<AbstractContainerMenu> locked = new WeakReference<>(null);
    /** A menu opened as locked; bound to its screen when that screen opens. */
    private static int pendingId = -1;

    /** {@code isLocked} is whether the player's inventory is gated in this menu. */
    public static void opened(int containerId, boolean isLocked) {
        // Any open first drops the previous lock, so an unlocked menu always clears the cover.
        locked = new WeakReference<>(null);
        pendingId = -1;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (!isLocked || player == null) return;
        // Bind now if it already is the open menu, otherwise the screen
        // catches it on open.
        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_
                && player.f_36096_.f_38840_ == containerId) {
            locked = new WeakReference<>(player.f_36096_);
        } else {
            pendingId = containerId;
        }
    }

    @SubscribeEvent
    public static void onOpen(ScreenEvent.Opening event) {
        if (pendingId >= 0 && event.getNewScreen() instanceof AbstractContainerScreen<?> acs
                && acs.m_6262_().f_38840_ == pendingId) {
            locked = new WeakReference<>(acs.m_6262_());
        }
        // The pending id is cleared on every screen opening, so it can only bind the very next
        // screen.
        pendingId = -1;
    }

    /** The screen's menu is the one that is gated, and the player still has it open. */
    private static boolean isLocked(AbstractContainerScreen<?> s) {
        AbstractContainerMenu m = locked.get();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Clearing happens lazily. The first check after the menu stops being open forgets the
        // lock.
        if (m == null || player == null || player.f_36096_ != m) {
            locked = new WeakReference<>(null);   // no longer the open menu
            return false;
        }
        return s.m_6262_() == m;
    }

    /**
     * The plate over the player's locked slots, as {@code {x, y, w, h}} relative
     * to the screen's gui origin, or null when there is nothing to cover.
     *
     * <p>Resolved from the active slots that {@code playerSlot} names as the
     * player's own inventory.</p>
     */
    private static int[] plate(AbstractContainerScreen<?> s) {
        if (!isLocked(s)) return null;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (Slot slot : s.m_6262_().f_38839_) {
            if (slot.m_6659_() && InventoryLink.playerSlot(slot)) {
                x0 = Math.min(x0, slot.f_40220_);
                y0 = Math.min(y0, slot.f_40221_);
                // Each slot is 16 px square, so the right and bottom edges are the slot position
                // plus 16.
                x1 = Math.max(x1, slot.f_40220_ + 16);
                y1 = Math.max(y1, slot.f_40221_ + 16);
            }
        }
        // When no active player slot is found, there is nothing to cover.
        if (x0 == Integer.MAX_VALUE) return null;
        // Padding is 3 px on the sides, 14 above for the padlock and title strip, and 3 below. For
        // slots spanning x 8..168 and y 84..158 the plate is {5, 70, 166, 91}.
        return new int[]{x0 - 3, y0 - 14, x1 - x0 + 6, y1 - y0 + 17};
    }

    /** Whether a point in screen coordinates lies on the plate. */
    private static boolean onPlate(AbstractContainerScreen<?> s, double mx, double my) {
        int[] p = plate(s);
        return p != null
                && mx >= s.getGuiLeft() + p[0] && mx < s.getGuiLeft() + p[0] + p[2]
                && my >= s.getGuiTop() + p[1] && my < s.getGuiTop() + p[1] + p[3];
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> s)) return;
        int[] p = plate(s);
        if (p == null) return;
        GuiGraphics g = event.getGuiGraphics();
        g.m_280168_().m_85836_();
        // Translate to the gui origin the plate is relative to, and high
        // enough over the slots to cover their hover highlight.
        g.m_280168_().m_252880_(s.getGuiLeft(), s.getGuiTop(), 380f);
        draw(g, p[0], p[1], p[2], p[3]);
        g.m_280168_().m_85849_();
    }

    /** The plate itself: panel, padlock, title and three lines of reason. */
    static void draw(GuiGraphics g, int x, int y, int w, int h) {
        // Dark panel, outlines, corner ticks, a dashed strip and rivets.
        Hud.rect(g, x, y, w, h, 0xFF1C222C);
        Hud.outline(g, x, y, w, h, 0xFF05070A);
        Hud.outline(g, x + 1, y + 1, w - 2, h - 2, 0xFF39414F);
        Hud.corners(g, x, y, w, h, 0xFF19D3B0, 7);
        for (int i = x + 6; i < x + w - 6; i += 6) Hud.rect(g, i, y + h - 8, 3, 1, 0xFF2A313D);
        Hud.screw(g, x + 6, y + 6);
        Hud.screw(g, x + w - 7, y + 6);
        Hud.screw(g, x + 6, y + h - 7);
        Hud.screw(g, x + w - 7, y + h - 7);

        int cx = x + w / 2;
        String title = Hud.tr("gui.bsp_core.tracking.link_off").getString();
        String[] lines = {
                Hud.tr("gui.bsp_core.tracking.link_off1").getString(),
                Hud.tr("gui.bsp_core.tracking.link_off2").getString(),
                Hud.tr("gui.bsp_core.tracking.link_off3").getString(),
        };
        // The content height is 15 for the padlock, 13 for the title and 8 per line, so 52 for
        // three lines. For h = 91, content starts 19 px down, and never less than 4.
        int block = 15 + 13 + lines.length * 8;
        int ty = y + Math.max(4, (h - block) / 2);
        Hud.padlock(g, cx - 5, ty, 0xFFFFD23A);
        ty += 15;
        // Text is fitted to the plate width minus 6 px on each side.
        String t = Hud.fit(title, w - 12);
        Hud.text(g, t, cx - Hud.font().m_92895_(t) / 2, ty, 0xFF19D3B0);
        ty += 13;
        for (int i = 0; i < lines.length; i++) {
            String l = Hud.fitSmall(lines[i], w - 12);
            Hud.small(g, l, cx - Hud.smallWidth(l) / 2f, ty + i * 8,
                    i == 0 ? 0xFFE8EAF0 : 0xFF9AA3B5);   // first line brighter
        }
    }

    /** Hides tooltips while the pointer is over the plate. */
    @SubscribeEvent
    public static void onTooltip(RenderTooltipEvent.Pre event) {
        // This uses the current screen from Minecraft, since the tooltip event carries no screen.
        if (Minecraft.m_91087_().f_91080_ instanceof AbstractContainerScreen<?> s
                && onPlate(s, event.getX(), event.getY())) {
            event.setCanceled(true);
        }
    }

    /** Swallows clicks on the plate, and shift-clicks on any slot while locked. */
    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> s) || !isLocked(s)) return;
        // Because && binds tighter than ||, this cancels a click on the plate, or a click while
        // Screen.m_96638_() holds over any hovered slot, including container slots outside the
        // plate.
        if (onPlate(s, event.getMouseX(), event.getMouseY()) || Screen.m_96638_()
                && s.getSlotUnderMouse() != null) event.setCanceled(true);
    }

    /** Swallows mouse releases on the plate. */
    @SubscribeEvent
    public static void onRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (event.getScreen() instanceof AbstractContainerScreen<?> s
                && onPlate(s, event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    /** Swallows mouse drags on the plate. */
    @SubscribeEvent
    public static void onDrag(ScreenEvent.MouseDragged.Pre event) {
        if (event.getScreen() instanceof AbstractContainerScreen<?> s
                && onPlate(s, event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    /**
     * The key side of the same gate: while locked and a slot is hovered, the
     * hotbar number keys and two further slot-action keys are swallowed, since
     * they act on the hovered slot without a click.
     */
    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> s) || !isLocked(s)) return;
        // Only while a slot is hovered.
        if (s.getSlotUnderMouse() == null) return;
        Options o = Minecraft.m_91087_().f_91066_;
        int key = event.getKeyCode(), scan = event.getScanCode();
        boolean hotbar = false;
        // Each mapping is matched on both key code and scan code, so rebound keys are caught as
        // well.
        for (KeyMapping k : o.f_92056_) hotbar |= k.m_90832_(key, scan);
        if (hotbar || o.f_92093_.m_90832_(key, scan) || o.f_92094_.m_90832_(key, scan)) {
            event.setCanceled(true);
        }
    }
}
