/*
 * Adds up to three small buttons to the survival and creative inventory screens once they are
 * built, each gated by its own client config switch, and keeps them placed around the container.
 * The init handler passes the screen to add, which gives the enabled buttons consecutive slots.
 * Each Corner button then asks place for its position on every render, and place hands the other
 * visible widgets plus a padded container rectangle to CornerLayout. areas reports where these
 * buttons and the region-guard mod's button sit, so other code can keep clear of them.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.client.tracking.HoloGridScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Small corner buttons (team, kits, holo grid) added to the survival and creative inventory
 * screens, each enabled by its own client config switch.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class TeamInventoryButton {
    /**
     * Fixed button size, used when building and drawing a Corner and in the rectangles areas
     * reports for it.
     */
    private static final int W = 40;
    private static final int H = 14;
    /**
     * GAP separates slots and MARGIN sets the starting offset, so the initial x is MARGIN + slot *
     * (W + GAP): slot 0 is at 2, slot 1 at 44, slot 2 at 86.
     */
    private static final int GAP = 2;
    private static final int MARGIN = 2;
    /**
     * Pixels added above and below the container rectangle in place, so the blocked area runs from
     * getGuiTop() - 32 down to 32 below the container's bottom.
     */
    private static final int TAB_ROWS = 32;

    private TeamInventoryButton() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Skips the screen type checks when every button is switched off, since add would register
        // nothing anyway.
        if (!BSPClientConfig.teamButton() && !BSPClientConfig.kitsButton()
                && !BSPClientConfig.holoButton()) {
            return;
        }
        // Only these two screen types get buttons; other container screens are left alone.
        if (event.getScreen() instanceof InventoryScreen inv) {
            add(event, inv);
        } else if (event.getScreen() instanceof CreativeModeInventoryScreen creative) {
            add(event, creative);
        }
    }

    /**
     * Slots depend on which switches are on: with team off and kits and holo on, kits gets slot 0
     * and holo slot 1. The holo branch does not increment because no button follows it.
     */
    private static void add(ScreenEvent.Init.Post event, AbstractContainerScreen<?> screen) {
        // Enabled buttons take consecutive slots.
        int slot = 0;
        if (BSPClientConfig.teamButton()) {
            // Registering through the event puts the button among the screen's children, which is
            // where areas and place look for it.
            event.addListener(new Corner(screen, slot++,
                    Component.m_237115_("gui.bsp_core.team.key"),
                    Component.m_237115_("gui.bsp_core.team.button.tip"), TeamKeys::open));
        }
        if (BSPClientConfig.kitsButton()) {
            event.addListener(new Corner(screen, slot++,
                    Component.m_237115_("gui.bsp_core.kits.key"),
                    Component.m_237115_("gui.bsp_core.kits.button.tip"), KitKeys::open));
        }
        if (BSPClientConfig.holoButton()) {
            event.addListener(new Corner(screen, slot,
                    Component.m_237115_("gui.bsp_core.tracking.holo_key"),
                    Component.m_237115_("gui.bsp_core.tracking.holo_tip"), HoloGridScreen::open));
        }
    }

    /** {@code [x, y, w, h]} areas of the visible corner buttons on {@code screen}: this mod's own
     *  and the region-guard mod's. Empty for a null screen. */
    public static List<int[]> areas(Screen screen) {
        List<int[]> out = new ArrayList<>();
        if (screen == null) {
            return out;
        }
        // Corner rectangles use the fixed W and H, while the region-guard button reports its own
        // width and height; hidden buttons are skipped in both branches.
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof Corner corner && corner.f_93624_) {
                out.add(new int[] {corner.m_252754_(), corner.m_252907_(), W, H});
            } else if (child instanceof AbstractWidget) {
                AbstractWidget widget = (AbstractWidget) child;
                // The region-guard button is matched by class name.
                if (widget.f_93624_
                        && REGION_GUARD_CORNER.equals(widget.getClass().getName())) {
                    out.add(new int[] {widget.m_252754_(), widget.m_252907_(),
                            widget.m_5711_(), widget.m_93694_()});
                }
            }
        }
        return out;
    }

    private static final class Corner extends Button {
        private final AbstractContainerScreen<?> screen;
        private final int slot;

        Corner(AbstractContainerScreen<?> screen, int slot, Component label, Component tip,
                Runnable open) {
            // Starting position only; render moves the button through place on every frame, so
            // this x matters just until the first draw.
            super(MARGIN + slot * (W + GAP), MARGIN, W, H, label, b -> open.run(), f_252438_);
            this.screen = screen;
            this.slot = slot;
            this.m_257544_(Tooltip.m_257550_(tip));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY,
                float partialTick) {
            // Position is recomputed every frame so the button follows the screen's layout.
            int[] at = place(screen, slot);
            m_252865_(at[0]);
            m_253211_(at[1]);
            int x = m_252754_();
            int y = m_252907_();
            // The whole rectangle is filled with the border colour, then the inner fill at a
            // 1-pixel inset leaves a 1-pixel frame; the same flag also picks the label colour
            // below.
            graphics.m_280509_(x, y, x + W, y + H, m_198029_() ? TQ : DIM);
            graphics.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, BG);

            Font font = Minecraft.m_91087_().f_91062_;
            String label = m_6035_().getString();
            // Label drawn at 0.75 scale, centred horizontally.
            graphics.m_280168_().m_85836_();
            // Text drawn at 0.75 scale is three quarters of its width wide, so half of it is width
            // * 3/8: a 32-pixel label shifts 12 left of centre and starts at x + 8.
            graphics.m_280168_().m_252880_(x + W / 2.0F - font.m_92895_(label) * 3 / 8.0F,
                    y + 4, 0);
            graphics.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
            graphics.m_280056_(font, label, 0, 0,
                    m_198029_() ? 0x19D3B0 : MUTED, false);
            graphics.m_280168_().m_85849_();
        }

        private static final int BG = 0xF010151C;
        private static final int TQ = 0xFF19D3B0;
        private static final int DIM = 0xFF2A2F3A;
        private static final int MUTED = 0x9AA3B5;
    }

    /** Class name of the region-guard mod's corner button, which is private there. */
    static final String REGION_GUARD_CORNER =
            "com.tortavik.bsp_region_guard.client.BannedInventoryButton$Corner";

    /** Position of slot {@code slot}, avoiding other visible widgets and the container area
     *  (extended above and below for tabs). */
    static int[] place(AbstractContainerScreen<?> screen, int slot) {
        List<int[]> occupied = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget) {
                AbstractWidget widget = (AbstractWidget) child;
                // Corner buttons are excluded so none treats itself or a sibling as an obstacle;
                // the region-guard button is not a Corner of this class, so when visible it is
                // avoided like any other widget.
                if (!(widget instanceof Corner) && widget.f_93624_) {
                    occupied.add(new int[] {widget.m_252754_(), widget.m_252907_(),
                            widget.m_5711_(), widget.m_93694_()});
                }
            }
        }
        // The container rectangle is stretched by TAB_ROWS on both sides, so buttons also avoid
        // the bands above and below it.
        occupied.add(new int[] {screen.getGuiLeft(), screen.getGuiTop() - TAB_ROWS,
                screen.getXSize(), screen.getYSize() + TAB_ROWS * 2});
        // The result comes straight from CornerLayout.place; this method only builds the obstacle
        // list and passes the sizes, margin and gap.
        return CornerLayout.place(occupied, screen.f_96543_, screen.f_96544_, slot, W, H,
                MARGIN, GAP);
    }
}
