/*
 * Draws and handles input for an admin lottery page laid out at a fixed content origin, backed by
 * a static LotteryAdminView that receive replaces on each server push and reset clears. Each
 * replacement bumps a static serial, and a page compares it with its own seenSerial on the next
 * draw to pick up the view's message and re-clamp its scroll offsets. tick sends a REFRESH packet
 * at most once per REFRESH_MS. Clicks, wheel and keys either change local UI state (scroll
 * offsets, the Add/Take card, the armed draw key) or send action packets through send. The host
 * must pass mouse coordinates in the same space as x0/y0.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.lottery.Lottery;
import com.tortavik.bsp_core.lottery.LotteryAdmin;
import com.tortavik.bsp_core.lottery.LotteryAdminView;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LotteryAdminActionPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Render and input for the admin's lottery page, drawn at a content origin
 * handed in by its frame. It owns no state beyond transient UI; everything
 * shown comes from the server's {@link LotteryAdminView} pushes.
 *
 * Layout (local coordinates, content origin x0/y0):
 *  - left, 176 wide: a scrollable table of recently seen players, with rank
 *    and standing;
 *  - right, 90 wide: the pot, the day-range stepper, a checkbox per rank
 *    for leaving it out, Add/Take cards, and the draw key.
 *
 * Text is drawn fitted via CashMachine.fit.
 */
public class LotteryAdminPage {

    private static final int SCREEN     = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int SEL        = 0xFF0F2D1C;
    private static final int PHOS       = 0xFF58F29A;
    private static final int DIM        = 0xFF3FB97A;
    private static final int AMBER      = 0xFFF2B544;
    private static final int AMBER_DARK = 0xFF6A4C10;
    private static final int STRIPE     = 0xFF08160D;

    /** Left table: two columns of text plus the standing on the right. */
    private static final int TW = 176;
    /**
     * Eleven rows of 11 px starting at y0 + 12: the last row's stripe ends at y0 + 132, just above
     * the footer at y0 + 137.
     */
    private static final int ROWS = 11;
    private static final int ROW_H = 11;
    /** Right column origin, relative to the content origin. */
    private static final int RX_FROM_CONTENT = TW + 6;
    private static final int RW = 90;
    /** Visible rows of the ranks list. */
    private static final int RANK_ROWS = 5;

    /**
     * tick polls on this interval; ARM_MS is how long a first click keeps the draw key armed;
     * MESSAGE_MS is how long a pushed message stays visible.
     */
    private static final long REFRESH_MS = 5_000L;
    private static final long ARM_MS = 3_000L;
    private static final long MESSAGE_MS = 8_000L;

    // One view instance shared by all open pages.
    private static LotteryAdminView view = LotteryAdminView.EMPTY;
    /**
     * Bumped by every receive and reset; each page compares it with seenSerial to notice a new
     * view.
     */
    private static int serial;

    private final Font font;
    private final int x0, y0;
    private final int rx;

    /**
     * Starts equal to the current serial, so a freshly built page does not show a message from a
     * view pushed before it existed.
     */
    private int seenSerial = serial;
    private int tableScroll;
    private int rankScroll;
    private String message = "";
    private long refreshAt;
    /**
     * Wall-clock millis until which the draw key counts as armed; 0 means disarmed.
     */
    private long armedUntil;
    private long messageAt;
    /** The open Add/Take card, if any. */
    @Nullable
    private LotteryAdmin.Action card;
    private String amountText = "";
    private String reasonText = "";
    /** 0: amount field, 1: reason field. */
    private int focus;

    public LotteryAdminPage(Font font, int x0, int y0) {
        this.font = font;
        this.x0 = x0;
        this.y0 = y0;
        // Absolute x of the right column; with x0 = 14 this is 14 + 182 = 196.
        this.rx = x0 + RX_FROM_CONTENT;
    }

    // --- Push handling ---

    /**
     * Installs a pushed view and opens the dedicated CRT screen when it asks
     * for it, unless that screen or a trade post screen showing the admin
     * page is already open.
     */
    public static void receive(LotteryAdminView newView) {
        // The view is stored before serial is bumped, so any page that sees the new serial also
        // reads the new view.
        view = newView;
        serial++;
        Minecraft mc = Minecraft.m_91087_();
        // The new view is still installed when this returns early, so an already open page shows
        // it on its next draw.
        if (!newView.open() || mc.f_91080_ instanceof LotteryAdminScreen
                || mc.f_91080_ instanceof TradePostScreen tp && tp.adminShown()) {
            return;
        }
        // Close an open container first, then open the screen.
        if (mc.f_91074_ != null && mc.f_91080_ instanceof AbstractContainerScreen<?>) {
            mc.f_91074_.m_6915_();
        }
        mc.m_91152_(new LotteryAdminScreen());
    }

    /**
     * Drops any cached view so the next session cannot show the previous
     * server's pot while a fresh push loads.
     */
    public static void reset() {
        view = LotteryAdminView.EMPTY;
        serial++;
    }

    /** True while an Add/Take card is open. */
    public boolean cardOpen() {
        return card != null;
    }

    /**
     * Every action travels in the same packet shape; callers pass "", 0 or false for fields the
     * action does not use.
     */
    private static void send(LotteryAdmin.Action action, String rank, long delta, boolean leftOut) {
        BSPNetwork.CHANNEL.sendToServer(
                new LotteryAdminActionPacket(action, rank, delta, leftOut));
    }

    /**
     * Keys are relative, e.g. tr("pot") resolves "gui.bsp_core.lottery.admin.pot".
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.lottery.admin." + key, args).getString();
    }

    /**
     * Half-open bounds: with x = 196 and w = 12, mx from 196 up to but not including 208 is
     * inside.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- Frame ---

    /** Called when the page is opened: requests an immediate refresh. */
    public void opened() {
        // Zeroing the deadline makes now >= refreshAt true, so the tick below sends a REFRESH at
        // once.
        refreshAt = 0L;
        tick();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        if (now >= refreshAt) {
            refreshAt = now + REFRESH_MS;
            send(LotteryAdmin.Action.REFRESH, "", 0, false);
        }
    }

    // --- Drawing ---

    /** A tactile key: fill = lit, outline = unlit/neutral, glyphs centered. */
    private void key(GuiGraphics g, int x, int y, int w, int h, String label,
                     boolean lit, boolean enabled, int mx, int my) {
        // A disabled key never shows hover, whatever the mouse position.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        if (lit && enabled) {
            g.m_280509_(x, y, x + w, y + h, hover ? 0xFF7CF7B3 : PHOS);
            // The label width is capped at w - 4, so a long label starts at x + 2 and is fitted;
            // e.g. w = 43 and a 20 px label give x + 11.
            CashMachine.fit(g, font, label, x + (w - Math.min(w - 4, font.m_92895_(label))) / 2,
                    y + (h - 8) / 2, w - 4, SCREEN);
            return;
        }
        int edge = enabled ? (hover ? PHOS : DIM) : SCREEN_EDGE;
        g.m_280509_(x, y, x + w, y + 1, edge);
        g.m_280509_(x, y + h - 1, x + w, y + h, edge);
        g.m_280509_(x, y, x + 1, y + h, edge);
        g.m_280509_(x + w - 1, y, x + w, y + h, edge);
        int fg = enabled ? PHOS : SCREEN_EDGE;
        CashMachine.fit(g, font, label, x + (w - Math.min(w - 4, font.m_92895_(label))) / 2,
                y + (h - 8) / 2, w - 4, fg);
    }

    private String ago(long ts) {
        // Measured against the view's now() rather than the local clock; a timestamp ahead of it
        // clamps to 0. Example: 150 minutes gives "2 h", 3000 minutes gives "2 d".
        long minutes = Math.max(0, view.now() - ts) / 60000L;
        if (minutes < 1) return tr("now");
        if (minutes < 60) return minutes + " m";
        if (minutes < 1440) return (minutes / 60) + " h";
        return (minutes / 1440) + " d";
    }

    /** The row's own rank, else its first listed rank other than "default". */
    private static String rankOf(LotteryAdminView.Row row) {
        if (!row.rank().isEmpty()) return row.rank();
        String best = "";
        // For "default,vip,mod" best becomes "default", then "vip", which "mod" cannot replace;
        // "default" is kept only if nothing else is listed, and an all-empty list gives "-".
        for (String rank : row.ranks().split(",")) {
            if (rank.isEmpty()) continue;
            if (best.isEmpty() || best.equals("default")) best = rank;
        }
        return best.isEmpty() ? "-" : best;
    }

    private static String standing(LotteryAdminView.Row row) {
        // An ordinal outside the enum falls back to AWAY instead of throwing.
        Lottery.Standing s = row.standing() >= 0 && row.standing() < Lottery.Standing.values().length
                ? Lottery.Standing.values()[row.standing()] : Lottery.Standing.AWAY;
        return switch (s) {
            case IN -> tr("in");
            case OPERATOR -> tr("out_op");
            case RANK -> tr("out_rank");
            case AWAY -> tr("out_away");
        };
    }

    public void draw(GuiGraphics g, int mx, int my) {
        // Runs once per push per page, so a message's timer starts when the push is first drawn.
        if (seenSerial != serial) {
            seenSerial = serial;
            if (!view.message().isEmpty()) {
                // The view's message is a translation key formatted with its args.
                message = Component.m_237110_(view.message(), view.args().toArray()).getString();
                messageAt = System.currentTimeMillis();
                // A drawing message disarms the draw key.
                if (view.message().endsWith(".drawing")) {
                    armedUntil = 0L;
                }
            }
            // A shrinking list must not leave the window out of range.
            tableScroll = Math.max(0, Math.min(tableScroll, view.rows().size() - ROWS));
            rankScroll = Math.max(0, Math.min(rankScroll, view.ranks().size() - RANK_ROWS));
        }

        // --- Table ---
        g.m_280056_(font, tr("player"), x0 + 2, y0 + 1, DIM, false);
        g.m_280056_(font, tr("seen"), x0 + 72, y0 + 1, DIM, false);
        g.m_280056_(font, tr("rank"), x0 + 102, y0 + 1, DIM, false);
        List<LotteryAdminView.Row> rows = view.rows();
        if (rows.isEmpty()) {
            g.m_280056_(font, tr("nobody"), x0 + 2, y0 + 13, DIM, false);
        }
        for (int i = 0; i < ROWS && tableScroll + i < rows.size(); i++) {
            LotteryAdminView.Row row = rows.get(tableScroll + i);
            int y = y0 + 12 + i * ROW_H;
            if (i % 2 == 1) {
                g.m_280509_(x0, y - 1, x0 + TW, y - 1 + ROW_H, STRIPE);
            }
            // Only players whose standing is IN get the bright name and standing colour; others
            // are dimmed or amber.
            boolean in = row.standing() == Lottery.Standing.IN.ordinal();
            CashMachine.fit(g, font, row.name(), x0 + 2, y, 66, in ? PHOS : DIM);
            CashMachine.fit(g, font, ago(row.seenMs()), x0 + 72, y, 28, DIM);
            CashMachine.fit(g, font, rankOf(row), x0 + 102, y, 36, DIM);
            CashMachine.fitRight(g, font, standing(row), x0 + TW - 2, y, 36,
                    in ? PHOS : AMBER);
        }
        // Arrows appear only when rows overflow: up when scrolled past the top, down while rows
        // remain below the window.
        if (rows.size() > ROWS) {
            String arrows = (tableScroll > 0 ? "▲" : " ")
                    + (tableScroll + ROWS < rows.size() ? "▼" : "");
            g.m_280056_(font, arrows, x0 + TW - 14, y0 + 1, DIM, false);
        }
        CashMachine.fit(g, font, tr("footer", view.in(), view.out(), view.seen()),
                x0 + 2, y0 + 126 + 11, TW - 4, DIM);

        // --- Right column ---
        g.m_280509_(rx - 3, y0, rx - 2, y0 + 135 + 11, SCREEN_EDGE);
        g.m_280056_(font, tr("pot"), rx, y0 + 1, DIM, false);
        CashMachine.fit(g, font, Bank.format(view.pot()), rx, y0 + 11, RW, AMBER);

        g.m_280056_(font, tr("seen_within"), rx, y0 + 23, DIM, false);
        // The stepper is enabled only between 1 and 90 days; click applies the same bounds before
        // sending.
        key(g, rx, y0 + 32, 12, 11, "-", false, view.days() > 1, mx, my);
        String days = tr("days", view.days());
        g.m_280056_(font, days, rx + (RW - font.m_92895_(days)) / 2, y0 + 34, PHOS, false);
        key(g, rx + RW - 12, y0 + 32, 12, 11, "+", false, view.days() < 90, mx, my);

        g.m_280056_(font, tr("left_out"), rx, y0 + 47, DIM, false);
        // Rank scroll keys are drawn only when the ranks exceed RANK_ROWS, and click checks the
        // same condition.
        if (view.ranks().size() > RANK_ROWS) {
            key(g, rx + RW - 21, y0 + 46, 10, 9, "▲", false, rankScroll > 0, mx, my);
            key(g, rx + RW - 10, y0 + 46, 10, 9, "▼", false,
                    rankScroll + RANK_ROWS < view.ranks().size(), mx, my);
        }
        if (view.ranks().isEmpty()) {
            CashMachine.fit(g, font, tr("no_ranks"), rx, y0 + 58, RW, SCREEN_EDGE);
        }
        for (int i = 0; i < RANK_ROWS && rankScroll + i < view.ranks().size(); i++) {
            String rank = view.ranks().get(rankScroll + i);
            boolean out = view.leftOut().contains(rank);
            int y = y0 + 57 + i * 10;
            // The hover band starts one pixel above the row, matching the click rows at y0 + 56 +
            // i * 10.
            boolean hover = over(mx, my, rx, y - 1, RW, 10);
            g.m_280509_(rx, y, rx + 7, y + 7, hover ? PHOS : DIM);
            g.m_280509_(rx + 1, y + 1, rx + 6, y + 6, SCREEN);
            // Checked boxes mark ranks currently left out, read from the pushed view.
            if (out) {
                g.m_280509_(rx + 2, y + 2, rx + 5, y + 5, PHOS);
            }
            CashMachine.fit(g, font, rank, rx + 10, y, RW - 10, out ? PHOS : DIM);
        }

        // An Add or Take key is lit while its own card is open.
        key(g, rx, y0 + 110, 43, 12, tr("add"), card == LotteryAdmin.Action.ADD, true, mx, my);
        key(g, rx + 47, y0 + 110, 43, 12, tr("take"), card == LotteryAdmin.Action.TAKE, true, mx, my);

        // Recomputed every frame, so the label falls back to the draw text once ARM_MS passes
        // without a second click.
        boolean armed = System.currentTimeMillis() < armedUntil;
        if (view.busy()) {
            key(g, rx, y0 + 126, RW, 20, tr("drawing_key"), false, false, mx, my);
        } else {
            boolean hover = over(mx, my, rx, y0 + 126, RW, 20);
            // The darker fill is two pixels taller, leaving a lip under the amber face.
            g.m_280509_(rx, y0 + 126, rx + RW, y0 + 146, AMBER_DARK);
            g.m_280509_(rx, y0 + 126, rx + RW, y0 + 144, hover ? 0xFFF7C866 : AMBER);
            String label = armed ? tr("sure") : tr("draw");
            CashMachine.fit(g, font, label, rx + (RW - Math.min(RW - 6, font.m_92895_(label))) / 2,
                    y0 + 131, RW - 6, SCREEN);
        }

        // Shown for MESSAGE_MS after the push that carried it was first drawn.
        if (!message.isEmpty() && System.currentTimeMillis() - messageAt < MESSAGE_MS) {
            CashMachine.fit(g, font, message, x0 + 2, y0 + 152, 268, AMBER);
        }

        // Drawn last so the card and its dimming overlay everything above.
        if (card != null) {
            drawCard(g, mx, my);
        }
    }

    private void drawCard(GuiGraphics g, int mx, int my) {
        // Dim the main page so the card reads as modal.
        g.m_280509_(x0 - 4, y0 - 21, x0 + 276, y0 + 175, 0xA0000000);
        int cw = 160, ch = 70;
        // click uses the same cx/cy and offsets; moving a card element means changing both places.
        int cx = x0 + 56, cy = y0 + 38;
        g.m_280509_(cx, cy, cx + cw, cy + ch, SCREEN);
        g.m_280509_(cx, cy, cx + cw, cy + 1, PHOS);
        g.m_280509_(cx, cy + ch - 1, cx + cw, cy + ch, PHOS);
        g.m_280509_(cx, cy, cx + 1, cy + ch, PHOS);
        g.m_280509_(cx + cw - 1, cy, cx + cw, cy + ch, PHOS);
        String title = tr(card == LotteryAdmin.Action.ADD ? "card_add" : "card_take");
        g.m_280056_(font, title, cx + (cw - font.m_92895_(title)) / 2, cy + 5, PHOS, false);

        // Toggles every 500 ms to blink the caret.
        boolean blink = System.currentTimeMillis() / 500L % 2 == 0;
        field(g, cx + 8, cy + 17, amountText, tr("pieces"), focus == 0, blink);
        field(g, cx + 8, cy + 33, reasonText, tr("reason"), focus == 1, blink);

        // Same test confirmCard applies, so the confirm key is drawn enabled exactly when it would
        // act.
        boolean confirmable = amount() > 0 && !reasonText.isBlank();
        key(g, cx + 8, cy + 51, 68, 12,
                tr(card == LotteryAdmin.Action.ADD ? "add" : "take"),
                true, confirmable, mx, my);
        key(g, cx + 84, cy + 51, 68, 12, tr("cancel"), false, true, mx, my);
    }

    private void field(GuiGraphics g, int x, int y, String value, String hint,
                       boolean focused, boolean blink) {
        g.m_280509_(x, y, x + 144, y + 12, focused ? SEL : 0xFF0A1F13);
        // The hint shows only for an empty, unfocused field; a focused empty field shows just the
        // caret.
        if (value.isEmpty() && !focused) {
            g.m_280056_(font, hint, x + 3, y + 2, DIM, false);
        } else {
            CashMachine.fit(g, font, value + (focused && blink ? "_" : ""),
                    x + 3, y + 2, 138, PHOS);
        }
    }

    // --- Input ---

    private long amount() {
        try {
            // Empty or unparsable text counts as 0; charTyped's 12-digit cap keeps the text well
            // inside the long range.
            return amountText.isEmpty() ? 0 : Long.parseLong(amountText);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean click(double mx, double my) {
        // While a card is open, no click reaches the page behind it.
        if (card != null) {
            int cx = x0 + 56, cy = y0 + 38;
            if (over(mx, my, cx + 8, cy + 17, 144, 12)) {
                focus = 0;
            } else if (over(mx, my, cx + 8, cy + 33, 144, 12)) {
                focus = 1;
            } else if (over(mx, my, cx + 8, cy + 51, 68, 12)) {
                confirmCard();
            } else if (over(mx, my, cx + 84, cy + 51, 68, 12)) {
                card = null;
            }
            return true; // the modal card eats all clicks
        }
        if (over(mx, my, rx, y0 + 32, 12, 11) && view.days() > 1) {
            send(LotteryAdmin.Action.DAYS, "", -1, false);
            return true;
        }
        if (over(mx, my, rx + RW - 12, y0 + 32, 12, 11) && view.days() < 90) {
            send(LotteryAdmin.Action.DAYS, "", 1, false);
            return true;
        }
        // Rank scroll keys sit on the left_out header row, above the first rank row at y0 + 56.
        if (view.ranks().size() > RANK_ROWS && over(mx, my, rx + RW - 21, y0 + 46, 10, 9)) {
            rankScroll = Math.max(0, rankScroll - 1);
            return true;
        }
        if (view.ranks().size() > RANK_ROWS && over(mx, my, rx + RW - 10, y0 + 46, 10, 9)) {
            rankScroll = Math.min(view.ranks().size() - RANK_ROWS, rankScroll + 1);
            return true;
        }
        // Sends the opposite of the current left-out state without changing local state; the
        // checkbox flips only when the server's next view arrives.
        for (int i = 0; i < RANK_ROWS && rankScroll + i < view.ranks().size(); i++) {
            if (over(mx, my, rx, y0 + 56 + i * 10, RW, 10)) {
                String rank = view.ranks().get(rankScroll + i);
                // Toggle: click flips the current state.
                send(LotteryAdmin.Action.RANK, rank, 0,
                        !view.leftOut().contains(rank));
                return true;
            }
        }
        if (over(mx, my, rx, y0 + 110, 43, 12) || over(mx, my, rx + 47, y0 + 110, 43, 12)) {
            // Only reached with no card open; opening one clears both fields and focuses the
            // amount.
            card = over(mx, my, rx, y0 + 110, 43, 12)
                    ? LotteryAdmin.Action.ADD : LotteryAdmin.Action.TAKE;
            amountText = "";
            reasonText = "";
            focus = 0;
            return true;
        }
        // Two-step draw: the first click arms for ARM_MS, a second click inside that window sends
        // DRAW and disarms, and a pushed ".drawing" message also disarms.
        if (over(mx, my, rx, y0 + 126, RW, 20) && !view.busy()) {
            if (System.currentTimeMillis() < armedUntil) {
                armedUntil = 0L;
                send(LotteryAdmin.Action.DRAW, "", 0, false);
            } else {
                armedUntil = System.currentTimeMillis() + ARM_MS;
            }
            return true;
        }
        // Returning false lets the host pass the click on.
        return false;
    }

    private void confirmCard() {
        // Rechecked here because Enter reaches this without the enabled state of the confirm key
        // being consulted.
        if (card == null || amount() <= 0 || reasonText.isBlank()) return;
        // The trimmed reason rides in the packet's rank slot and the amount in delta.
        send(card, reasonText.trim(), amount(), false);
        card = null;
    }

    /** Wheel: over the ranks list scrolls it, elsewhere scrolls the table. */
    public boolean scroll(double mx, double my, double delta) {
        // Positive wheel delta becomes -1, moving toward the top; the table moves three rows per
        // step, the ranks list one.
        int dir = (int) -Math.signum(delta);
        // The ranks region runs from the left_out header at y0 + 46 down 60 px to y0 + 106.
        if (over(mx, my, rx, y0 + 46, RW, 60)) {
            // The inner max(0, ...) keeps the upper bound non-negative when the list is shorter
            // than the window.
            rankScroll = Math.max(0, Math.min(Math.max(0, view.ranks().size() - RANK_ROWS),
                    rankScroll + dir));
        } else {
            tableScroll = Math.max(0, Math.min(Math.max(0, view.rows().size() - ROWS),
                    tableScroll + dir * 3));
        }
        return true;
    }

    public boolean keyPressed(int keyCode) {
        // Without a card the page handles no keys, so the host can process them.
        if (card == null) return false;
        switch (keyCode) {
            case 256 -> card = null;          // escape
            case 257, 335 -> confirmCard();   // enter
            case 258 -> focus = 1 - focus;    // tab
            case 259 -> {                     // backspace
                if (focus == 0 && !amountText.isEmpty()) {
                    amountText = amountText.substring(0, amountText.length() - 1);
                } else if (focus == 1 && !reasonText.isEmpty()) {
                    reasonText = reasonText.substring(0, reasonText.length() - 1);
                }
            }
            default -> {
            }
        }
        return true;
    }

    public boolean charTyped(char c) {
        if (card == null) return false;
        // Amount takes digits only, up to 12; reason takes chars from space upward except 127, up
        // to 60.
        if (focus == 0 && c >= '0' && c <= '9' && amountText.length() < 12) {
            amountText += c;
        } else if (focus == 1 && c >= ' ' && c != 127 && reasonText.length() < 60) {
            reasonText += c;
        }
        return true;
    }
}
