/*
 * Draws and handles a sell-here container panel 300 by 214 pixels: a dark screen well holding the
 * title and a hint, the menu's slot grid, and a SELL NOW key whose click closes the screen. The
 * background method paints at an offset of f_97735_/f_97736_, while the label method uses
 * coordinates without that offset. The key's drawn rectangle and its click test both come from the
 * same KX/SY/SH/KH constants, so changing one moves both.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.shop.SellHereMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The sell-here panel: a phosphor screen over the slot grid, and a SELL NOW key beside it. */
public class SellHereScreen extends AbstractContainerScreen<SellHereMenu> implements ScreenFit.Fitted {
    private static final int BEZEL       = -3159880;
    private static final int BEZEL_DARK  = -7370886;
    private static final int BEZEL_LIGHT = -1251624;
    private static final int SCREEN      = -16379896;
    private static final int SCREEN_EDGE = -15910110;
    private static final int PHOS        = 5829274;
    private static final int PHOS_DIM    = 4176250;
    private static final int KEY         = -1383211;
    private static final int KEY_EDGE    = -6647421;
    private static final int KEY_TEXT    = 2828323;
    private static final int SLOT_BG     = -15984112;

    // The screen well, and the SELL NOW key.
    private static final int SX = 10, SY = 10, SW = 206, SH = 100;
    /**
     * KX 226 plus KW 64 ends the key at 290, inside the 300-wide panel; the well spans 10..216,
     * leaving a 10-pixel gap before the key.
     */
    private static final int KX = 226, KW = 64, KH = 20;

    public SellHereScreen(SellHereMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Panel 300x214; the inventory label sits just below the screen well.
        this.f_97726_ = 300;
        this.f_97727_ = 214;
        this.f_97730_ = 24;
        this.f_97731_ = 121;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A click on the SELL NOW key closes the screen.
        int bx = f_97735_ + KX, by = f_97736_ + SY + SH - KH;
        if (mx >= bx && mx < bx + KW && my >= by && my < by + KH) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // m_280273_ runs before the superclass draw and m_280072_ after it, so what they paint
        // sits below and above it respectively.
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        // The outer fill reaches 2 pixels past every panel edge, so once the panel fill covers the
        // middle a 2-pixel frame remains; the third fill overlays a 2-pixel strip along the top.
        g.m_280509_(x - 2, y - 2, x + f_97726_ + 2, y + f_97727_ + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, BEZEL);
        g.m_280509_(x, y, x + f_97726_, y + 2, BEZEL_LIGHT);

        // Screen well.
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        // Slot wells: the first 14 slots dark, the rest light so the two tiers never read as one grid.
        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            Slot s = this.f_97732_.f_38839_.get(i);
            // The tier depends only on the slot's index in the menu's list: indices 0..13 get the
            // dark pair, 14 onward the light pair, wherever the slot sits.
            boolean grid = i < 14;
            // Each slot gets an 18x18 fill from 1 pixel before its position to 17 past it, then a
            // 16x16 fill on top, leaving a 1-pixel border.
            g.m_280509_(x + s.f_40220_ - 1, y + s.f_40221_ - 1, x + s.f_40220_ + 17, y + s.f_40221_ + 17,
                    grid ? 0xFF3FB97A : KEY_EDGE);
            g.m_280509_(x + s.f_40220_, y + s.f_40221_, x + s.f_40220_ + 16, y + s.f_40221_ + 16,
                    grid ? SLOT_BG : 0xFFDAD3C3);
        }

        // SELL NOW key.
        int kx = x + KX, ky = y + SY + SH - KH;
        // The edge fill is 2 pixels taller than the key, showing as a strip at 110..112 under it;
        // the click test covers only the 20-pixel face.
        g.m_280509_(kx, ky, kx + KW, ky + KH + 2, KEY_EDGE);
        g.m_280509_(kx, ky, kx + KW, ky + KH, KEY);
        String label = Component.m_237115_("gui.bsp_core.shop.sell_now").getString().toUpperCase(Locale.ROOT);
        // Centres the label on the key: a 40-pixel-wide string starts at kx + 32 - 20 = kx + 12,
        // and integer division drops the half pixel for odd widths.
        g.m_280056_(f_96547_, label, kx + KW / 2 - f_96547_.m_92895_(label) / 2, ky + 6, KEY_TEXT, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // x 16 with width 194 keeps the title inside the well's 10..216 span; fit receives 194 as
        // its width limit.
        CashMachine.fit(g, f_96547_, "> " + Component.m_237115_("gui.bsp_core.shop.sell_here").getString().toUpperCase(Locale.ROOT)
                + ": " + f_96539_.getString().toUpperCase(Locale.ROOT), 16, 16, 194, PHOS);
        // One-pixel divider under the title line, spanning 14..212.
        g.m_280509_(14, 26, 212, 27, SCREEN_EDGE);
        CashMachine.wrapUp(g, f_96547_, Component.m_237115_("gui.bsp_core.shop.sell_here_hint"),
                16, 106, 194, PHOS_DIM);
        // Draws the inventory label at the 24,121 set in the constructor, below the well frame's
        // bottom edge at 112.
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, KEY_TEXT, false);
    }

    // On-screen size, scaled by the shop screen setting.
    @Override public int panelWidth() { return f_97726_; }
    @Override public int panelHeight() { return f_97727_; }
    /**
     * The scale is read from the client config on every call, not stored in this screen.
     */
    @Override public float grow() { return BSPClientConfig.shopScreenScale(); }
}
