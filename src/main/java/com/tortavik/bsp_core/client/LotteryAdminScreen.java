/*
 * Hosts one LotteryAdminPage inside a 300×216 panel centred within the f_96543_ × f_96544_ area,
 * drawing the bezel itself and translating the pose by left/top so the page draws in panel-local
 * coordinates. m_7856_ recomputes left/top every call but builds the page only once, then calls
 * opened to request data. m_86600_ ticks the page unless the m_20310_(2) check fails, which closes
 * the screen. Mouse, wheel, key and char input is shifted by left/top the same way and offered to
 * the page first, with super as fallback.
 */
package com.tortavik.bsp_core.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The dedicated CRT screen for the lottery admin: a bezel around a recessed
 * screen carrying phosphor text, with a CRT power-off X. Opened when the
 * server's view push has open=true. All content lives in
 * {@link LotteryAdminPage}.
 */
public class LotteryAdminScreen extends Screen implements ScreenFit.Fitted {

    private static final int W = 300;
    private static final int H = 216;

    // Bezel/screen palette.
    private static final int BEZEL        = 0xFFCFC8B8;
    private static final int BEZEL_DARK   = 0xFF8F877A;
    private static final int BEZEL_LIGHT  = 0xFFECE6D8;
    private static final int SCREEN       = 0xFF061008;
    private static final int SCREEN_EDGE  = 0xFF0D3B22;
    private static final int PHOS         = 0xFF58F29A;
    private static final int DIM          = 0xFF3FB97A;

    private int left, top;
    private LotteryAdminPage page;

    public LotteryAdminScreen() {
        super(Component.m_237115_("gui.bsp_core.lottery.admin.title"));
    }

    @Override
    protected void m_7856_() {
        // E.g. an area 400 wide gives left = (400 - 300) / 2 = 50.
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;
        if (page == null) {
            // Content origin (14, 31) sits just below the title rule drawn at y 28.
            page = new LotteryAdminPage(this.f_96547_, 14, 31);
            page.opened();
        }
    }

    @Override
    public void m_86600_() {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null
                && !this.f_96541_.f_91074_.m_20310_(2)) {
            // Close once the player lacks operator permission.
            m_7379_();
            return;
        }
        page.tick();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public int panelWidth() { return W; }

    @Override
    public int panelHeight() { return H; }

    // --- Rendering ---

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(left - 2, top - 2, left + W + 2, top + H + 2, BEZEL_DARK);
        g.m_280509_(left, top, left + W, top + H, BEZEL);
        g.m_280509_(left, top, left + W, top + 2, BEZEL_LIGHT);
        g.m_280509_(left + 9, top + 9, left + W - 9, top + H - 9, SCREEN_EDGE);
        g.m_280509_(left + 10, top + 10, left + W - 10, top + H - 10, SCREEN);

        // The push is paired with the pop below, so the super call draws untranslated.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);

        // Title bar.
        g.m_280614_(this.f_96547_, f_96539_, 16, 15, PHOS, false);
        // Close control: a CRT power-off indicator.
        boolean hover = mx - left >= 276 && mx - left < 287 && my - top >= 12 && my - top < 23;
        int xc = hover ? PHOS : DIM;
        g.m_280509_(276, 12, 287, 13, xc);
        g.m_280509_(276, 22, 287, 23, xc);
        g.m_280509_(276, 12, 277, 23, xc);
        g.m_280509_(286, 12, 287, 23, xc);
        g.m_280056_(this.f_96547_, "x", 279, 13, PHOS, false);
        g.m_280509_(14, 28, W - 14, 29, SCREEN_EDGE);

        // Mouse coordinates are shifted by the same offset as the pose translation.
        page.draw(g, mx - left, my - top);
        g.m_280168_().m_85849_();
        super.m_88315_(g, mx, my, partialTick);
    }

    // --- Input ---

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        double x = mx - left, y = my - top;
        if (x >= 276 && x < 287 && y >= 12 && y < 23) {
            m_7379_();
            return true;
        }
        // Clicks outside the close box go to the page first; super sees them only when the page
        // returns false.
        return page.click(x, y) || super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The page's scroll returns true on every path, so super never gets the wheel.
        return page.scroll(mx - left, my - top, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return page.keyPressed(keyCode) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return page.charTyped(codePoint) || super.m_5534_(codePoint, modifiers);
    }
}
