package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeEditPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Prizes tab: the prize pool as an editable list of stacks and their weights.
 *
 * <ul>
 *   <li><b>weight 0 is "never"</b> — a zero-weight prize is one that can never roll, shown plainly;</li>
 *   <li>entries this client could not decode are counted and shown, not listed.</li>
 * </ul>
 */
public final class VaultPrizeAdminTab {
    interface Host {
        Font font();

        void addWidget(EditBox widget);

        void send(VaultPrizeEditPacket packet);

        boolean canEdit();
    }

    // Layout: the left column is the prize list, the right is the selected prize's editor (or the
    // item browser), and the status/save row spans both.
    private static final int W = 344;
    private static final int H = 210;
    private static final int LIST_X = 10;
    private static final int LIST_Y = 34;     // below the heading
    private static final int LIST_W = 108;
    private static final int ROW_H = 13;
    private static final int ROWS = 10;
    private static final int DX = 132; // detail column
    private static final int GRID_Y = 44;
    private static final int COLS = 11;
    private static final int GRID_ROWS = 7;

    private static final int DIM = 0xFF2A2F3A;
    private static final int SLOT = 0xFF0C0E12;
    private static final int VIO = 0xFFB58CFF;
    private static final int TQ = 0xFF19D3B0;
    private static final int BAD = 0xFFD63B2F;
    private static final int GOLD = 0xFFFFD23A;
    private static final int OK = 0xFF58F29A;
    private static final int MUTED = 0x9AA3B5;
    private static final int TEXT = 0xE6EAF2;
    private static final int OFF = 0x6B7385;
    private static final int HOVER = 0xFF2A2140;

    private final Host host;

    private final List<ItemStack> stacks = new ArrayList<>();
    private final List<Integer> weights = new ArrayList<>();
    private int unknown;
    private int sel;
    private int scroll;             // list scroll, rows
    private int browseScroll;       // item-browser scroll, rows
    private boolean dirty;

    private boolean browsing;       // the item browser replaces the detail panel
    private boolean browsingNew;    // ... adding rather than replacing
    private String message = "";
    private boolean ok = true;

    private EditBox search;
    private String query;           // the search box value the cached results belong to
    private List<Item> found;

    VaultPrizeAdminTab(Host host) {
        this.host = host;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.admin.vault." + key, args);
    }

    /** Once the screen exists; the box is created here, keeping its text, and hidden until the browser opens. */
    void init(int left, int top) {
        // init can run again, so the old box's text is carried into the new one.
        String q = search == null ? "" : search.m_94155_();
        search = new EditBox(host.font(), left + DX + 3, top + 31, 150, 10, tr("search_hint"));
        search.m_94199_(64);
        search.m_94182_(false);
        search.m_257771_(tr("search_hint"));
        search.m_94144_(q);
        // Any change to the search text sends the grid back to its first row.
        search.m_94151_(s -> browseScroll = 0);
        host.addWidget(search);
        setVisible(false);
    }

    /** Off-tab (and off-browser), the box is hidden and unfocused so it cannot take keys. */
    void setVisible(boolean on) {
        if (search != null) {
            // The box is shown only while the tab is visible and the browser is open.
            search.f_93624_ = on && browsing;
            if (!search.f_93624_) {
                search.m_93692_(false);
            }
        }
    }

    /** Asks the server for the current pool. */
    void refresh() {
        host.send(new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.REQUEST, List.of(), List.of()));
    }

    /** The server's answer to whatever this tab sent. */
    void take(VaultPrizeAdminPacket msg) {
        stacks.clear();
        weights.clear();
        for (int i = 0; i < msg.stacks().size(); i++) {
            // Each stack is copied because step() changes counts in place. Edits must stay in this
            // tab's list until saved. The loop relies on weights being at least as long as stacks.
            stacks.add(msg.stacks().get(i).m_41777_());
            weights.add(msg.weights().get(i));
        }
        unknown = msg.unknown();
        message = msg.message();
        ok = msg.ok();
        // A server answer always replaces local edits. The pool is clean again, and sel is
        // clamped: selecting index 5 with 3 prizes moves to 2, and an empty pool moves to 0.
        dirty = false;
        sel = Mth.m_14045_(sel, 0, Math.max(0, stacks.size() - 1));
    }

    /** Sum of all weights. */
    private int total() {
        int t = 0;
        for (int w : weights) {
            t += w;
        }
        return t;
    }

    private String chance(int weight) {
        int t = total();
        // Locale.ROOT keeps the decimal point a dot. A weight of 25 out of 200 gives "12.5%", and
        // a zero total gives "0%" rather than dividing by zero.
        return t <= 0 ? "0%" : String.format(Locale.ROOT, "%.1f%%", weight * 100.0 / t);
    }

    private void changed() {
        dirty = true;
        // Clearing the server message lets the status line fall back to the unsaved notice.
        message = "";
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Hit areas are rebuilt on every render, so a click acts on the layout of the last frame
        // drawn. Walking backwards lets the last-drawn area win where two overlap.
        for (int i = hits.size() - 1; i >= 0; i--) { // later = on top
            Hit h = hits.get(i);
            if (over(mx, my, h.x, h.y, h.w, h.h)) {
                h.run.run();
                return true;
            }
        }
        return false;
    }

    boolean keyPressed(int key, int scan, int mods) {
        // 256 is the GLFW key code for Escape.
        if (browsing && key == 256) { // escape closes the browser, not the screen
            closeBrowser();
            return true;
        }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        if (browsing) {
            // One row per notch whatever the delta. The scroll is always consumed, and render()
            // clamps it to range.
            browseScroll -= (int) Math.signum(delta);
        } else {
            scroll -= (int) Math.signum(delta);
        }
        return true;
    }

    private void openBrowser(boolean forNew) {
        browsing = true;
        browsingNew = forNew;
        browseScroll = 0;
        setVisible(true);
        // Focus moves to the box so typing starts a search immediately.
        search.m_93692_(true);
    }

    private void closeBrowser() {
        browsing = false;
        setVisible(false);
    }

    private void picked(Item item) {
        if (!browsingNew && !stacks.isEmpty()) {
            // Swapping what this slot gives must not change how many you meant it to give.
            int count = Math.min(stacks.get(sel).m_41613_(), new ItemStack(item).m_41741_());
            stacks.set(sel, new ItemStack(item, Math.max(1, count)));
        } else {
            stacks.add(new ItemStack(item));
            weights.add(1);
            sel = stacks.size() - 1;
        }
        changed();
        closeBrowser();
    }

    /**
     * "From hand": copies the held stack with everything on it into the selected slot, or adds it
     * as the first prize when the list is empty.
     */
    private void fromHand() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, or with an empty hand, nothing changes.
        if (mc.f_91074_ == null || mc.f_91074_.m_21205_().m_41619_()) {
            return;
        }
        // The held stack is copied so later changes to the hand do not touch the prize.
        ItemStack held = mc.f_91074_.m_21205_().m_41777_();
        if (stacks.isEmpty()) {
            stacks.add(held);
            weights.add(1);
            sel = 0;
        } else {
            stacks.set(sel, held);
        }
        changed();
    }

    private void step(boolean weight, int by) {
        if (stacks.isEmpty()) {
            return;
        }
        // With Shift held (the hint under the weight line), every step is tenfold.
        int n = Screen.m_96638_() ? by * 10 : by;
        if (weight) {
            // Weight stays within 0..10000 and count within 1..max stack size. For example, weight
            // 9995 plus 10 stops at 10000.
            weights.set(sel, Mth.m_14045_(weights.get(sel) + n, 0, 10000));
        } else {
            ItemStack s = stacks.get(sel);
            s.m_41764_(Mth.m_14045_(s.m_41613_() + n, 1, s.m_41741_()));
        }
        changed();
    }

    private void delete() {
        if (stacks.isEmpty()) {
            return;
        }
        // Both lists are removed at the same index so stacks and weights stay paired.
        stacks.remove(sel);
        weights.remove(sel);
        sel = Mth.m_14045_(sel, 0, Math.max(0, stacks.size() - 1));
        changed();
    }

    /**
     * The wire has a ceiling, and it counts NBT. When the list outgrows it the Save button says so
     * instead of sending.
     */
    private static final int MOST_BYTES = 32000;

    /**
     * The pool is encoded into a throwaway buffer only to measure it. The buffer is released even
     * if encoding throws, and the same packet object is what gets sent.
     */
    private void save() {
        VaultPrizeEditPacket packet = new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.SAVE,
                List.copyOf(stacks), List.copyOf(weights));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        int size;
        try {
            VaultPrizeEditPacket.encode(packet, buf);
            size = buf.writerIndex();
        } finally {
            buf.release();
        }
        // An oversized pool is reported and not sent, and dirty stays set, so Save remains
        // available once entries are removed or trimmed.
        if (size > MOST_BYTES) {
            message = tr("too_big", size, MOST_BYTES).getString();
            ok = false;
            return;
        }
        host.send(packet);
    }

    // ---------------------------------------------------------------- render

    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final List<Hit> hits = new ArrayList<>();

    void render(GuiGraphics g, int x, int y, int mx, int my) {
        hits.clear();
        boolean edit = host.canEdit();

        small(g, tr("head", stacks.size(), total()), x + LIST_X, y + LIST_Y - 10, MUTED);

        // This is where list scrolling is bounded, because mouseScrolled does not bound it. With
        // 14 prizes and 10 rows, scroll stays in 0..4.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, stacks.size() - ROWS));
        for (int i = 0; i < ROWS && i + scroll < stacks.size(); i++) {
            int index = i + scroll;
            int ry = y + LIST_Y + i * ROW_H;
            ItemStack s = stacks.get(index);
            boolean on = index == sel;
            boolean hover = over(mx, my, x + LIST_X, ry, LIST_W, ROW_H - 1);
            g.m_280509_(x + LIST_X, ry, x + LIST_X + LIST_W, ry + ROW_H - 1, on ? VIO : hover ? DIM : SLOT);
            g.m_280509_(x + LIST_X + 1, ry + 1, x + LIST_X + LIST_W - 1, ry + ROW_H - 2, on ? HOVER : SLOT);
            item(g, s, x + LIST_X + 1, ry + 1, 0.6875F);
            // The chance is part of the row, at a fixed width; the name gets the room that is left.
            Component c = Component.m_237113_(chance(weights.get(index)));
            // With a 108 px row, the name gets what remains after the icon, the chance text and
            // padding.
            int room = LIST_W - 15 - smallWidth(c) - 6;
            fit(g, (s.m_41613_() > 1 ? s.m_41613_() + " " : "") + s.m_41786_().getString(),
                    x + LIST_X + 14, ry + 3, on ? 0xB58CFF : TEXT, room);
            small(g, c, x + LIST_X + LIST_W - 3 - smallWidth(c), ry + 3, GOLD & 0xFFFFFF);
            hits.add(new Hit(x + LIST_X, ry, LIST_W, ROW_H - 1, () -> {
                sel = index;
                closeBrowser();
            }));
        }
        if (stacks.size() > ROWS) { // a scrollbar nobody has to guess about
            int track = ROWS * ROW_H;
            // Knob size is proportional and at least 8 px. With 20 prizes the knob is 65 of the
            // 130 px track, and scroll 10 puts it at the bottom. The guard above keeps the divisor
            // positive.
            int knob = Math.max(8, track * ROWS / stacks.size());
            int ky = (track - knob) * scroll / (stacks.size() - ROWS);
            g.m_280509_(x + LIST_X + LIST_W + 2, y + LIST_Y + ky, x + LIST_X + LIST_W + 5, y + LIST_Y + ky + knob, DIM);
        }

        // New/Delete stand under the list; Save sits in the corner.
        key(g, x + LIST_X, y + LIST_Y + ROWS * ROW_H + 4, 60, 13, tr("new"),
                edit && stacks.size() < 24 - unknown,
                TQ, mx, my, () -> openBrowser(true));
        key(g, x + LIST_X, y + H - 24, 54, 13, tr("delete"), edit && !stacks.isEmpty(), BAD, mx, my, this::delete);
        // Undecodable entries also count against the 24-entry limit on the New button.
        if (unknown > 0) { // entries this client could not decode are reported, never silently dropped
            fit(g, tr("unknown", unknown).getString(), x + LIST_X + 58, y + H - 21, MUTED, 60);
        }

        if (browsing) {
            browser(g, x, y, mx, my);
        } else if (stacks.isEmpty()) {
            small(g, tr("empty"), x + DX, y + LIST_Y, MUTED);
        } else {
            detail(g, x, y, edit, mx, my);
        }

        // The status line and Save share the last row, and the status line stops short of Save's
        // left edge.
        Component status = !message.isEmpty() ? Component.m_237113_(message)
                : dirty ? tr("unsaved") : Component.m_237119_();
        int statusColour = !message.isEmpty() ? (ok ? OK : BAD) & 0xFFFFFF : GOLD & 0xFFFFFF;
        // The status width is 344 - 132 - 10 - 54 - 6 = 142 px, ending before Save.
        fit(g, status.getString(), x + DX, y + H - 21, statusColour, W - DX - 10 - 54 - 6);
        key(g, x + W - 10 - 54, y + H - 24, 54, 13, tr("save"), edit && dirty, OK, mx, my, this::save);
    }

    /** The selected prize. Name/NBT on top, then count, then weight, then the chance it implies. */
    private void detail(GuiGraphics g, int x, int y, boolean edit, int mx, int my) {
        Font font = host.font();
        // sel is clamped again because it can be stale here. Callers only reach this with a
        // non-empty list.
        sel = Mth.m_14045_(sel, 0, stacks.size() - 1);
        ItemStack s = stacks.get(sel);
        int weight = weights.get(sel);

        inset(g, x + DX, y + 30, 36, 36);
        item(g, s, x + DX + 2, y + 32, 2.0F);
        g.m_280056_(font, font.m_92834_(s.m_41786_().getString(), 158), x + DX + 44, y + 34, TEXT, false);
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        fit(g, id == null ? "" : id.toString(), x + DX + 44, y + 45, MUTED, 158);
        boolean enchanted = s.m_41793_() || s.m_150930_(Items.f_42690_);
        boolean named = s.m_41788_();
        small(g, tr(enchanted && named ? "enchanted_named" : enchanted ? "enchanted" : named ? "named" : "plain"),
                x + DX + 44, y + 54, enchanted || named ? VIO & 0xFFFFFF : OFF);

        small(g, tr("count"), x + DX, y + 78, MUTED);
        field(g, x + DX + 46, y + 75, 30, Integer.toString(s.m_41613_()));
        key(g, x + DX + 80, y + 75, 14, 11, Component.m_237113_("\u2212"), edit && s.m_41613_() > 1, VIO, mx, my,
                () -> step(false, -1));
        key(g, x + DX + 97, y + 75, 14, 11, Component.m_237113_("+"), edit && s.m_41613_() < s.m_41741_(), VIO, mx, my,
                () -> step(false, 1));

        small(g, tr("weight"), x + DX, y + 94, MUTED);
        field(g, x + DX + 46, y + 91, 30, Integer.toString(weight));
        key(g, x + DX + 80, y + 91, 14, 11, Component.m_237113_("\u2212"), edit && weight > 0, VIO, mx, my,
                () -> step(true, -1));
        key(g, x + DX + 97, y + 91, 14, 11, Component.m_237113_("+"), edit && weight < 10000, VIO, mx, my,
                () -> step(true, 1));

        // The consequence, stated: zero means never, and the player reads that here before saving.
        int t = total();
        // The chance line also gives "1 in N": weight 25 out of 200 is 12.5%, 1 in 8. A zero
        // weight or zero total reads "never".
        small(g, weight > 0 && t > 0
                        ? tr("chance", chance(weight), Math.round(t / (double) weight))
                        : tr("never"),
                x + DX, y + 110, weight > 0 ? TEXT : OFF);
        small(g, tr("shift"), x + DX, y + 119, MUTED);

        Minecraft mc = Minecraft.m_91087_();
        boolean holding = mc.f_91074_ != null && !mc.f_91074_.m_21205_().m_41619_();
        key(g, x + DX, y + 140, 80, 13, tr("from_hand"), edit && holding, TQ, mx, my, this::fromHand);
        key(g, x + DX + 84, y + 140, 84, 13, tr("pick"), edit, TQ, mx, my, () -> openBrowser(false));
    }

    /** Every registered item whose id or name contains the search text, cached per query. */
    private List<Item> results() {
        // Queries are trimmed and lower-cased before comparing, so padding or case changes reuse
        // the cached list.
        String q = search.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (q.equals(query) && found != null) {
            return found;
        }
        query = q;
        List<Item> out = new ArrayList<>();
        for (Item it : ForgeRegistries.ITEMS) {
            if (it == Items.f_41852_) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(it);
            if (id == null) {
                continue;
            }
            if (q.isEmpty() || id.toString().contains(q)
                    || new ItemStack(it).m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(it);
                // Results are capped at 2000 because they are rebuilt on the render thread.
                if (out.size() >= 2000) { // a query like "minecraft:" still cannot freeze a frame
                    break;
                }
            }
        }
        found = out;
        return out;
    }

    private void browser(GuiGraphics g, int x, int y, int mx, int my) {
        small(g, tr(browsingNew ? "pick_new" : "pick_head"), x + DX, y + 22, MUTED);
        inset(g, x + DX, y + 29, 156, 12);
        key(g, x + W - 10 - 40, y + 29, 40, 12, tr("close"), true, TQ, mx, my, this::closeBrowser);

        List<Item> items = results();
        // Rows round up: 23 items over 11 columns make 3 rows.
        int rows = (items.size() + COLS - 1) / COLS;
        browseScroll = Mth.m_14045_(browseScroll, 0, Math.max(0, rows - GRID_ROWS));
        Item hovered = null;
        for (int i = 0; i < GRID_ROWS * COLS; i++) {
            int index = i + browseScroll * COLS;
            int sx = x + DX + (i % COLS) * 18;
            int sy = y + GRID_Y + (i / COLS) * 18;
            boolean has = index < items.size();
            boolean hover = has && over(mx, my, sx, sy, 18, 18);
            g.m_280509_(sx, sy, sx + 18, sy + 18, DIM);
            g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, hover ? HOVER : SLOT);
            if (has) {
                Item item = items.get(index);
                g.m_280480_(new ItemStack(item), sx + 1, sy + 1);
                if (hover) {
                    hovered = item;
                }
                hits.add(new Hit(sx, sy, 18, 18, () -> picked(item)));
            }
        }
        if (rows > GRID_ROWS) {
            int track = GRID_ROWS * 18;
            int knob = Math.max(8, track * GRID_ROWS / rows);
            int ky = (track - knob) * browseScroll / (rows - GRID_ROWS);
            g.m_280509_(x + DX + 198 + 1, y + GRID_Y + ky, x + DX + 198 + 3, y + GRID_Y + ky + knob, 0xFF9AA3B5);
        }
        if (items.isEmpty()) {
            small(g, tr("no_match"), x + DX + 4, y + GRID_Y + 6, MUTED);
        }
        // The name and id of what is under the cursor.
        int lineY = y + GRID_Y + GRID_ROWS * 18 + 3;
        if (hovered != null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(hovered);
            // hovered comes from results(), which skipped items without an id, so id is present
            // here.
            fit(g, new ItemStack(hovered).m_41786_().getString() + " \u00b7 " + id, x + DX, lineY, TEXT, 202);
        } else {
            small(g, tr("browse_hint"), x + DX, lineY, MUTED);
        }
    }

    // ---------------------------------------------------------------- primitives

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Edges are half-open, so neighbouring cells never both match a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void item(GuiGraphics g, ItemStack s, int x, int y, float scale) {
        // Push and pop keep the scale and offset from leaking into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280480_(s, 0, 0);
        g.m_280168_().m_85849_();
    }

    private void small(GuiGraphics g, Component text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        g.m_280614_(host.font(), text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private int smallWidth(Component text) {
        return Math.round(host.font().m_92852_(text) * 0.75F);
    }

    /** One line into a fixed width: shrink to fit, and … before anything can run into the next
        cell. Used for values (ids, names) where dropping the tail beats wrapping. */
    private void fit(GuiGraphics g, String text, int x, int y, int colour, int max) {
        int w = host.font().m_92895_(text);
        // Text is drawn at 0.75 scale unless it is wider than max. For example, 200 px into 100 px
        // is drawn at 0.5. An empty string keeps 0.75.
        float k = w <= 0 ? 0.75F : Math.min(0.75F, max / (float) w);
        if (k < 0.5F) { // below this it is not text any more, it is noise — truncate instead
            // The string is cut to max / 0.5 px less the ellipsis, so at half scale it still fits
            // max. For max 60, that is 120 px minus the ellipsis.
            text = host.font().m_92834_(text, Math.round(max / 0.5F) - host.font().m_92895_("\u2026")) + "\u2026";
            k = 0.5F;
        }
        g.m_280168_().m_85836_();
        // Shrunk text is nudged down to stay level with full-size neighbours, by 1 px at scale
        // 0.5.
        g.m_280168_().m_252880_(x, y + Math.round((0.75F - k) * 4.0F), 0.0F);
        g.m_280168_().m_85841_(k, k, 1.0F);
        g.m_280056_(host.font(), text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, SLOT);
    }

    /** A numeric readout: the rows carry the label, so the box is just the value. */
    private void field(GuiGraphics g, int x, int y, int w, String value) {
        inset(g, x, y, w, 11);
        small(g, Component.m_237113_(value), x + 3, y + 3, TEXT);
    }

    private void key(GuiGraphics g, int x, int y, int w, int h, Component label, boolean enabled,
                     int colour, int mx, int my, Runnable run) {
        // A disabled key shows no hover and registers no hit area, so it cannot be clicked.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, enabled ? colour : DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? HOVER : SLOT);
        int c = enabled ? colour & 0xFFFFFF : OFF;
        if (h < 14) { // the small buttons keep their label small
            small(g, label, x + w / 2 - smallWidth(label) / 2, y + (h - 6) / 2, c);
        } else {
            g.m_280614_(host.font(), label, x + w / 2 - host.font().m_92852_(label) / 2, y + (h - 8) / 2, c, false);
        }
        if (enabled) {
            hits.add(new Hit(x, y, w, h, run));
        }
    }
}
