/*
 * A client screen for configuring a stall display block: it links the display to a shop, pins or
 * unpins one product, and cycles the display's size, height, interval and skin. Every change is
 * sent to the server as a StallDisplayConfigPacket carrying an action and an int value. The screen
 * reads back the current settings from the block entity at the menu's position, and reads the shop
 * and item lists from the menu. Two views share one frame: SETTINGS shows the item grid and
 * readouts, SHOPS shows a paged shop list. The key lists are rebuilt before every click and every
 * frame, so hit tests always match what was last drawn.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.StallDisplayConfigPacket;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.StallDisplayMenu;
import com.tortavik.bsp_core.shop.StallSkin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

// The [ DISPLAY ] terminal: pick a shop, pick an item to pin, tune the look.
public class StallDisplayScreen extends AbstractContainerScreen<StallDisplayMenu> {

    /**
     * Outer frame size, handed to the base screen in the constructor.
     */
    private static final int W = 300, H = 216;

    // ---- terminal palette ----
    private static final int BEZEL      = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT= 0xFFECE6D8;
    private static final int SCREEN     = 0xFF061008;
    private static final int SCREEN_EDGE= 0xFF0D3B22;
    private static final int PHOS       = 0x58F29A;
    private static final int PHOS_DIM   = 0x3FB97A;
    private static final int AMBER      = 0xF2B544;
    private static final int RED        = 0xFF6B5C;

    /**
     * The screen panel is at (10,10) and is 206x176. The key column starts at x 226 and is 64
     * wide, which leaves a 10px margin inside W. The 11-column grid takes 4+11*18 = 202px, so it
     * fits inside SW.
     */
    private static final int SX = 10, SY = 10, SW = 206, SH = 176;
    private static final int KX = 226, KW = 64, KH = 20, KGAP = 4;
    private static final int COLS = 11, ROWS = 3, CELL = 18;
    private static final int GRID_Y = 52;
    /**
     * The shop list has 12 rows at an 11px pitch, starting 34px below SY, so it ends at 34+132 =
     * 166, inside SH.
     */
    private static final int SHOP_ROWS = 12;

    /**
     * A button in the key column. Disabled keys are still drawn and still absorb clicks, but their
     * action is skipped.
     */
    private record Key(String label, boolean enabled, Runnable action) {}
    private final List<Key> top = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();

    /**
     * Zero-based page of the item grid, 33 items per page. Only scrolling changes it.
     */
    private int page;
    /**
     * Zero-based page of the shop list. It is reset to 0 whenever the SHOPS view is opened.
     */
    private int shopPage;
    private View view = View.SETTINGS;

    private enum View { SETTINGS, SHOPS }

    // Steps the size, height and interval keys cycle through.
    private static final int[] SCALES = {50, 65, 80, 100, 125, 150, 200};
    private static final int[] HEIGHTS = {100, 120, 135, 150, 175, 200, 250};
    private static final int[] INTERVALS = {2, 4, 6, 10, 15, 30, 60};

    /**
     * Sets the frame size so the base class centres a 300x216 panel.
     */
    public StallDisplayScreen(StallDisplayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.display." + key, args);
    }

    /**
     * Returns null when no client level is loaded, or when the block at the menu's position is not
     * a stall display. Every caller falls back to defaults in that case.
     */
    private StallDisplayBlockEntity display() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_7702_(f_97732_.pos) instanceof StallDisplayBlockEntity d
                ? d : null;
    }

    /**
     * Finds the first step at or above the current value, using the fallback when current is 0
     * (meaning "default"), and returns the step after it, wrapping around. With SCALES and current
     * 0, fallback 80: 80 is found at index 2, so 100 is sent. Current 200 wraps to 50, and current
     * 90 jumps to 125. A value above every step returns steps[0].
     */
    private static int next(int[] steps, int current, int fallback) {
        int cur = current == 0 ? fallback : current;
        for (int i = 0; i < steps.length; i++)
            if (steps[i] >= cur) return steps[(i + 1) % steps.length];
        return steps[0];
    }

    private void send(StallDisplayConfigPacket.Action action, int value) {
        BSPNetwork.CHANNEL.sendToServer(new StallDisplayConfigPacket(action, value));
    }

    /**
     * The lambdas capture scale, height and interval as they are now. That is why this runs again
     * before each click and each frame: otherwise a key would step from a stale value.
     */
    private void keys() {
        top.clear();
        bottom.clear();
        StallDisplayBlockEntity d = display();

        if (view == View.SHOPS) {
            top.add(new Key("prev", shopPage > 0, () -> shopPage--));
            top.add(new Key("next", (shopPage + 1) * SHOP_ROWS < f_97732_.shops.size(), () -> shopPage++));
            bottom.add(new Key("unlink", !f_97732_.shopId.isEmpty(), () -> send(StallDisplayConfigPacket.Action.UNLINK, 0)));
            bottom.add(new Key("back", true, () -> view = View.SETTINGS));
            return;
        }

        // Zero means no override is stored. The readouts and next() then use the default.
        int scale = d == null ? 0 : d.scalePct;
        int height = d == null ? 0 : d.heightPct;
        int interval = d == null ? 0 : d.intervalSec;

        // The fallbacks 80 and 135, used when there is no block entity, must match the ones in the
        // footer readout, or the key would step from a different value than the one shown.
        top.add(new Key("size", true, () -> send(StallDisplayConfigPacket.Action.SCALE,
                next(SCALES, scale, d == null ? 80 : d.defaultScalePct()))));
        top.add(new Key("height", true, () -> send(StallDisplayConfigPacket.Action.HEIGHT,
                next(HEIGHTS, height, d == null ? 135 : d.defaultHeightPct()))));
        top.add(new Key("interval", true, () -> send(StallDisplayConfigPacket.Action.INTERVAL,
                next(INTERVALS, interval, StallDisplayBlockEntity.defaultIntervalSec()))));
        // Sends the index after the current skin. This is 1 when no block entity is found.
        top.add(new Key("skin", true, () -> send(StallDisplayConfigPacket.Action.SKIN,
                (d == null ? 0 : d.skinIndex) + 1)));

        // Reset is enabled only when at least one of the three values is overridden.
        bottom.add(new Key("reset", scale != 0 || height != 0 || interval != 0,
                () -> send(StallDisplayConfigPacket.Action.RESET, 0)));
        bottom.add(new Key("shop", true, () -> {
            shopPage = 0;
            view = View.SHOPS;
        }));
        bottom.add(new Key("done", true, this::m_7379_));
    }

    /**
     * Top keys are stacked downward from the screen's top edge. Bottom keys are walked in reverse
     * from the bottom edge upward, so the last key added sits lowest. This matches the layout
     * drawn in the background method.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        keys();
        int x = f_97735_, y = f_97736_;

        int ky = y + SY;
        for (Key k : top) {
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) k.action.run();
                return true;
            }
            ky += KH + KGAP;
        }
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            Key k = bottom.get(i);
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) k.action.run();
                return true;
            }
            ky -= KH + KGAP;
        }

        if (view == View.SHOPS) {
            // One 11px row per shop on the current page.
            for (int i = shopPage * SHOP_ROWS; i < Math.min(f_97732_.shops.size(), (shopPage + 1) * SHOP_ROWS); i++) {
                // The hit box is 10px tall on an 11px pitch, so the 1px gap between rows selects
                // nothing. The value sent is the position in the menu's shop list.
                if (over(mx, my, x + SX + 6, y + SY + 34 + (i - shopPage * SHOP_ROWS) * 11, SW - 12, 10)) {
                    send(StallDisplayConfigPacket.Action.SHOP, i);
                    return true;
                }
            }
        } else {
            StallDisplayBlockEntity d = display();
            int per = COLS * ROWS;
            for (int i = page * per; i < Math.min(f_97732_.items.size(), (page + 1) * per); i++) {
                int c = (i - page * per) % COLS, r = (i - page * per) / COLS;
                if (over(mx, my, x + SX + 4 + c * CELL, y + SY + GRID_Y + r * CELL, CELL, CELL)) {
                    int idx = f_97732_.items.get(i).index();
                    // The value sent is the item's own index, not its grid position. Clicking the
                    // item that is already pinned sends -1 to unpin it.
                    send(StallDisplayConfigPacket.Action.PIN, d != null && d.pinned == idx ? -1 : idx);
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (view == View.SHOPS) {
            // The page count is a ceiling division with at least one page. Positive delta moves
            // back one page. The result is clamped, so 34 items give 2 pages, and scrolling past
            // either end stays put.
            int pages = Math.max(1, (f_97732_.shops.size() + SHOP_ROWS - 1) / SHOP_ROWS);
            shopPage = Math.max(0, Math.min(pages - 1, shopPage - (int) Math.signum(delta)));
        } else {
            int pages = Math.max(1, (f_97732_.items.size() + COLS * ROWS - 1) / (COLS * ROWS));
            page = Math.max(0, Math.min(pages - 1, page - (int) Math.signum(delta)));
        }
        return true;
    }

    /**
     * The right and bottom edges are exclusive, so adjacent keys and cells never both match.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        keys();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        // Tooltips exist only for the item grid. They are drawn after the base render so they sit
        // on top.
        if (view != View.SETTINGS) return;
        int per = COLS * ROWS;
        for (int i = page * per; i < Math.min(f_97732_.items.size(), (page + 1) * per); i++) {
            int c = (i - page * per) % COLS, r = (i - page * per) / COLS;
            // Uses the same cell geometry as the grid drawn in the background method.
            if (over(mx, my, f_97735_ + SX + 4 + c * CELL, f_97736_ + SY + GRID_Y + r * CELL, CELL, CELL))
                g.m_280153_(f_96547_, f_97732_.items.get(i).stack(), mx, my);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;

        // Draws a dark 2px border around the bezel, then the bezel itself, then a 2px light strip
        // along its top edge.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);

        // A 2px edge colour frames the dark screen area.
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);

        int ky = y + SY;
        for (Key k : top) {
            key(g, x + KX, ky, k, mx, my);
            ky += KH + KGAP;
        }
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            key(g, x + KX, ky, bottom.get(i), mx, my);
            ky -= KH + KGAP;
        }

        // The shop view has no grid. Its rows are text drawn in the label method.
        if (view != View.SETTINGS) return;

        // Item grid: 1px border, inset fill.
        StallDisplayBlockEntity d = display();
        int per = COLS * ROWS;
        for (int i = page * per; i < Math.min(f_97732_.items.size(), (page + 1) * per); i++) {
            int c = (i - page * per) % COLS, r = (i - page * per) / COLS;
            int cx = x + SX + 4 + c * CELL, cy = y + SY + GRID_Y + r * CELL;
            // A pinned cell gets brighter border and fill colours. It is matched on the item's
            // index, as in the click handler.
            boolean pinned = d != null && d.pinned == f_97732_.items.get(i).index();
            g.m_280509_(cx, cy, cx + CELL, cy + CELL, pinned ? 0xFF2A5A3A : 0xFF0A1F12);
            g.m_280509_(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, pinned ? 0xFF143A22 : 0xFF061008);
            g.m_280480_(f_97732_.items.get(i).stack(), cx + 1, cy + 1);
            g.m_280370_(f_96547_, f_97732_.items.get(i).stack(), cx + 1, cy + 1);
        }
    }

    /**
     * Passes the key's enabled state and its hover state to CashMachine. The hover state is false
     * for disabled keys.
     */
    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        CashMachine.key(g, f_96547_, x, y, KW, KH,
                tr(k.label).getString(), k.enabled, k.enabled && over(mx, my, x, y, KW, KH));
    }

    /**
     * Shows hundredths as a decimal. A zero value shows the default, marked with "*": 135 becomes
     * "1.35", and 0 with default 80 becomes "0.80*".
     */
    private static String pct(int value, int def) {
        int p = value == 0 ? def : value;
        return String.format(java.util.Locale.ROOT, "%d.%02d", p / 100, p % 100)
                + (value == 0 ? "*" : "");
    }

    /**
     * Text positions here are relative to the panel origin. Mouse coordinates are absolute, which
     * is why the hover test below adds the screen offset.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        StallDisplayBlockEntity d = display();
        final int tx = 16;
        // The text width runs from x 16 to 6px short of the screen's right edge.
        final int tw = (SX + SW - 6) - tx;
        g.m_280056_(f_96547_, "> " + tr("title").getString().toUpperCase(java.util.Locale.ROOT), tx, SY + 6, PHOS, false);
        g.m_280509_(SX + 4, SY + 16, SX + SW - 4, SY + 17, SCREEN_EDGE);

        if (view == View.SHOPS) {
            CashMachine.fit(g, f_96547_, tr("shops_title").getString(), tx, SY + 22, tw, PHOS_DIM);
            if (f_97732_.shops.isEmpty())
                CashMachine.wrap(g, f_96547_, tr("no_shops"), tx + 2, SY + 34, tw - 4, PHOS_DIM);
            // One row per shop; the current or hovered one gets a ">" marker.
            for (int i = shopPage * SHOP_ROWS; i < Math.min(f_97732_.shops.size(), (shopPage + 1) * SHOP_ROWS); i++) {
                String[] s = f_97732_.shops.get(i);
                int ry = SY + 34 + (i - shopPage * SHOP_ROWS) * 11;
                // s[0] is compared with the menu's linked shop id and printed in brackets. s[1] is
                // printed first.
                boolean cur = s[0].equals(f_97732_.shopId);
                boolean hover = over(mx, my, f_97735_ + SX + 6, f_97736_ + ry, SW - 12, 10);
                g.m_280056_(f_96547_, f_96547_.m_92834_(
                                (cur || hover ? "> " : "  ") + s[1] + "  (" + s[0] + ")", tw - 2),
                        tx, ry, cur || hover ? PHOS : PHOS_DIM, false);
            }
            int pages = Math.max(1, (f_97732_.shops.size() + SHOP_ROWS - 1) / SHOP_ROWS);
            if (pages > 1) {
                String pg = tr("page", shopPage + 1, pages).getString();
                g.m_280056_(f_96547_, pg, SX + SW - 8 - f_96547_.m_92895_(pg), SY + SH - 12, PHOS_DIM, false);
            }
            return;
        }

        // Shop line: unlinked, linked to a missing shop, or linked.
        if (f_97732_.shopId.isEmpty())
            CashMachine.wrap(g, f_96547_, tr("not_linked"), tx + 2, SY + 22, tw - 4, RED);
        else if (f_97732_.shopName.isEmpty())
            CashMachine.wrap(g, f_96547_, tr("linked_gone", f_97732_.shopId), tx + 2, SY + 22, tw - 4, AMBER);
        else
            CashMachine.wrap(g, f_96547_, tr("linked", f_97732_.shopName), tx + 2, SY + 22, tw - 4, PHOS_DIM);

        // Cycle line: pinned product, or the cycle interval.
        int pinned = d == null ? -1 : d.pinned;
        // Stays empty when the display has no pinned item or no listed item carries that index.
        // The cycle line is shown instead in that case.
        String pinnedName = "";
        for (StallDisplayMenu.Pick p : f_97732_.items)
            if (p.index() == pinned) pinnedName = p.stack().m_41786_().getString();
        // A stored interval of 0 means the default interval applies.
        int interval = d != null && d.intervalSec != 0 ? d.intervalSec : StallDisplayBlockEntity.defaultIntervalSec();
        CashMachine.fit(g, f_96547_,
                (pinnedName.isEmpty() ? tr("cycle", interval) : tr("pinned", pinnedName)).getString(),
                tx + 2, SY + 42, 136, pinnedName.isEmpty() ? PHOS : AMBER);

        // The page label is shown only when there is more than one page of items.
        if (f_97732_.items.isEmpty())
            g.m_280614_(f_96547_, tr("no_items"), tx + 2, GRID_Y + 14, PHOS_DIM, false);
        else {
            int pages = Math.max(1, (f_97732_.items.size() + COLS * ROWS - 1) / (COLS * ROWS));
            if (pages > 1) {
                String pg = tr("page", page + 1, pages).getString();
                g.m_280056_(f_96547_, pg, SX + SW - 8 - f_96547_.m_92895_(pg), GRID_Y, PHOS_DIM, false);
            }
        }

        // Footer: hint + readouts, wrapping down as far as they need.
        int rule = GRID_Y + ROWS * CELL + 6;
        // The rule sits 6px under the three grid rows, at GRID_Y+54+6 = 112 below SY.
        g.m_280509_(SX + 4, SY + rule, SX + SW - 4, SY + rule + 1, SCREEN_EDGE);
        int ty = SY + rule + 6;
        // The hint may wrap. wrap returns the height it used, so the readouts move down with it.
        ty += CashMachine.wrap(g, f_96547_, tr("pick"), tx + 2, ty, tw - 4, PHOS_DIM);

        int scale = d == null ? 0 : d.scalePct;
        int height = d == null ? 0 : d.heightPct;
        int iv = d == null ? 0 : d.intervalSec;
        // Each readout shows its default with "*" when it is not overridden, using the same
        // fallbacks as the keys.
        CashMachine.fit(g, f_96547_, tr("size_line",
                        pct(scale, d == null ? 80 : d.defaultScalePct()),
                        pct(height, d == null ? 135 : d.defaultHeightPct()),
                        iv == 0 ? StallDisplayBlockEntity.defaultIntervalSec() + "*" : String.valueOf(iv)).getString(),
                tx + 2, ty + 3, tw - 4, PHOS);

        // Uses the VANILLA skin for the note when there is no block entity.
        StallSkin skin = d == null ? StallSkin.VANILLA : d.skin();
        CashMachine.wrap(g, f_96547_,
                tr("default_note", Component.m_237115_("gui.bsp_core.stall.skin." + skin.id)),
                tx + 2, ty + 14, tw - 4, PHOS_DIM);
    }
}
