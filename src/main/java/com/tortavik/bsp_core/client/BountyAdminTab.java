/*
 * Client-side admin tab that shows bounties from the latest server snapshot and sends admin
 * actions back through the Host. take() stores each snapshot and a clock offset, so remaining
 * times are measured against server time. render() draws the filter keys, a scrolling list, and
 * either the selected bounty's detail panel or the add form. mouseClicked() recomputes every hit
 * box from the same constants and offsets that render() draws with, so both must change together.
 * The two methods share the filter, scroll, picked id, add-form flag and removal-arming state, and
 * init() must run before the form's boxes exist.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.network.BountyAdminPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The bounties tab of the admin screen. Without edit rights it is the same screen
 * with the editing disabled.
 *
 * <p>Left is the list of bounties (all open, ending soon, or history). Right is the
 * selected bounty; open ones can be extended, removed with or without refund, or have
 * their notes blanked, and a new one can be posted from the add form.
 */
class BountyAdminTab {

    /**
     * Whatever creates the tab supplies the font, registers each edit box it builds, and carries
     * outgoing action packets.
     */
    interface Host {
        Font font();
        void addWidget(EditBox widget);
        void send(BountyAdminActionPacket action);
    }

    /**
     * Colours are ARGB; text drawing masks them with 0xFFFFFF, so only the RGB part reaches the
     * font.
     */
    private static final int BG = 0xF010151C, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A;
    private static final int VIO = 0xFFB58CFF, TQ = 0xFF19D3B0, BAD = 0xFFD63B2F;
    private static final int GOLD = 0xFFFFD23A, MUTED = 0xFF9AA3B5, TEXT = 0xFFE6EAF2;
    private static final int HOVER = 0xFF2A2140;
    private static final int GOOD = 0xFF8FE04A;

    /** Layout: left list and right detail column. */
    private static final int LX = 10, LW = 152, DX = 172, DW = 162;
    /**
     * Eleven 12-pixel rows start at LIST_Y, so the list spans 41 to 173 and ends just above the
     * footer at y + 176.
     */
    private static final int ROW = 12, ROWS = 11, LIST_Y = 41;
    private static final int KEY_Y = 184, KEY_H = 14;
    /**
     * One hour and one day in milliseconds (60 * 60 * 1000 and 24 times that).
     */
    private static final long H = 3_600_000L, D = 86_400_000L;
    /**
     * A removal stays armed for 4 seconds, and a server result stays on screen for 6 seconds, both
     * measured on the client clock.
     */
    private static final long CONFIRM_MS = 4_000L, RESULT_MS = 6_000L;

    private final Host host;
    @Nullable
    private BountyAdminPacket data;
    /** now = client clock + offset. */
    private long offset;
    /**
     * Indexes both FILTERS and FILTER_KEYS.
     */
    private int filter;     // 0 all, 1 ending, 2 history
    private int scroll;
    /**
     * Holds a bounty id rather than a row index, so the selection survives new snapshots and
     * scrolling; when the id is not in the current filter, pickedItem returns null and the pick
     * prompt shows instead.
     */
    @Nullable
    private String picked;
    private boolean adding;
    private boolean visible;
    /**
     * false means pieces; tier indexes CoinTier.values() and is only sent when coins is true.
     */
    private boolean coins;
    private int tier = CoinTier.DIAMOND.ordinal();
    /** The two-click arming for the two destructive removals. */
    private int armed = -1;
    private long armedUntil;
    private long resultUntil;
    private String result = "";
    /** The add form. */
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * These point at the boxes in creation order, and addForm and the keep array in init both rely
     * on indices 0 to 5 following that order.
     */
    private EditBox target, amount, days, bonus, within, notes;

    BountyAdminTab(Host host) {
        this.host = host;
    }

    /** Build the add-form's inputs in the detail column. */
    void init(int x, int y) {
        // A rebuild keeps what was typed.
        String[] keep = boxes.isEmpty()
                ? new String[] {"", "", "7", "", "1", ""}
                : boxes.stream().map(EditBox::m_94155_).toArray(String[]::new);
        // The list is rebuilt so that its indices again follow the order of the box calls below.
        boxes.clear();
        target = box(x + DX + 52, y + 30, 110, keep[0], "[A-Za-z0-9_]{0,16}");
        amount = box(x + DX + 52, y + 58, 110, keep[1], "[0-9,]{0,16}");
        days = box(x + DX + 52, y + 72, 40, keep[2], "[0-9]{0,2}");
        bonus = box(x + DX + 52, y + 86, 110, keep[3], "[0-9,]{0,16}");
        within = box(x + DX + 52, y + 100, 40, keep[4], "[0-9]{0,3}");
        notes = box(x + DX + 52, y + 114, 110, keep[5], null);
        // The notes box replaces the 16-character limit that box() sets with 256.
        notes.m_94199_(256);
        // Reapplies visibility so that fresh boxes stay hidden unless the tab is shown and the
        // form is open.
        setVisible(visible);
    }

    private EditBox box(int x, int y, int w, String text, @Nullable String filter) {
        // The box is inset 2 pixels on each side so its text sits inside the frame addForm draws
        // around it.
        EditBox b = new EditBox(host.font(), x + 2, y + 2, w - 4, 9, Component.m_237119_());
        b.m_94182_(false);
        b.m_94202_(0xE6EAF2);
        b.m_94199_(16);
        // The predicate tests the whole text against the pattern; for example, amount accepts
        // "1,000" but not "1k".
        if (filter != null) b.m_94153_(s -> s.matches(filter));
        b.m_94144_(text);
        boxes.add(b);
        host.addWidget(b);
        return b;
    }

    void setVisible(boolean on) {
        visible = on;
        for (EditBox b : boxes) {
            // A box shows only when the tab is visible and the form is open, and hidden boxes lose
            // focus so keys do not reach a field nobody can see.
            b.f_93624_ = on && adding;
            if (!b.f_93624_) b.m_93692_(false);
        }
    }

    void refresh() {
        // Action 0 with an empty id and zero value asks for a fresh snapshot.
        host.send(BountyAdminActionPacket.of(0, "", 0));
    }

    void take(BountyAdminPacket p) {
        data = p;
        // Server time minus client time; for example, server 1,000,500 and client 1,000,000 give
        // 500, which now() adds to later client readings.
        offset = p.now() - System.currentTimeMillis();
        if (!p.result().isEmpty()) {
            result = p.result();
            // The deadline uses the raw client clock, like armedUntil, because it is compared
            // against that clock again in render.
            resultUntil = System.currentTimeMillis() + RESULT_MS;
            // A successful add should return to the list and show what was just posted,
            // not leave a blank form postable twice.
            if (p.result().equals("ok") && adding) {
                adding = false;
                setVisible(visible);
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() + offset;
    }

    private boolean canEdit() {
        return data != null && data.canEdit();
    }

    /** One entry in the list: open, or closed. */
    private record Item(Bounty bounty, @Nullable BountyStore.Closed closed) {}

    /**
     * The list is built fresh from the snapshot on every call. History lists closed bounties in
     * packet order, "all" lists open ones in packet order, and "ending" keeps open ones with at
     * most one day left, sorted soonest first.
     */
    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        if (data == null) return out;
        if (filter == 2) {
            data.closed().forEach(c -> out.add(new Item(c.bounty(), c)));
            return out;
        }
        long now = now();
        for (Bounty b : data.open()) {
            if (filter == 1 && b.endsMs - now > D) continue;
            out.add(new Item(b, null));
        }
        if (filter == 1) out.sort((a, b) -> Long.compare(a.bounty().endsMs, b.bounty().endsMs));
        return out;
    }

    @Nullable
    private Item pickedItem() {
        // Looks the id up only among the currently filtered items, so a selection hidden by the
        // filter gives null.
        for (Item i : items()) if (i.bounty().id.equals(picked)) return i;
        return null;
    }

    // Render

    /**
     * A button: colour-filled only when lit, with a label kept on one line and scaled
     * down to fit the button's width.
     */
    private void key(GuiGraphics g, int x, int y, int w, int h, Component label, int colour,
                     boolean on, boolean enabled, int mx, int my) {
        // Disabled keys never register a hover, so they never highlight.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        // The outer fill shows as a 1-pixel border: the key colour when lit, DIM when enabled, and
        // a darker grey when disabled.
        g.m_280509_(x, y, x + w, y + h, on ? colour : enabled ? DIM : 0xFF1A1E26);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1,
                on || hover ? HOVER : SLOT);
        String s = label.getString().toUpperCase(Locale.ROOT);
        Font font = host.font();
        // The scale is capped at 0.75 and shrinks further if the text is too wide; a 30-wide key
        // with 40-pixel text gives min(0.75, 26/40) = 0.65. Math.max(1, ...) avoids dividing by
        // zero on an empty label.
        float k = Math.min(0.75F, (w - 4f) / Math.max(1, font.m_92895_(s)));
        g.m_280168_().m_85836_();
        // Centres the scaled text in the key; 4 * k is about half the height of a scaled line.
        g.m_280168_().m_252880_(x + w / 2f - font.m_92895_(s) * k / 2F, y + h / 2f - 4f * k + 0.5F, 0);
        g.m_280168_().m_85841_(k, k, 1);
        g.m_280056_(font, s, 0, 0, (enabled ? colour : 0xFF4A5060) & 0xFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** Small text at 0.75 scale, shrunk further to fit maxW. */
    private void small(GuiGraphics g, String s, float x, float y, int colour, float maxW) {
        Font font = host.font();
        float k = 0.75F;
        float w = font.m_92895_(s) * k;
        // For example, 100-pixel text becomes 75 at 0.75 scale; with maxW 60, k becomes 0.75 *
        // 60/75 = 0.6.
        if (w > maxW) k *= maxW / w;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(k, k, 1);
        g.m_280056_(font, s, 0, 0, colour & 0xFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** Right-aligned small text. */
    private void smallRight(GuiGraphics g, String s, float right, float y, int colour, float maxW) {
        // The width is clamped to maxW because small() shrinks to that width, so the text's right
        // edge still lands on `right`.
        float w = Math.min(host.font().m_92895_(s) * 0.75F, maxW);
        small(g, s, right - w, y, colour, maxW);
    }

    private static Component tr(String key, Object... args) {
        // Every label key used by the tab is built from this prefix.
        return Component.m_237110_("gui.bsp_core.admin.bounty." + key, args);
    }

    private static final String[] FILTERS = {"all", "ending", "history"};

    /** Filter keys, each one (x offset, width). */
    private static final int[][] FILTER_KEYS = {{LX, 26}, {LX + 28, 34}, {LX + 64, 42}};

    private static final int ADD_X = LX + 112, ADD_W = 40;

    void render(GuiGraphics g, int x, int y, int mx, int my) {
        // Until the first snapshot arrives only the loading text is drawn, and mouseClicked
        // ignores clicks for the same reason.
        if (data == null) {
            small(g, tr("loading").getString(), x + LX, y + 30, MUTED, 300);
            return;
        }
        for (int i = 0; i < FILTERS.length; i++) {
            key(g, x + FILTER_KEYS[i][0], y + 26, FILTER_KEYS[i][1], 11, tr("filter." + FILTERS[i]),
                    VIO, filter == i && !adding, true, mx, my);
        }
        key(g, x + ADD_X, y + 26, ADD_W, 11, tr("add"), TQ, adding, canEdit(), mx, my);

        List<Item> list = items();
        // Scroll is clamped here each frame because mouseScrolled bounds it only from below; 15
        // items allow at most 4.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, list.size() - ROWS));
        long now = now();
        for (int i = 0; i < ROWS && scroll + i < list.size(); i++) {
            Item it = list.get(scroll + i);
            Bounty b = it.bounty();
            int ry = y + LIST_Y + i * ROW;
            boolean sel = b.id.equals(picked) && !adding;
            // Rows are ROW - 1 high, leaving a 1-pixel gap, which is the same height mouseClicked
            // tests.
            boolean hover = mx >= x + LX && mx < x + LX + LW && my >= ry && my < ry + ROW - 1;
            g.m_280509_(x + LX, ry, x + LX + LW, ry + ROW - 1,
                    sel ? HOVER : hover ? 0xFF1C1828 : i % 2 == 0 ? SLOT : 0xFF141A23);
            PlayerFaceRenderer.m_280354_(g,
                    Minecraft.m_91087_().m_91109_().m_240306_(BountyBoardRenderer.profile(b.target, b.targetName)),
                    x + LX + 2, ry + 1, 9);
            String rewardText = it.closed() == null
                    ? BountyBoardScreen.reward(b.coinTier, b.amount) : "";
            float rw = Math.min(host.font().m_92895_(rewardText) * 0.75F, 50);
            // For open rows, the name width leaves room for the reward ending at LW - 42 and the
            // time at the right edge.
            small(g, b.targetName, x + LX + 13, ry + 2.5F, sel ? VIO : TEXT,
                    it.closed() == null ? LW - 55 - rw - 3 : 64);
            if (it.closed() != null) {
                smallRight(g, tr("ending." + it.closed().ending().name()
                                .toLowerCase(Locale.ROOT)).getString(),
                        x + LX + LW - 3, ry + 2.5F, endingColour(it.closed().ending()), 70);
            } else {
                smallRight(g, BountyBoardScreen.reward(b.coinTier, b.amount),
                        x + LX + LW - 42, ry + 2.5F, GOLD, 50);
                smallRight(g, Bounties.span(b.endsMs - now), x + LX + LW - 3, ry + 2.5F,
                        b.endsMs - now < D ? BAD : MUTED, 38);
            }
        }
        if (list.isEmpty()) {
            small(g, tr(filter == 2 ? "empty_history" : "empty").getString(),
                    x + LX + 4, y + LIST_Y + 3, MUTED, LW - 8);
        }

        // The footer is left out while an open bounty is selected; its notes box and
        // action keys use that space.
        Item shownItem = adding ? null : pickedItem();
        // The footer shows whenever no open bounty is selected or the form is open.
        if (shownItem == null || shownItem.closed() != null) {
            small(g, tr("footer", data.open().size(), data.closed().size()).getString(),
                    x + LX, y + 176, MUTED, LW);
        }

        if (adding) addForm(g, x, y, mx, my);
        else {
            Item it = pickedItem();
            if (it != null) detail(g, x, y, it, mx, my);
            else small(g, tr("pick").getString(), x + DX, y + 30, MUTED, DW);
        }

        // Status line at the bottom of the detail column.
        if (!canEdit()) {
            // Without edit rights, the view-only notice replaces the result line.
            CashMachine.smallWrap(g, host.font(), tr("view_only"), x + DX, y + 168, DW, 0xFFD23A);
        } else if (System.currentTimeMillis() < resultUntil && !result.isEmpty()) {
            // A result shows for 6 seconds; "ok" is green and any other result is gold.
            small(g, BountyBoardScreen.resultText(result).getString(), x + DX, y + 172,
                    result.equals("ok") ? GOOD : GOLD, DW);
        }
    }

    /**
     * Any ending not listed falls through to MUTED.
     */
    private static int endingColour(BountyStore.Ending e) {
        return switch (e) {
            case CLAIMED -> TQ;
            case REMOVED_NO_REFUND -> BAD;
            case REMOVED, TARGET_STAFF -> VIO;
            default -> MUTED;
        };
    }

    /** One detail line, label on the left; returns the next y. */
    private int line(GuiGraphics g, int x, int y, String label, String value, int colour) {
        // The label is clipped to 52 pixels, and the value is right-aligned to the column edge
        // within the remaining DW - 56.
        small(g, tr(label).getString(), x + DX, y, MUTED, 52);
        smallRight(g, value, x + DX + DW, y, colour, DW - 56);
        // Each line is 9 pixels tall, and noteTop depends on that step.
        return y + 9;
    }

    private void detail(GuiGraphics g, int x, int y, Item it, int mx, int my) {
        Bounty b = it.bounty();
        long now = now();
        PlayerFaceRenderer.m_280354_(g, Minecraft.m_91087_().m_91109_()
                        .m_240306_(BountyBoardRenderer.profile(b.target, b.targetName)),
                x + DX, y + 28, 16);
        CashMachine.fit(g, host.font(), b.targetName, x + DX + 20, y + 28, DW - 20, 0xE6EAF2);
        small(g, tr("on_server", b.server).getString(), x + DX + 20, y + 38, MUTED, DW - 20);

        int ly = y + 50;
        ly = line(g, x, ly, "reward", BountyBoardScreen.describe(b.coinTier, b.amount), GOLD);
        if (b.bonus > 0) {
            ly = line(g, x, ly, "bonus", "+" + BountyBoardScreen.describe(b.coinTier, b.bonus)
                    + (now < b.bonusEndsMs ? " · " + Bounties.span(b.bonusEndsMs - now) : ""), GOLD);
        }
        if (it.closed() == null) {
            ly = line(g, x, ly, "ends", Bounties.span(b.endsMs - now), TEXT);
        } else {
            BountyStore.Closed c = it.closed();
            // A claimed bounty names its hunter; other endings name `by` if it is not empty.
            String how = tr("ending." + c.ending().name().toLowerCase(Locale.ROOT)).getString()
                    + (c.ending() == BountyStore.Ending.CLAIMED ? " · " + c.hunterName()
                    : c.by().isEmpty() ? "" : " · " + c.by());
            ly = line(g, x, ly, "closed", how + ", " + Component.m_237110_(
                    "gui.bsp_core.bounty.ago", Bounties.span(now - c.closedMs())).getString(),
                    endingColour(c.ending()));
        }
        ly = line(g, x, ly, "placed_by", b.placerName + ", "
                + Component.m_237110_("gui.bsp_core.bounty.ago",
                        Bounties.span(now - b.placedMs)).getString(), VIO);
        String hunters = b.hunters().isEmpty() ? tr("nobody").getString()
                : String.join(", ", b.hunters().stream().map(Bounty.Hunter::name).toList());
        ly = line(g, x, ly, "hunters", hunters, TEXT);
        if (b.fee > 0) ly = line(g, x, ly, "fee", Bank.format(b.fee), MUTED);

        // The notes box takes whatever height is left below the detail lines.
        int ny = ly + 3;
        // The notes panel fills down to y + 166; with four lines ny = y + 89 and nh = 77, and with
        // a bonus and a fee ny = y + 107 and nh = 59.
        int nh = y + 166 - ny;
        g.m_280509_(x + DX, ny, x + DX + DW, ny + nh, DIM);
        g.m_280509_(x + DX + 1, ny + 1, x + DX + DW - 1, ny + nh - 1, SLOT);
        small(g, tr("notes").getString(), x + DX + 3, ny + 3, MUTED, 60);
        boolean open = it.closed() == null;
        if (open) {
            // The blank key only exists for open bounties and is enabled only with edit rights and
            // non-empty notes.
            key(g, x + DX + DW - 34, ny + 2, 31, 9, tr("blank"), BAD, false,
                    canEdit() && !b.notes.isEmpty(), mx, my);
        }
        // Clipping keeps long wrapped notes inside the panel, below its label line.
        com.tortavik.bsp_core.client.ScreenFit.scissor(g,
                x + DX + 1, ny + 12, x + DX + DW - 1, ny + nh - 1);
        CashMachine.smallWrap(g, host.font(), b.notes.isEmpty()
                ? Component.m_237115_("gui.bsp_core.bounty.no_notes") : Component.m_237113_(b.notes),
                x + DX + 3, ny + 13, DW - 6, (b.notes.isEmpty() ? MUTED : TEXT) & 0xFFFFFF);
        g.m_280618_();

        // Closed bounties get no action keys.
        if (!open) return;
        // Extend and remove actions for an open bounty.
        boolean e = canEdit();
        long[] adds = {H, D, 7 * D};
        String[] names = {"+1 H", "+1 D", "+7 D"};
        small(g, tr("extend").getString(), x + LX + 30, y + KEY_Y - 8, MUTED, 60);
        for (int i = 0; i < 3; i++) {
            key(g, x + LX + i * 32, y + KEY_Y, 30, KEY_H, Component.m_237113_(names[i]), TQ,
                    false, e && b.endsMs < now + data.maxDays() * D, mx, my);
        }
        // Each removal key lights and reads "sure" only while it is the armed one and the window
        // has not run out.
        boolean sure = System.currentTimeMillis() < armedUntil;
        key(g, x + 124, y + KEY_Y, 92, KEY_H,
                sure && armed == 0 ? tr("sure") : tr("remove_refund"), VIO, sure && armed == 0, e, mx, my);
        key(g, x + DX + 60, y + KEY_Y, DW - 60, KEY_H,
                sure && armed == 1 ? tr("sure") : tr("remove_no_refund"), BAD, sure && armed == 1, e, mx, my);
    }

    private void addForm(GuiGraphics g, int x, int y, int mx, int my) {
        // Each pair is the row's y offset and its index into boxes.
        int[][] fields = {{30, 0}, {58, 1}, {72, 2}, {86, 3}, {100, 4}, {114, 5}};
        String[] labels = {"form.target", "form.amount", "form.days", "form.bonus",
                "form.within", "form.notes"};
        for (int i = 0; i < fields.length; i++) {
            int fy = y + fields[i][0];
            small(g, tr(labels[i]).getString(), x + DX, fy + 3, MUTED, 50);
            EditBox b = boxes.get(fields[i][1]);
            // The frame sits 2 pixels outside the box, matching the inset in box().
            g.m_280509_(b.m_252754_() - 2, fy, b.m_252754_() - 2 + b.m_5711_() + 4, fy + 12, DIM);
            g.m_280509_(b.m_252754_() - 1, fy + 1, b.m_252754_() + b.m_5711_() + 1, fy + 11, SLOT);
        }
        small(g, tr("form.kind").getString(), x + DX, y + 47, MUTED, 50);
        key(g, x + DX + 52, y + 44, 34, 11, tr("form.pieces"), TQ, !coins, true, mx, my);
        key(g, x + DX + 88, y + 44, 34, 11, tr("form.coins"), TQ, coins, true, mx, my);
        if (coins) {
            key(g, x + DX + 124, y + 44, 38, 11,
                    Component.m_237113_(Bank.tierName(CoinTier.values()[tier])), GOLD, false, true, mx, my);
        }
        small(g, tr("form.hours_hint").getString(), x + DX + 96, y + 103, MUTED, 66);
        // Before a snapshot arrives, the hint falls back to 30 days.
        small(g, tr("form.days_hint", data == null ? 30 : data.maxDays()).getString(),
                x + DX + 96, y + 75, MUTED, 66);
        // Posting needs edit rights; cancel is always enabled.
        key(g, x + DX, y + 132, DW, KEY_H, tr("form.add"), TQ, false, canEdit(), mx, my);
        CashMachine.smallWrap(g, host.font(), tr("form.paid_by_server"), x + DX, y + 150, DW, 0x9AA3B5);
        key(g, x + LX, y + KEY_Y, 70, KEY_H, tr("form.cancel"), VIO, false, true, mx, my);
    }

    // Input

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // The ranges are half-open, like the hover test in key().
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Commas are stripped first, so "1,000" gives 1000; an empty box gives 0, and text that cannot
     * be parsed gives -1, which is sent as is.
     */
    private static long number(EditBox b) {
        try {
            String s = b.m_94155_().replace(",", "").trim();
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** true when the click was handled. */
    boolean mouseClicked(double mx, double my, int x, int y) {
        // No clicks are handled before the first snapshot, matching the loading-only render.
        if (data == null) return false;
        for (int i = 0; i < FILTERS.length; i++) {
            if (over(mx, my, x + FILTER_KEYS[i][0], y + 26, FILTER_KEYS[i][1], 11)) {
                filter = i;
                // Changing the filter resets scroll and leaves the add form.
                scroll = 0;
                adding = false;
                setVisible(visible);
                return true;
            }
        }
        // The form only opens with edit rights.
        if (over(mx, my, x + ADD_X, y + 26, ADD_W, 11) && canEdit()) {
            adding = true;
            setVisible(visible);
            return true;
        }

        List<Item> list = items();
        for (int i = 0; i < ROWS && scroll + i < list.size(); i++) {
            // Selecting a row closes the form and disarms any pending removal, so a "sure" state
            // never carries over to another bounty.
            if (over(mx, my, x + LX, y + LIST_Y + i * ROW, LW, ROW - 1)) {
                picked = list.get(scroll + i).bounty().id;
                adding = false;
                armed = -1;
                setVisible(visible);
                return true;
            }
        }

        // While the form is open, the remaining clicks go only to the form.
        if (adding) return addClick(mx, my, x, y);

        Item it = pickedItem();
        // Actions need an open bounty and edit rights.
        if (it == null || it.closed() != null || !canEdit()) return false;
        Bounty b = it.bounty();
        long[] adds = {H, D, 7 * D};
        for (int i = 0; i < 3; i++) {
            if (over(mx, my, x + LX + i * 32, y + KEY_Y, 30, KEY_H)
                    && b.endsMs < now() + data.maxDays() * D) {
                // Action 3 carries the chosen extension in milliseconds.
                host.send(BountyAdminActionPacket.of(3, b.id, adds[i]));
                return true;
            }
        }
        boolean sure = System.currentTimeMillis() < armedUntil;
        // k = 0 sends action 1 (refund) and k = 1 sends action 2 (no refund). The first click arms
        // the key for 4 seconds, a second click on the same key inside that window sends and
        // disarms, and clicking the other key re-arms that one instead.
        for (int k = 0; k < 2; k++) {
            if (over(mx, my, x + (k == 0 ? 124 : DX + 60), y + KEY_Y,
                    k == 0 ? 92 : DW - 60, KEY_H)) {
                if (sure && armed == k) {
                    host.send(BountyAdminActionPacket.of(k == 0 ? 1 : 2, b.id, 0));
                    armed = -1;
                    armedUntil = 0;
                } else {
                    armed = k;
                    armedUntil = System.currentTimeMillis() + CONFIRM_MS;
                }
                return true;
            }
        }
        // The blank button sits on the notes' label line. That line is wherever the
        // rest of the detail panel ended, which depends on whether there is a bonus
        // and a fee, so it is found the same way it is drawn.
        int ny = noteTop(x, y, it);
        if (over(mx, my, x + DX + DW - 34, ny + 2, 31, 9) && !b.notes.isEmpty()) {
            host.send(BountyAdminActionPacket.of(4, b.id, 0));
            return true;
        }
        return false;
    }

    /** Where the notes panel begins for this bounty, matching its drawing in detail. */
    private int noteTop(int x, int y, Item it) {
        Bounty b = it.bounty();
        // Four fixed lines plus optional bonus and fee lines; with a bonus only, that gives y + 50
        // + 45 + 3 = y + 98. This must stay in step with detail().
        int lines = 4 + (b.bonus > 0 ? 1 : 0) + (b.fee > 0 ? 1 : 0);
        return y + 50 + lines * 9 + 3;
    }

    private boolean addClick(double mx, double my, int x, int y) {
        if (over(mx, my, x + DX + 52, y + 44, 34, 11)) { coins = false; return true; }
        if (over(mx, my, x + DX + 88, y + 44, 34, 11)) { coins = true; return true; }
        if (coins && over(mx, my, x + DX + 124, y + 44, 38, 11)) {
            // Cycles through the tiers and wraps back to the first.
            tier = (tier + 1) % CoinTier.values().length;
            return true;
        }
        if (over(mx, my, x + LX, y + KEY_Y, 70, KEY_H)) {
            adding = false;
            setVisible(visible);
            return true;
        }
        if (over(mx, my, x + DX, y + 132, DW, KEY_H) && canEdit()) {
            // A parse failure of -1 becomes 0. The bonus window is sent only when there is a
            // bonus, in hours: "1" gives 3,600,000 ms, and days "7" gives 604,800,000 ms.
            long b = Math.max(0, number(bonus));
            // Action 5 with an empty id; tier is -1 when pieces are chosen, and amount goes as
            // parsed.
            host.send(new BountyAdminActionPacket(5, "", 0,
                    target.m_94155_().trim(), coins ? tier : -1, number(amount),
                    b, b > 0 ? number(within) * H : 0, number(days) * D, notes.m_94155_()));
            return true;
        }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // Moves one row per notch, against the sign of delta; render applies the upper bound. The
        // scroll is always reported as handled.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }

    boolean typing() {
        // True while a shown form box has focus.
        return boxes.stream().anyMatch(b -> b.f_93624_ && b.m_93696_());
    }
}
