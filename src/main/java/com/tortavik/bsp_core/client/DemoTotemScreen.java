/*
 * Shows a client screen for the demo totem block at one position, with a single LooksTab doing the
 * editing. The tab is built once, marked as demo, made read-only unless the local player passes
 * Admins.isAdmin, and opened on that position. Every tick the screen closes itself if that block
 * is no longer a DemoTotemBlockEntity, the player is gone, or the player has moved more than 8
 * blocks away. Drawing and mouse input go to the tab first, and reach the base screen only when
 * the tab leaves them unhandled.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The demo totem's Looks editor: the Looks tab alone in its frame. Read-only for players who aren't
 * admins.
 */
public class DemoTotemScreen extends Screen implements ScreenFit.Fitted {

    private static final int W = 326, H = 262, TAB_W = 40;
    private static final int BG = 0xF010151C;
    private static final int TQ = 0xFF19D3B0;
    private static final int SLOT_BG = 0xFF0C0E12;

    private final BlockPos pos;
    private LooksTab looks;

    private DemoTotemScreen(BlockPos pos) {
        super(Component.m_237115_("block.bsp_core.demo_totem"));
        this.pos = pos;
    }

    public static void open(BlockPos pos) {
        Minecraft.m_91087_().m_91152_(new DemoTotemScreen(pos));
    }

    @Nullable
    private DemoTotemBlockEntity demo() {
        return f_96541_ != null && f_96541_.f_91073_ != null
                && f_96541_.f_91073_.m_7702_(pos) instanceof DemoTotemBlockEntity d ? d : null;
    }

    /**
     * Centres the panel horizontally; a 426-wide window gives (426 - 326) / 2 = 50.
     */
    private int left() { return (f_96543_ - W) / 2; }

    private int top() { return (f_96544_ - H) / 2; }

    @Override
    protected void m_7856_() {
        // Init runs again on every resize, so this guard keeps the same tab and its state rather
        // than rebuilding it.
        if (looks == null) {
            looks = new LooksTab(f_96547_);
            looks.setDemo(true);
            looks.setReadOnly(f_96541_.f_91074_ == null || !Admins.isAdmin(f_96541_.f_91074_));
            looks.open(pos);
        }
    }

    @Override
    public void m_86600_() {
        // The squared distance to the block's centre is compared with 64, so the limit is 8
        // blocks.
        if (demo() == null || f_96541_.f_91074_ == null
                || f_96541_.f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Pressing the inventory key closes this screen, the way container screens behave.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = left(), y = top();
        // A rectangle one pixel larger, drawn first in turquoise, leaves a 1-pixel border around
        // the background.
        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, TQ);
        g.m_280509_(x, y, x + W, y + H, BG);

        // The tab button in the top-right corner with its scaled-down label, and the screen title at
        // the left.
        int tx = x + W - 10 - TAB_W;
        g.m_280509_(tx, y + 3, tx + TAB_W, y + 16, TQ);
        g.m_280509_(tx + 1, y + 4, tx + TAB_W - 1, y + 15, SLOT_BG);
        g.m_280056_(f_96547_, f_96539_.getString().toUpperCase(Locale.ROOT), x + 10, y + 7, 0x19D3B0, false);
        Component tab = Component.m_237115_("gui.bsp_core.tree.tab.looks");
        g.m_280168_().m_85836_();
        // The label is drawn at 0.75 scale, so half its width on screen is 3/8 of its width. A
        // 40-wide label starts 15 left of the tab's centre.
        g.m_280168_().m_252880_(tx + TAB_W / 2.0f - f_96547_.m_92852_(tab) * 3 / 8.0f, y + 7, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1);
        g.m_280614_(f_96547_, tab, 0, 0, 0x19D3B0, false);
        g.m_280168_().m_85849_();

        // The tab's background goes under the widgets and its tooltips go over them. The demo
        // value passed in may be null.
        looks.renderBg(g, x, y, mouseX, mouseY, partialTick, demo());
        super.m_88315_(g, mouseX, mouseY, partialTick);
        looks.renderTooltips(g, mouseX, mouseY, x, y);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        return looks.mouseClicked(mx, my, button, left(), top(), demo()) || super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return looks.mouseDragged(mx, my, dx, left(), top()) || super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        return looks.mouseReleased() || super.m_6348_(mx, my, button);
    }

    @Override public int panelWidth() { return W; }

    @Override public int panelHeight() { return H; }
}
