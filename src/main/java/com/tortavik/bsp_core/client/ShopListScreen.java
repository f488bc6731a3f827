/*
 * Shows the shops held by the menu as a paged, green-on-black list with three keys beside it, and
 * lets a click on a row ask the server to open that shop. The page index is the only state the
 * screen keeps. Click handling and both drawing passes derive the visible slice, page count and
 * hit boxes from it and from the menu's shop list, so their geometry must stay in step. A row
 * click only sends a packet carrying the entry id; whatever opens next comes from the server.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.OpenRemoteShopPacket;
import com.tortavik.bsp_core.shop.ShopListMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Shop directory: paged list of shops; clicking a row asks the server to open that shop. [prev | next | close] */
public class ShopListScreen extends AbstractContainerScreen<ShopListMenu> {

    private static final int W = 300, H = 216;
    private static final int BEZEL = 0xFFCFC8B8, BEZEL_DARK = 0xFF8F877A, BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF061008, SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0x58F29A, PHOS_DIM = 0x3FB97A;
    private static final int KEY = 0xFFEAE4D5, KEY_EDGE = 0xFF9A9183, KEY_TEXT = 0x2B2823, KEY_LOCKED = 0x8F877A;

    /**
     * Layout in pixels relative to the panel: the S values are the dark list area, the K values
     * the key column to its right, and PER the rows per page.
     */
    private static final int SX = 10, SY = 10, SW = 206, SH = 176;
    private static final int KX = 226, KW = 64, KH = 20, KGAP = 4;
    private static final int PER = 13;

    /**
     * Zero-based page index; the prev and next keys only move it within 0 to pages() - 1.
     */
    private int page;

    public ShopListScreen(ShopListMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    /**
     * Ceiling division with a floor of one page, so an empty list still shows page 1 of 1; for
     * example 27 shops give (27 + 12) / 13 = 3 pages.
     */
    private int pages() {
        return Math.max(1, (f_97732_.shops.size() + PER - 1) / PER);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int x = f_97735_, y = f_97736_;
        // Disabled keys do not consume the click, so a click on prev at page 0 falls through to
        // the later checks.
        if (over(mx, my, x + KX, y + SY, KW, KH) && page > 0) { page--; return true; }
        if (over(mx, my, x + KX, y + SY + KH + KGAP, KW, KH) && page < pages() - 1) { page++; return true; }
        if (over(mx, my, x + KX, y + SY + SH - KH, KW, KH)) { m_7379_(); return true; }
        // Row hit boxes sit at SY + 22 = 32 px plus 11 px per row, the same offsets the label pass
        // draws at; for example, on page 1 shop 15 is row 2, at y + 54. Each box is 10 px tall,
        // leaving a one pixel gap between rows.
        for (int i = page * PER; i < Math.min(f_97732_.shops.size(), (page + 1) * PER); i++) {
            if (over(mx, my, x + SX + 6, y + SY + 22 + (i - page * PER) * 11, SW - 12, 10)) {
                BSPNetwork.CHANNEL.sendToServer(new OpenRemoteShopPacket(f_97732_.shops.get(i).id()));
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Half-open bounds: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);

        key(g, x + KX, y + SY, "prev", page > 0, mouseX, mouseY);
        key(g, x + KX, y + SY + KH + KGAP, "next", page < pages() - 1, mouseX, mouseY);
        key(g, x + KX, y + SY + SH - KH, "close", true, mouseX, mouseY);
    }

    private void key(GuiGraphics g, int x, int y, String label, boolean enabled, int mx, int my) {
        // The hover highlight applies only to enabled keys, matching the click checks that ignore
        // disabled ones.
        boolean hover = enabled && over(mx, my, x, y, KW, KH);
        // The edge colour is filled 2 px taller than the face, leaving a strip below each key.
        g.m_280509_(x, y, x + KW, y + KH + 2, KEY_EDGE);
        g.m_280509_(x, y, x + KW, y + KH, hover ? 0xFFF5F0E4 : KEY);
        CashMachine.fit(g, this.f_96547_,
                Component.m_237115_("gui.bsp_core.network." + label).getString().toUpperCase(Locale.ROOT),
                x + 3, y + 6, KW - 6, enabled ? KEY_TEXT : KEY_LOCKED);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280056_(this.f_96547_, "> " + Component.m_237115_("gui.bsp_core.network.title")
                .getString().toUpperCase(Locale.ROOT), 16, 16, PHOS, false);
        g.m_280509_(14, 26, 212, 27, SCREEN_EDGE);
        if (f_97732_.shops.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.bsp_core.network.empty"), 18, 34, PHOS_DIM, false);
        }
        for (int i = page * PER; i < Math.min(f_97732_.shops.size(), (page + 1) * PER); i++) {
            ShopListMenu.Entry e = f_97732_.shops.get(i);
            // Row coordinates here are relative to the panel, while the hover test adds the panel
            // origin back to compare with the mouse position.
            int ry = 32 + (i - page * PER) * 11;
            boolean hover = over(mouseX, mouseY, f_97735_ + SX + 6, f_97736_ + ry, SW - 12, 10);
            // Right column: the closed marker appears only for shops that are not open, followed
            // by the kind in lower case and the entry's item value.
            String right = (e.open() ? "" : Component.m_237115_("gui.bsp_core.network.closed").getString() + "  ")
                    + e.kind().name().toLowerCase(Locale.ROOT) + "  "
                    + e.items();
            // The name is cut to the width left after the right column and 24 px for margins and
            // the cursor prefix, so long names never overlap it.
            g.m_280056_(this.f_96547_, (hover ? "> " : "  ") + this.f_96547_.m_92834_(e.name(), SW - 24 - this.f_96547_.m_92895_(right)),
                    16, ry, hover ? PHOS : PHOS_DIM, false);
            g.m_280056_(this.f_96547_, right, SX + SW - 6 - this.f_96547_.m_92895_(right), ry,
                    e.open() ? PHOS_DIM : 0xFF6B5C, false);
        }
        // The page is shown one-based and right-aligned to the same edge as the row text.
        String pg = Component.m_237110_("gui.bsp_core.network.page", page + 1, pages()).getString();
        g.m_280056_(this.f_96547_, pg, SX + SW - 6 - this.f_96547_.m_92895_(pg), SY + SH - 12, PHOS_DIM, false);
    }
}
