/*
 * Client-side admin tab that keeps an editable copy of the radiation settings from the last
 * RadiationAdminPacket, draws it as two columns (who is protected, and the seven radiation numbers
 * with a live chart), and sends a RadiationEditPacket when Save is clicked. take seeds the working
 * fields from each sync, and dirty compares them against that packet to enable Save. render
 * rebuilds the list of clickable rectangles on every frame, and mouseClicked only tests that list,
 * so clicks act on whatever was last drawn. mouseScrolled moves the rank ladder's first visible
 * row.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.RadiationAdminPacket;
import com.tortavik.bsp_core.network.RadiationEditPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Admin panel tab for radiation: choose who the protection covers (by rank, by playtime, or
 * off) and tune the radiation numbers. Every number edit updates the live exposure chart.
 */
public final class RadiationAdminTab {
    private static final int W = 344;
    private static final int LEFT_W = 158;
    /**
     * The rank list starts 76 px below the panel top and shows six 13 px rows, 12 px of fill plus
     * a 1 px gap.
     */
    private static final int LIST_Y = 76, ROW_H = 13, ROWS = 6;
    private static final int RIGHT_X = 184;
    private static final int NUM_Y = 42, NUM_GAP = 14;
    private static final int STEP_X = 280, BOX_W = 28;
    private static final int CHART_X = 184, CHART_Y = 140, CHART_W = 150, CHART_H = 36;
    private static final int SAVE_X = 270, SAVE_Y = 186, SAVE_W = 64, SAVE_H = 16;

    /**
     * Fill colours carry an opaque alpha byte; text draws mask it off with & 0x00FFFFFF, and
     * MUTED, TEXT and OFF are written without one.
     */
    private static final int DIM = 0xFF2A2F3A, SLOT = 0xFF0C0E12, VIO = 0xFFB58CFF;
    private static final int TQ = 0xFF19D3B0, BAD = 0xFFD63B2F, GOLD = 0xFFFFD23A;
    private static final int OK = 0xFF58F29A;
    private static final int MUTED = 0x9AA3B5, TEXT = 0xE6EAF2, OFF = 0x6B7385;
    private static final int HOVER = 0xFF2A2140, VIO_FILL = 0xFF2A2140;

    /**
     * A mode value is an index here: 0 is rank, 1 is playtime, 2 is off, matching the branches in
     * render.
     */
    private static final String[] MODES = {"rank", "playtime", "off"};
    /** LIMITS row: min, max, normal step, shift step. Rows follow NUM_KEYS. */
    private static final int[][] LIMITS = {
        {1, 1000, 1, 10}, {100, 100000, 100, 1000}, {0, 100, 5, 5}, {0, 90, 5, 5},
        {0, 16, 1, 1}, {4, 64, 1, 8}, {5, 3600, 5, 60}
    };
    /**
     * The order must match seed(), LIMITS, nums and the save packet's arguments; number() shows
     * indices 2 and 3 as percentages.
     */
    private static final String[] NUM_KEYS = {
        "full_level", "max_seen", "blur", "cut", "layers", "radius", "seconds"
    };

    interface Host {
        Font font();
        void send(RadiationEditPacket packet);
        /** False makes the whole tab read-only. */
        boolean canEdit();
    }

    private final Host host;
    /**
     * Last packet from the server; while null, render only shows loading and dirty() is false.
     */
    private RadiationAdminPacket got;

    // working state, re-seeded on sync
    private int mode;
    private String rank = "";
    private int hours;
    private boolean enabled = true;
    /**
     * One slot per NUM_KEYS entry, edited through step() and clamped to LIMITS.
     */
    private final int[] nums = new int[7];
    /**
     * Index of the ladder entry in the top visible row.
     */
    private int scroll;
    private boolean visible;

    /**
     * Clickable rectangle recorded during render and run by mouseClicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private final List<Hit> hits = new ArrayList<>();

    RadiationAdminTab(Host host) { this.host = host; }

    void setVisible(boolean on) { visible = on; }

    /**
     * The reply arrives through take.
     */
    void refresh() { host.send(RadiationEditPacket.request()); }

    // ---------- network ----------

    void take(RadiationAdminPacket msg) {
        // On a rejected save, keep the admin's unsaved edits (the footer shows the error)
        // instead of snapping the panel back to the stored values.
        boolean keep = got != null && dirty() && !msg.ok();
        // got is replaced even when edits are kept, so the footer shows the new message and
        // dirty() compares against the newly stored values.
        got = msg;
        if (keep) return;
        mode = msg.mode();
        rank = msg.rank();
        hours = msg.hours();
        enabled = msg.enabled();
        int[] vals = seed(msg);
        System.arraycopy(vals, 0, nums, 0, vals.length);
        // Open the ladder scrolled so the ending rank sits mid-list for context.
        int at = msg.ladder().indexOf(rank);
        // Example: ladder of 10 with the rank at index 7 gives 7 - 3 = 4, capped at 10 - 6 = 4,
        // showing rows 4 to 9. A rank not on the ladder gives -1 - 3, which clamps to 0.
        scroll = Math.max(0, Math.min(Math.max(0, msg.ladder().size() - ROWS), at - ROWS / 2));
    }

    /**
     * True when any of the seven numbers or the mode, rank, hours or enabled flag differs from the
     * last packet.
     */
    private boolean dirty() {
        if (got == null) return false;
        int[] vals = seed(got);
        for (int i = 0; i < vals.length; i++) if (vals[i] != nums[i]) return true;
        return mode != got.mode() || !rank.equals(got.rank())
                || hours != got.hours() || enabled != got.enabled();
    }

    /**
     * Field order here fixes the meaning of each nums index.
     */
    private static int[] seed(RadiationAdminPacket msg) {
        return new int[] {
            msg.fullLevel(), msg.maxSeen(), msg.blurPct(), msg.cutPct(),
            msg.maxLayers(), msg.radius(), msg.seconds()
        };
    }

    // ---------- draw ----------

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.admin.rad." + key, args);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Right and bottom edges are excluded, so touching rectangles never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** GUI text is scaled to 75% here; coordinates are unscaled pixels. */
    private void small(GuiGraphics g, Component text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(host.font(), text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Text shrunk to fit a width budget, kept vertically centred on its band. */
    private void smallFit(GuiGraphics g, Component text, int x, int y, int maxW, int colour) {
        // Scale is the smaller of 0.75 and budget over full width; Math.max(1, …) avoids dividing
        // by zero for empty text. Example: 60 px of text in a 30 px budget gives 0.5.
        float s = Math.min(0.75f, (float) maxW / Math.max(1, host.font().m_92852_(text)));
        g.m_280168_().m_85836_();
        // Shrunk text moves down by (0.75 - s) * 4, one pixel at s = 0.5, to stay centred where
        // 0.75-scale text would sit.
        g.m_280168_().m_252880_(x, y + (0.75f - s) * 4, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280614_(host.font(), text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Width of text as it renders at 0.75 scale. */
    private int sw(Component text) { return Math.round(host.font().m_92852_(text) * 0.75f); }

    /**
     * Draws a framed button; only when on does it hover-highlight and register a Hit, otherwise it
     * is drawn in DIM with an OFF label and cannot be clicked.
     */
    private void key(GuiGraphics g, int x, int y, int w, int h, Component label, boolean on,
            int col, int mx, int my, Runnable run) {
        boolean hover = on && over(mx, my, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, on ? col : DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? HOVER : SLOT);
        int lw = sw(label);
        small(g, label, x + w / 2 - lw / 2, y + (h - 6) / 2, on ? col & 0x00FFFFFF : OFF);
        if (on) hits.add(new Hit(x, y, w, h, run));
    }

    private void stepper(GuiGraphics g, int x, int y, Component value, boolean on,
            int mx, int my, Runnable down, Runnable up) {
        // Layout is a 12 px minus key, a BOX_W value box and a 12 px plus key, each 1 px apart.
        key(g, x, y, 12, 11, Component.m_237113_("\u2212"), on, TQ, mx, my, down);
        g.m_280509_(x + 13, y, x + 13 + BOX_W, y + 11, DIM);
        g.m_280509_(x + 14, y + 1, x + 12 + BOX_W, y + 10, SLOT);
        // The width is capped like smallFit's budget so a shrunk value still centres in the box.
        int w = Math.min(BOX_W - 2, sw(value));
        smallFit(g, value, x + 13 + BOX_W / 2 - w / 2, y + 3, BOX_W - 2, GOLD & 0x00FFFFFF);
        key(g, x + 14 + BOX_W, y, 12, 11, Component.m_237113_("+"), on, TQ, mx, my, up);
    }

    private static String number(int i, int v) {
        // Other values use grouping separators in Locale.ROOT, so 100000 shows as 100,000 whatever
        // the player's locale.
        return (i == 2 || i == 3) ? v + "%" : String.format(Locale.ROOT, "%,d", v);
    }

    private void step(int i, int sign) {
        // Column 3 of LIMITS is taken when the Screen call reports true, column 2 otherwise.
        // Example: max_seen at 100 stepping down by 1000 gives -900, clamped to the minimum 100.
        int s = Screen.m_96638_() ? LIMITS[i][3] : LIMITS[i][2];
        nums[i] = Math.max(LIMITS[i][0], Math.min(LIMITS[i][1], nums[i] + sign * s));
    }

    void render(GuiGraphics g, int x, int y, int mx, int my) {
        // Cleared first so buttons from a previous frame or another mode cannot fire.
        hits.clear();
        if (got == null) {
            small(g, tr("loading"), x + 10, y + 30, MUTED);
            return;
        }
        // With edit false, every key is drawn disabled and no Hit is added, so nothing in the tab
        // can change.
        boolean edit = host.canEdit();
        Font font = host.font();

        // ---- left column: who is protected ----
        g.m_280614_(font, tr("protection"), x + 10, y + 28, VIO & 0x00FFFFFF, false);
        int hy = y + 40;
        for (FormattedCharSequence line
                : font.m_92923_(tr("protection_help"), Math.round(LEFT_W / 0.75f))) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 10, hy, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280649_(font, line, 0, 0, MUTED, false);
            g.m_280168_().m_85849_();
            hy += 8;
        }

        // Three mode buttons 54 px apart; the current mode is drawn as a plain highlighted label
        // with no Hit.
        for (int i = 0; i < 3; i++) {
            int kx = x + 10 + i * 54;
            // Copy of the loop index for the lambda.
            int chosen = i;
            if (mode == i) {
                g.m_280509_(kx, y + 58, kx + 50, y + 70, VIO);
                g.m_280509_(kx + 1, y + 59, kx + 49, y + 69, VIO_FILL);
                Component l = tr("mode." + MODES[i]);
                small(g, l, kx + 25 - sw(l) / 2, y + 61, VIO & 0x00FFFFFF);
            } else {
                key(g, kx, y + 58, 50, 12, tr("mode." + MODES[i]), edit, TQ, mx, my,
                        () -> mode = chosen);
            }
        }

        List<String> ladder = got.ladder();
        if (mode == 0) {
            if (ladder.isEmpty()) {
                int ly = y + 80;
                for (FormattedCharSequence line
                        : font.m_92923_(tr("no_ladder"), Math.round(LEFT_W / 0.75f))) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(x + 10, ly, 0);
                    g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                    g.m_280649_(font, line, 0, 0, BAD & 0x00FFFFFF, false);
                    g.m_280168_().m_85849_();
                    ly += 8;
                }
            } else {
                int at = ladder.indexOf(rank);
                // Re-clamped every frame because a later sync may have shortened the ladder.
                scroll = Math.max(0, Math.min(scroll, Math.max(0, ladder.size() - ROWS)));
                for (int r = 0; r < ROWS && r + scroll < ladder.size(); r++) {
                    int i = r + scroll;
                    int ry = y + LIST_Y + r * ROW_H;
                    boolean on = i == at;
                    boolean hover = edit && over(mx, my, x + 10, ry, LEFT_W, ROW_H - 1);
                    g.m_280509_(x + 10, ry, x + 10 + LEFT_W, ry + ROW_H - 1,
                            on ? VIO : (hover ? TQ : DIM));
                    g.m_280509_(x + 11, ry + 1, x + 9 + LEFT_W, ry + ROW_H - 2, on ? VIO_FILL : SLOT);
                    String name = ladder.get(i);
                    Component shown = Component.m_237113_(name.isEmpty() ? name
                            : Character.toUpperCase(name.charAt(0)) + name.substring(1));
                    // The chosen row reads ends_here, rows above it read protected, rows below get
                    // no tag, and with the rank off the ladder (at = -1) no row is tagged.
                    Component tag = on ? tr("ends_here")
                            : (at >= 0 && i < at) ? tr("protected") : Component.m_237119_();
                    // The name's budget shrinks by the tag's width so the two never overlap.
                    smallFit(g, shown, x + 15, ry + 3,
                            LEFT_W - 12 - sw(tag), on ? VIO & 0xFFFFFF
                                    : (at >= 0 && i < at ? MUTED : TEXT));
                    small(g, tag, x + 6 + LEFT_W - sw(tag), ry + 3, on ? GOLD & 0x00FFFFFF : MUTED);
                    // Only sets the working rank; nothing is sent until Save.
                    if (edit) hits.add(new Hit(x + 10, ry, LEFT_W, ROW_H - 1, () -> rank = name));
                }
                // Scroll hint sliver when the ladder overflows.
                if (ladder.size() > ROWS) {
                    int track = ROWS * ROW_H - 1;
                    // Example: 12 ranks give a 77 px track, knob max(6, 77 * 6 / 12) = 38, and at
                    // the last scroll of 6 the knob sits at (77 - 38) * 6 / 6 = 39.
                    int knob = Math.max(6, track * ROWS / ladder.size());
                    int ky = (track - knob) * scroll / (ladder.size() - ROWS);
                    g.m_280509_(x + 11 + LEFT_W, y + LIST_Y + ky, x + 13 + LEFT_W,
                            y + LIST_Y + ky + knob, DIM);
                }
            }
        } else if (mode == 1) {
            g.m_280614_(font, tr("hours"), x + 10, y + 81, TEXT, false);
            // Hours step by 1, or 10 when the Screen call reports true, within 1 to 100000.
            stepper(g, x + 110, y + 79,
                    Component.m_237113_(String.format(Locale.ROOT, "%,d", hours)), edit, mx, my,
                    () -> hours = Math.max(1, hours - (Screen.m_96638_() ? 10 : 1)),
                    () -> hours = Math.min(100000, hours + (Screen.m_96638_() ? 10 : 1)));
            small(g, tr("hours_help"), x + 10, y + 96, MUTED);
        } else {
            small(g, tr("off_help"), x + 10, y + 80, MUTED);
        }

        // In rank mode, a rank missing from a non-empty ladder replaces the protected count with a
        // warning.
        if (mode == 0 && !ladder.isEmpty() && !ladder.contains(rank)) {
            small(g, tr("not_on_ladder",
                    rank.isEmpty() ? "?" : Character.toUpperCase(rank.charAt(0)) + rank.substring(1)),
                    x + 10, y + 158, BAD & 0x00FFFFFF);
        } else {
            small(g, tr("protected_now", got.protectedNow()), x + 10, y + 158, TQ & 0x00FFFFFF);
        }

        // ---- right column: the exposure maths ----
        g.m_280509_(x + RIGHT_X - 8, y + 26, x + RIGHT_X - 7, y + 178, DIM);
        g.m_280614_(font, tr("radiation"), x + RIGHT_X, y + 28, VIO & 0x00FFFFFF, false);
        // Toggles the working enabled flag; the key is TQ when on and GOLD when off.
        key(g, x + RIGHT_X + 106, y + 26, 44, 12, tr(enabled ? "on" : "off"), edit,
                enabled ? TQ : GOLD, mx, my, () -> enabled = !enabled);

        for (int i = 0; i < 7; i++) {
            int ry = y + NUM_Y + i * NUM_GAP;
            int k = i;
            // Label budget is STEP_X - RIGHT_X - 4 = 92 px before the stepper.
            smallFit(g, tr(NUM_KEYS[i]), x + RIGHT_X, ry + 3, STEP_X - (RIGHT_X + 4), TEXT);
            stepper(g, x + STEP_X, ry, Component.m_237113_(number(i, nums[i])), edit, mx, my,
                    () -> step(k, -1), () -> step(k, 1));
        }

        chart(g, x + CHART_X, y + CHART_Y);

        // ---- footer: status + save ----
        Component foot = got.message().isEmpty() ? tr("note") : Component.m_237113_(got.message());
        // The server's message is TQ when ok and BAD when not; without one, the muted note shows
        // instead.
        int footCol = got.message().isEmpty() ? MUTED : (got.ok() ? TQ & 0x00FFFFFF : BAD & 0x00FFFFFF);
        var footLines = font.m_92923_(foot, Math.round((SAVE_X - 16) / 0.75f));
        // At most two wrapped lines; two lines start at 187 and a single line sits lower at 192.
        for (int i = 0; i < Math.min(2, footLines.size()); i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 10, y + (footLines.size() > 1 ? 187 : 192) + i * 7, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280649_(font, footLines.get(i), 0, 0, footCol, false);
            g.m_280168_().m_85849_();
        }

        // Enabled and the seven numbers are not part of this flag.
        boolean setProtection = mode != got.mode()
                || !rank.equals(got.rank()) || hours != got.hours();
        // A protection change in rank mode needs a rank on the ladder; editing only numbers is
        // still allowed when the rank is missing.
        boolean canSave = edit && dirty()
                && (!setProtection || mode != 0 || ladder.contains(rank));
        key(g, x + SAVE_X, y + SAVE_Y, SAVE_W, SAVE_H, tr("save"), canSave, OK, mx, my,
                () -> host.send(new RadiationEditPacket(true, setProtection, mode, rank, hours,
                        enabled, nums[0], nums[1], nums[2], nums[3], nums[4], nums[5], nums[6])));
    }

    /** Live exposure curve: the displayed level at every true level across the meter. */
    private void chart(GuiGraphics g, int cx, int cy) {
        g.m_280509_(cx, cy, cx + CHART_W, cy + CHART_H, DIM);
        g.m_280509_(cx + 1, cy + 1, cx + CHART_W - 1, cy + CHART_H - 1, SLOT);
        // Floors of 1 keep level / full and displayed / max from dividing by zero.
        int full = Math.max(1, nums[0]);
        int max = Math.max(1, nums[1]);
        double exp = got.exponent();
        int innerW = CHART_W - 4;
        int innerH = CHART_H - 4;
        // The curve spans the whole meter regardless of fullLevel, so the marker below shows
        // where exposure tops out.
        double meterMax = 183;
        for (int px = 0; px <= innerW; px++) {
            double level = meterMax * px / innerW;
            // Displayed level is max × min(1, level / full)^exponent, or flat at max when
            // disabled. Example: full 100, exponent 2, level 50 gives a quarter of max; from level
            // 100 on it stays at max.
            double displayed = enabled ? max * Math.pow(Math.min(1.0, level / full), exp) : max;
            // Y counts up from the inner bottom edge, so displayed equal to max reaches the top
            // inner row.
            int py = (cy + CHART_H - 2) - (int) Math.round(innerH * displayed / max);
            g.m_280509_(cx + 2 + px, py, cx + 3 + px, py + 1, TQ);
        }
        small(g, Component.m_237113_(String.format(Locale.ROOT, "%,d", max)), cx + 3, cy + 3, MUTED);
        small(g, Component.m_237113_("0"), cx + 3, cy + CHART_H + 1, MUTED);
        // Full-level marker: where exposure stops climbing and the meter tops out.
        if (full <= meterMax) {
            // Example: full 100 lands at 146 × 100 / 183 ≈ 79.8, rounded to 80 px.
            int fx = cx + 2 + Math.round(innerW * full / (float) meterMax);
            for (int yy = cy + 2; yy < cy + CHART_H - 2; yy += 3) g.m_280509_(fx, yy, fx + 1, yy + 1, GOLD);
            Component fl = tr("chart_full", full);
            // The label is centred on the marker, then clamped between 10 px in (clear of the 0
            // label) and the chart's right edge.
            int lx = Math.max(cx + 10, Math.min(cx + CHART_W - sw(fl), fx - sw(fl) / 2));
            small(g, fl, lx, cy + CHART_H + 1, GOLD & 0x00FFFFFF);
        }
    }

    /**
     * The first Hit in drawing order that contains the point runs; the button number is not
     * checked.
     */
    boolean mouseClicked(double mx, double my, int button) {
        for (var h : hits) {
            if (over(mx, my, h.x, h.y, h.w, h.h)) {
                h.run.run();
                return true;
            }
        }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double delta, int x, int y) {
        if (got != null && mode == 0 && over(mx, my, x + 10, y + LIST_Y, LEFT_W, ROWS * ROW_H)) {
            // Positive delta scrolls up one row, negative down one, clamped to 0 through ladder
            // size minus ROWS.
            scroll = Math.max(0, Math.min(Math.max(0, got.ladder().size() - ROWS), scroll - (int) Math.signum(delta)));
            return true;
        }
        return false;
    }
}
