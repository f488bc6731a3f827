package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.KitActionPacket;
import com.tortavik.bsp_core.network.KitViewPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The kits grid.
 *
 * <p>Square icons in a 4-wide grid. Each cell shows the kit's icon, its name and a word
 * for where it stands; clicking the top of a cell flips it open to show the contents and
 * everything the kit takes.
 *
 * <p>This screen keeps no copy of anything: the {@link KitViewPacket} holds it, and a
 * fresh one replaces the view while the screen stays open.
 */
public class KitScreen extends Screen
{
    private static final int W = 344;
    private static final int H = 236;
    private static final int CARD_W = 77;
    private static final int CARD_H = 86;
    private static final int GAP = 4;
    private static final int COLS = 4;
    private static final int ROWS = 2;
    private static final int GRID_X = 8;
    private static final int GRID_Y = 22;
    private static final int KEY_H = 18;

    private static final int BG = 0xF010151C;
    private static final int SLOT = 0xFF0C0E12;
    private static final int DIM = 0xFF2A2F3A;
    private static final int TQ = 0xFF19D3B0;
    private static final int VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A;
    private static final int MUTED = 0x9AA3B5;
    private static final int TEXT = 0xE6EAF2;
    private static final int OK = 0x58F29A;
    private static final int WARN = 0xF2B544;
    private static final int RED = 0xFF8F86;

    private static final int READY_BG = 0xFF13211F;
    private static final int OWED_BG = 0xFF1A1630;
    private static final int HOVER = 0xFF1B2230;

    /** Position and size of the flipped card panel. */
    private static final int FX = 40;
    private static final int FY = 24;
    private static final int FW = W - FX * 2;
    private static final int FH = H - 54;

    private KitViewPacket data;

    /** A clickable area drawn this frame. */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final List<Hit> hits = new ArrayList<>();
    /** The first row of the grid shown. */
    private int scroll;

    private int ticks;
    @Nullable
    private String flipped;

    private KitScreen(KitViewPacket data)
    {
        super(Component.m_237115_("gui.bsp_core.kits.title"));
        this.data = data;
    }

    /**
     * A fresh view: replaces the one on an open kit screen, or opens a new screen when
     * the packet asks for it.
     */
    public static void receive(KitViewPacket packet)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof KitScreen open) {
            // Keeps flipped and scroll as they were; render clamps scroll and drops a flip whose
            // kit is gone.
            open.data = packet;
        } else if (packet.open()) {
            mc.m_91152_(new KitScreen(packet));
        }
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    @Override
    public void m_86600_()
    {
        // Cooldowns, states and free space change on the server while the screen sits
        // open, so ask for a fresh view every 40 ticks.
        ticks++;
        // The first request goes out at tick 40, not on opening.
        if (ticks % 40 != 0) return;
        send(KitActionPacket.of(KitActionPacket.Action.REFRESH));
    }

    private static void send(KitActionPacket packet)
    {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    /** Left edge of the panel, centred on screen. */
    private int left()
    {
        return (f_96543_ - W) / 2;
    }

    private int top()
    {
        return (f_96544_ - H) / 2;
    }

    private static Component tr(String key, Object... args)
    {
        return Component.m_237110_("gui.bsp_core.kits." + key, args);
    }

    // ===== Input =====

    private static boolean over(double mx, double my, int x, int y, int w, int h)
    {
        // Half-open on the right and bottom, so adjacent areas never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Nullable
    private KitViewPacket.Card card(@Nullable String id)
    {
        if (id == null) return null;
        for (KitViewPacket.Card kit : data.cards()) {
            if (kit.id().equals(id)) return kit;
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button)
    {
        // Areas added last are drawn on top, so they get the click first.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (over(mx, my, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.run().run();
                return true;
            }
        }
        // A click outside the flipped panel closes it.
        if (flipped != null) {
            flipped = null;
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta)
    {
        int rows = (data.cards().size() + COLS - 1) / COLS;
        // One row per wheel notch whatever the delta's size; a positive delta moves up a row. The
        // upper bound is 0 when everything fits in two rows.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, rows - ROWS));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods)
    {
        // Escape closes the flip first, then the screen.
        if (key == 256) {
            if (flipped != null) {
                flipped = null;
                return true;
            }
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    private void small(GuiGraphics gui, Component text, int x, int y, int colour)
    {
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        gui.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        gui.m_280614_(f_96547_, text, 0, 0, colour, false);
        gui.m_280168_().m_85849_();
    }

    /** Width of text drawn by {@link #small}. */
    private int smallWidth(Component text)
    {
        return Math.round(f_96547_.m_92852_(text) * 0.75f);
    }

    private void smallCentred(GuiGraphics gui, Component text, int cx, int y, int colour, int maxW)
    {
        // Clip in unscaled font units, since the text is drawn at 0.75 scale.
        String clipped = f_96547_.m_92834_(text.getString(), (int) (maxW / 0.75f));
        Component fitted = Component.m_237113_(clipped);
        small(gui, fitted, cx - smallWidth(fitted) / 2, y, colour);
    }

    /**
     * A button: the border in its colour when it can be pressed and dark when it can't,
     * so you can see what can BE pressed without pressing it.
     */
    private void key(GuiGraphics gui, int x, int y, int w, int h, Component label, int colour, boolean enabled, int mx, int my, @Nullable Runnable action)
    {
        boolean hovered = enabled && action != null && over(mx, my, x, y, w, h);
        gui.m_280509_(x, y, x + w, y + h, enabled ? colour : DIM);
        gui.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? HOVER : SLOT);
        // The text uses the border's RGB without its alpha byte; a disabled key uses a fixed grey.
        int c = enabled ? (colour & 0xFFFFFF) : 0x6B7385;
        // A grid cell's key is small text, scaled like the rest of the card; the flip's
        // key stays full size.
        if (h < 14) {
            smallCentred(gui, label, x + w / 2, y + (h - 6) / 2, c, w - 4);
        } else {
            gui.m_280056_(f_96547_, f_96547_.m_92834_(label.getString(), w - 6), x + w / 2 - Math.min(w - 6, f_96547_.m_92852_(label)) / 2, y + (h - 8) / 2, c, false);
        }
        // Disabled keys and keys without an action leave nothing to click, so the click falls
        // through to whatever lies beneath.
        if (enabled && action != null) hits.add(new Hit(x, y, w, h, action));
    }

    /** A WORD for what a cell WANTS — not a sentence, and not the answer. */
    private void chip(GuiGraphics gui, int cx, int y, Component label, int bg, int fg)
    {
        // Four pixels of padding on each side of the label.
        int w = smallWidth(label) + 8;
        int x = cx - w / 2;
        gui.m_280509_(x, y, x + w, y + 10, bg);
        small(gui, label, x + 4, y + 2, fg);
    }

    /**
     * A 16x16 item glyph drawn at double size, optionally darkened.
     */
    private void icon(GuiGraphics gui, ItemStack stack, int x, int y, boolean grey)
    {
        // Empty stacks draw nothing, and no matrix is pushed.
        if (stack.m_41619_()) return;
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        gui.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
        // The tint is reset afterwards so later draws aren't darkened.
        if (grey) gui.m_280246_(0.5f, 0.5f, 0.5f, 1.0f);
        gui.m_280480_(stack, 0, 0);
        if (grey) gui.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        gui.m_280168_().m_85849_();
    }

    /**
     * The whole rank ladder as rising bars: the player's own rung in teal, the rung this
     * kit needs in gold, the rest dim.
     */
    private void ladder(GuiGraphics gui, int x, int y, int stepW, int maxH, int need, int mx, int my)
    {
        List<String> ladder = data.ladder();
        int n = ladder.size();
        for (int i = 0; i < n; i++) {
            // Rung i rises to maxH * (i + 1) / n, at least 3 px. With n = 4 and maxH = 12, the
            // heights are 3, 6, 9 and 12.
            int sh = Math.max(3, maxH * (i + 1) / n);
            int sx = x + i * (stepW + 2);
            // If the player's rung is the needed one, it shows teal, not gold.
            int colour = i == data.rankIndex() ? TQ : i == need ? GOLD : DIM;
            gui.m_280509_(sx, y + maxH - sh, sx + stepW, y + maxH, colour);
        }
    }

    /** The lowest ladder index among the ranks {@code kit} names, or -1 if none is on the ladder. */
    private int neededIndex(KitViewPacket.Card kit)
    {
        if (data.ladder().isEmpty() || kit.ranks().isEmpty()) return -1;
        int best = -1;
        // Names are split on commas with optional spaces and matched exactly against the ladder.
        // Names not on it are ignored, and the lowest rung wins.
        for (String r : kit.ranks().split(",\\s*")) {
            int i = data.ladder().indexOf(r);
            if (i >= 0 && (best < 0 || i < best)) best = i;
        }
        return best;
    }

    /** How many items a kit gives, and how often. */
    private String itemsLine(KitViewPacket.Card kit)
    {
        // once takes precedence over a cooldown; neither gives the plain count.
        return (kit.once() ? tr("l.items_once", kit.items().size())
            : kit.cooldownSeconds() > 0 ? tr("l.items_every", kit.items().size(), Kits.span(kit.cooldownSeconds()))
            : tr("l.items", kit.items().size())).getString();
    }

    // ===== Render =====

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick)
    {
        m_280273_(gui);
        hits.clear();

        int x = left();
        int y = top();

        gui.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, TQ);
        gui.m_280509_(x, y, x + W, y + H, BG);

        gui.m_280614_(f_96547_, f_96539_, x + 10, y + 8, 0x19D3B0, false);
        // Header: the player's name, rank if any, money and free inventory slots.
        Component header = data.rank().isEmpty()
            ? tr("header", Minecraft.m_91087_().m_91094_().m_92546_(), BspBank.format(data.pieces()).replace(" pieces", ""), data.freeSlots())
            : tr("header_rank", Minecraft.m_91087_().m_91094_().m_92546_(), data.rank(), BspBank.format(data.pieces()).replace(" pieces", ""), data.freeSlots());
        // Right-aligned 10 px from the panel's edge.
        small(gui, header, x + W - 10 - smallWidth(header), y + 9, MUTED);

        // The grid scrolls when two rows are not enough.
        List<KitViewPacket.Card> cards = data.cards();
        int rows = (cards.size() + COLS - 1) / COLS;
        // A fresh packet can shrink the list while the screen is open, so scroll is clamped again
        // on every frame. For example, 10 cards make 3 rows, so scroll stays in 0..1.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, rows - ROWS));
        // Behind the flip the grid gets no hover and no click areas.
        boolean overlay = flipped != null && card(flipped) != null;
        for (int i = 0; i < ROWS * COLS; i++) {
            // Scroll counts rows, so scroll 1 starts at the fifth card.
            int index = i + scroll * COLS;
            // The cards are laid out in order, so the first index past the end ends the page.
            if (index >= cards.size()) break;
            card(gui, cards.get(index),
                x + GRID_X + (i % COLS) * (CARD_W + GAP),
                y + GRID_Y + (i / COLS) * (CARD_H + GAP),
                overlay ? -1 : mouseX, overlay ? -1 : mouseY, !overlay);
        }
        if (rows > ROWS) {
            // A track and a knob: how much of the list this window is, and where.
            int track = 176, knob = Math.max(8, track * ROWS / rows);
            // rows > ROWS here, so the divisor is never zero. With 4 rows and scroll 1, ky = (176
            // - 88) * 1 / 2 = 44.
            int ky = (track - knob) * scroll / (rows - ROWS);
            gui.m_280509_(x + W - 10, y + GRID_Y + ky, x + W - 8, y + GRID_Y + ky + knob, DIM);
        }

        if (!data.enabled()) {
            small(gui, tr("off"), x + GRID_X + 4, y + GRID_Y + 6, MUTED);
        } else if (cards.isEmpty()) {
            small(gui, tr("empty"), x + GRID_X + 4, y + GRID_Y + 6, MUTED);
        }

        small(gui, rows > ROWS ? tr("scroll_hint") : tr("hint"), x + GRID_X, y + H - 20, MUTED);
        // Under the flip the close key neither hovers nor registers a click area.
        key(gui, x + W - 10 - 70, y + H - 8 - KEY_H, 70, KEY_H, tr("k.close"), 0xFF9AA3B5, true, overlay ? -1 : mouseX, overlay ? -1 : mouseY, overlay ? null : this::m_7379_);

        if (overlay) {
            // Throws away every click area the grid registered this frame, so only the flip's
            // areas can take a click. Together with the -1 mouse position passed to the grid, this
            // keeps the grid inert behind the panel.
            hits.clear();
            // Dim the grid behind the flip, so it reads as a panel and not as more cards.
            gui.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, 0xa0000000);
            flipped(gui, card(flipped), x, y, mouseX, mouseY);
        }

        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    /**
     * A GRID cell: the icon big, the title under it, and one line that says WHERE YOU
     * STAND — that, and what it costs when it costs something. Clicking the top of the
     * cell opens the flip with the details.
     */
    private void card(GuiGraphics gui, KitViewPacket.Card kit, int cx, int cy, int mx, int my, boolean live)
    {
        // state must be the exact name of a Kits.State constant; valueOf throws on any other
        // string.
        Kits.State state = Kits.State.valueOf(kit.state());
        boolean grey = state == Kits.State.REDEEMED || state == Kits.State.COOLDOWN;

        // Border and fill colour by state.
        int edge = state == Kits.State.READY ? TQ : state == Kits.State.OWED ? VIO : DIM;
        int bg = state == Kits.State.READY ? READY_BG : state == Kits.State.OWED ? OWED_BG : SLOT;
        gui.m_280509_(cx, cy, cx + CARD_W, cy + CARD_H, edge);
        gui.m_280509_(cx + 1, cy + 1, cx + CARD_W - 1, cy + CARD_H - 1, bg);

        icon(gui, kit.icon(), cx + CARD_W / 2 - 16, cy + 5, grey);

        int mid = cx + CARD_W / 2;
        smallCentred(gui, Component.m_237113_(kit.name()), mid, cy + 40, grey ? MUTED : TEXT, CARD_W - 6);

        // Only the top 50 px, icon and title, open the flip; the lower part holds the card's own
        // key.
        if (live) hits.add(new Hit(cx, cy, CARD_W, 50, () -> flipped = kit.id()));

        // Chip and body rows under the title, in the same place on every card.
        int body = cy + 62;

        switch (state) {
            case READY -> {
                chip(gui, mid, cy + 50, tr("c.ready"), 0xFF113D30, OK);
                key(gui, cx + 6, body, CARD_W - 12, 13, tr("k.redeem"), TQ, true, mx, my,
                    live ? () -> send(new KitActionPacket(KitActionPacket.Action.REDEEM, kit.id())) : null);
                smallCentred(gui, Component.m_237113_(itemsLine(kit)), mid, body + 15, MUTED, CARD_W - 6);
            }
            case OWED -> {
                chip(gui, mid, cy + 50, tr("c.owed"), 0xFF1F1A3A, 0xB58CFF);
                key(gui, cx + 6, body, CARD_W - 12, 13, tr("k.take"), VIO, true, mx, my,
                    live ? () -> send(new KitActionPacket(KitActionPacket.Action.TAKE, kit.id())) : null);
                // A positive number shows the shortfall line. The same test disables the take key
                // on the flip.
                if (kit.number() > 0) smallCentred(gui, tr("l.needs", kit.slotsNeeded(), data.freeSlots()), mid, body + 15, RED, CARD_W - 6);
                else smallCentred(gui, tr("l.fits"), mid, body + 15, OK, CARD_W - 6);
            }
            case REDEEMED -> {
                chip(gui, mid, cy + 50, tr("c.redeemed"), 0xFF1B1E26, 0x6B7280);
                smallCentred(gui, tr("l.once_only"), mid, body + 4, MUTED, CARD_W - 6);
            }
            case COOLDOWN -> {
                chip(gui, mid, cy + 50, tr("c.redeemed"), 0xFF1B1E26, 0x6B7280);
                smallCentred(gui, tr("l.again", Kits.span(kit.number())), mid, body + 4, MUTED, CARD_W - 6);
            }
            case RANK -> {
                int need = neededIndex(kit);
                // Falls back to the raw text when no named rank is on the ladder.
                chip(gui, mid, cy + 50, tr("c.rank", need >= 0 ? data.ladder().get(need) : kit.text()), DIM, MUTED);
                if (need >= 0) {
                    int n = data.ladder().size();
                    // n is at least 1 here because need >= 0. With n = 5, (77 - 12) / 5 - 2 = 11,
                    // capped to 10.
                    int stepW = Math.max(4, Math.min(10, (CARD_W - 12) / n - 2));
                    // Total width is n * (stepW + 2) - 2, because there is no gap after the last
                    // bar. It is centred on mid.
                    ladder(gui, mid - (n * (stepW + 2) - 2) / 2, body, stepW, 12, need, mx, my);
                    // A player with no rank (index -1) gets the plain "needs" line, not a
                    // count of rungs behind.
                    if (data.rankIndex() >= 0 && data.rankIndex() < need) {
                        // Rungs behind is need minus own index. For example, own index 1 and need
                        // 3 gives 2.
                        smallCentred(gui, tr("l.rank_you", data.rank(), need - data.rankIndex()), mid, body + 15, MUTED, CARD_W - 6);
                    } else {
                        smallCentred(gui, tr("l.rank_need", data.ladder().get(need)), mid, body + 15, MUTED, CARD_W - 6);
                    }
                } else {
                    // A rank the ladder doesn't have: no rung to point at, only the word.
                    smallCentred(gui, tr("l.rank_need", kit.text()), mid, body + 6, MUTED, CARD_W - 6);
                }
            }
            case SERVER -> {
                chip(gui, mid, cy + 50, tr("c.server", kit.text()), DIM, MUTED);
                List<FormattedCharSequence> lines =
                    f_96547_.m_92923_(tr("l.server", kit.text()), 92);
                for (int i = 0; i < Math.min(3, lines.size()); i++) {
                    gui.m_280168_().m_85836_();
                    gui.m_280168_().m_252880_(cx + 4, body + 2 + i * 8, 0);
                    gui.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
                    gui.m_280649_(f_96547_, lines.get(i), 0, 0, MUTED, false);
                    gui.m_280168_().m_85849_();
                }
            }
            case PRICE -> {
                chip(gui, mid, cy + 50, tr("c.price", BspBank.format(kit.price()).replace(" pieces", "")), 0xFF3B2F14, WARN);
                gui.m_280509_(cx + 6, body + 2, cx + CARD_W - 6, body + 7, DIM);
                // Math.max(1, ...) avoids dividing by a zero price, and Math.min caps the bar at
                // full. For example, 250 of 1000 fills 65 * 0.25 = 16 px.
                int fill = (int) ((CARD_W - 12) * Math.min(1.0, data.pieces() / (double) Math.max(1, kit.price())));
                gui.m_280509_(cx + 6, body + 2, cx + 6 + fill, body + 7, GOLD);
                smallCentred(gui, tr("l.have", BspBank.format(data.pieces()).replace(" pieces", "")), mid, body + 11, MUTED, CARD_W - 6);
            }
            case SPACE -> {
                chip(gui, mid, cy + 50, tr("c.space", kit.number()), 0xFF3B2F14, WARN);
                List<FormattedCharSequence> lines =
                    f_96547_.m_92923_(tr("l.space", kit.number()), 92);
                for (int i = 0; i < Math.min(3, lines.size()); i++) {
                    gui.m_280168_().m_85836_();
                    gui.m_280168_().m_252880_(cx + 4, body + 2 + i * 8, 0);
                    gui.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
                    gui.m_280649_(f_96547_, lines.get(i), 0, 0, MUTED, false);
                    gui.m_280168_().m_85849_();
                }
            }
        }
    }

    /** The whole kit, bigger: icon, name, what it does, what's in it, what it costs. */
    private void flipped(GuiGraphics gui, KitViewPacket.Card kit, int x, int y, int mx, int my)
    {
        int fx = x + FX, fy = y + FY;
        Kits.State state = Kits.State.valueOf(kit.state());
        gui.m_280509_(fx - 1, fy - 1, fx + FW + 1, fy + FH + 1, state == Kits.State.OWED ? VIO : TQ);
        gui.m_280509_(fx, fy, fx + FW, fy + FH, BG);
        // Swallows clicks inside the panel so they don't close the flip.
        hits.add(new Hit(fx, fy, FW, FH, () -> {}));

        icon(gui, kit.icon(), fx + 8, fy + 8, false);
        gui.m_280056_(f_96547_, f_96547_.m_92834_(kit.name(), FW - 60), fx + 46, fy + 10, 0x19D3B0, false);

        // Same precedence as the grid line. With neither, the rule is empty and no trailing space
        // is added.
        String rule = (kit.once() ? tr("f.once") : kit.cooldownSeconds() > 0 ? tr("f.every", Kits.span(kit.cooldownSeconds())) : Component.m_237119_()).getString();
        // 277 font units draw at 0.75 scale as about 208 px, inside the 218 px left of the panel
        // after the icon.
        small(gui, Component.m_237113_(f_96547_.m_92834_(kit.description() + (rule.isEmpty() ? "" : " " + rule), 277)), fx + 46, fy + 22, MUTED);

        // The kit's contents, up to four rows of nine slots.
        int gy = fy + 42;
        // Rounds the item count up to whole rows of nine: 10 items make 2 rows. It is capped at 4
        // rows, matching the 36-slot cap below.
        int rows = Math.min(4, (kit.items().size() + 8) / 9);
        for (int i = 0; i < Math.min(36, kit.items().size()); i++) {
            int sx = fx + 8 + (i % 9) * 18, sy = gy + (i / 9) * 18;
            gui.m_280509_(sx, sy, sx + 18, sy + 18, DIM);
            gui.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, SLOT);
            gui.m_280480_(kit.items().get(i), sx + 1, sy + 1);
            gui.m_280370_(f_96547_, kit.items().get(i), sx + 1, sy + 1);
        }
        // With no items there are zero rows, so the summary sits right under the grid's top.
        int ly = gy + rows * 18 + 3;
        small(gui, tr("f.items_slots", kit.items().size(), kit.slotsNeeded()), fx + 8, ly, MUTED);
        ly += 11;
        small(gui, tr("f.to_get"), fx + 8, ly, MUTED);
        ly += 9;

        // Each requirement on its own line with its own mark.
        int need = neededIndex(kit);
        if (!kit.ranks().isEmpty()) {
            // The rank line is ticked unless the rank itself is what blocks the kit, so a kit
            // locked for price or space still shows the rank as met.
            boolean ok = state != Kits.State.RANK;
            String rank = need >= 0 ? data.ladder().get(need) : kit.ranks();
            Component line = ok ? tr("f.rank_ok", rank) : tr("f.rank", rank);
            small(gui, Component.m_237113_((ok ? "✓ " : "✗ ") + line.getString()), fx + 8, ly, ok ? OK : 0xFFD23A);
            if (!ok && need >= 0 && data.rankIndex() >= 0 && data.rankIndex() < need) {
                // The extra 6 past fx + 8 allows for the mark put in front of the line.
                small(gui, tr("f.rank_you", data.rank(), need - data.rankIndex()), fx + 14 + smallWidth(line) + 6, ly, MUTED);
            }
            ly += 9;
            if (need >= 0) {
                // The full ladder, larger than on the grid card.
                int n = data.ladder().size();
                // With n = 8, 120 / 8 - 2 = 13, within the 6..14 bounds.
                int stepW = Math.max(6, Math.min(14, 120 / n - 2));
                ladder(gui, fx + 16, ly, stepW, 10, need, mx, my);
                small(gui, tr("f.ladder"), fx + 16 + n * (stepW + 2) + 6, ly + 2, MUTED);
                ly += 13;
            }
        }
        if (kit.price() > 0) {
            boolean ok = data.pieces() >= kit.price();
            Component line = tr("f.price", BspBank.format(kit.price()).replace(" pieces", ""));
            small(gui, Component.m_237113_((ok ? "✓ " : "✗ ") + line.getString()), fx + 8, ly, ok ? OK : 0xFFD23A);
            small(gui, tr("f.price_have", BspBank.format(data.pieces()).replace(" pieces", "")), fx + 14 + smallWidth(line) + 6, ly, MUTED);
            ly += 9;
        }
        // A READY kit counts as fitting whatever the free slots say.
        boolean fits = data.freeSlots() >= kit.slotsNeeded() || state == Kits.State.READY;
        Component slots = tr("f.slots", kit.slotsNeeded());
        small(gui, Component.m_237113_((fits ? "✓ " : "✗ ") + slots.getString()), fx + 8, ly, fits ? OK : 0xFFD23A);
        small(gui, tr("f.slots_have", data.freeSlots()), fx + 14 + smallWidth(slots) + 6, ly, MUTED);
        ly += 9;
        if (state == Kits.State.SERVER) {
            small(gui, Component.m_237113_("✗ " + tr("f.server", kit.text()).getString()), fx + 8, ly, 0xFFD23A);
        } else {
            small(gui, Component.m_237113_("✓ " + (kit.servers().isEmpty() ? tr("f.any_server") : tr("f.server", kit.servers())).getString()), fx + 8, ly, OK);
        }
        ly += 9;
        if (state == Kits.State.COOLDOWN) {
            small(gui, Component.m_237113_("✗ " + tr("f.cooldown", Kits.span(kit.number())).getString()), fx + 8, ly, MUTED);
        } else if (state == Kits.State.REDEEMED) {
            small(gui, Component.m_237113_("✗ " + tr("f.redeemed").getString()), fx + 8, ly, MUTED);
        } else if (state == Kits.State.OWED) {
            small(gui, Component.m_237113_("• " + tr("f.waiting").getString()), fx + 8, ly, 0xB58CFF);
        }

        // The action follows what the kit IS: redeem a READY one, take an OWED one
        // back once there's room for it.
        int ky = fy + FH - 8 - 16;
        switch (state) {
            case READY -> key(gui, fx + 8, ky, 120, 16, tr("k.redeem"), TQ, true, mx, my,
                () -> send(new KitActionPacket(KitActionPacket.Action.REDEEM, kit.id())));
            // Taking is only enabled while number is zero or below.
            case OWED -> key(gui, fx + 8, ky, 120, 16, tr("k.take"), VIO, kit.number() <= 0, mx, my,
                () -> send(new KitActionPacket(KitActionPacket.Action.TAKE, kit.id())));
            default -> {
                Component why = switch (state) {
                    case COOLDOWN -> tr("c.cooldown", Kits.span(kit.number()));
                    case RANK -> tr("c.rank", need >= 0 ? data.ladder().get(need) : kit.text());
                    case SERVER -> tr("f.server", kit.text());
                    case PRICE -> tr("c.price", BspBank.format(kit.price()).replace(" pieces", ""));
                    case SPACE -> tr("c.space", kit.number());
                    default -> tr("c.redeemed");
                };
                // Disabled with no action, so it adds no click area and a click on it lands on the
                // panel's no-op.
                key(gui, fx + 8, ky, 150, 16, tr("k.locked", why), TQ, false, mx, my, null);
            }
        }
        key(gui, fx + FW - 8 - 56, ky, 56, 16, tr("k.back"), 0xFF9AA3B5, true, mx, my, () -> flipped = null);
    }
}
