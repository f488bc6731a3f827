package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.network.AdminBankAskPacket;
import com.tortavik.bsp_core.network.AdminBankDataPacket;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The refund form: one row's full detail with two ways to act: refund
 *  everything, or type exactly how much and press. Both buttons need a
 *  second press; the result of the request is shown at the bottom. */
public class AdminBankEditScreen extends Screen implements ScreenFit.Fitted {
    private static final int W = 460, H = 260;
    private static final int LX = 10, LW = 296; // list width
    private static final int DX = 314, DW = 136; // detail panel
    private static final int TOP = 26, ROW = 10, ROWS = 21;
    /**
     * CONFIRM_MS is how long a first press stays armed. RESULT_MS is how long the bank's answer
     * line stays on screen.
     */
    private static final long CONFIRM_MS = 4_000, RESULT_MS = 6_000;

    private static final String FULL = "full", AMOUNT = "amount";

    private final AdminBankScreen parent;

    private int scroll;
    /**
     * -1 is the "none picked" value that pick() and row() compare against, so a page with no
     * matching id also shows nothing.
     */
    private long selected = -1; // the row id being shown; -1 = none picked
    private boolean coinsOn = true, piecesOn = true, other; // the refund switches

    @Nullable
    private String armed; // which button waits for its second press
    private long armedUntil;

    private long resultUntil; // when the result line stops showing

    @Nullable
    private EditBox piecesBox, coinsBox;

    AdminBankEditScreen(AdminBankScreen parent) {
        super(AdminBankScreen.tr("edit"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        AdminBankClient.listen(this::take);
        // A resize rebuilds the boxes; keep what was typed in them
        var oldPi = piecesBox == null ? null : piecesBox.m_94155_();
        var oldCo = coinsBox == null ? null : coinsBox.m_94155_();
        piecesBox = box(TOP + 134); // the two amount rows
        coinsBox = box(TOP + 156);
        // Both boxes are always built together, so when the old pieces text exists the old coins
        // text does too.
        if (oldPi != null) {
            piecesBox.m_94144_(oldPi);
            coinsBox.m_94144_(oldCo);
        }
        // An armed press refers to amounts on screen before the rebuild, so it is dropped rather
        // than carried over.
        armed = null; // second presses do not survive a rebuild
        // Picking the same id again keeps the switches and the typed amounts. It only reapplies
        // visibility and clipping for the new layout.
        pick(selected);
    }

    private EditBox box(int dy) {
        var b = new EditBox(f_96547_, left() + DX + 70, top() + dy + 1, 60, 9, Component.m_237119_());
        b.m_94199_(12);
        b.m_94182_(false); // no border; the panel draws its own
        // At most 12 digits keeps any typed value below Long.MAX_VALUE, so parseLong cannot
        // overflow. Empty text is allowed and counts as zero.
        b.m_94153_(s -> s.matches("\\d{0,12}"));
        // A box is only shown once pick() finds a row with something left of that kind and the
        // page can be edited.
        b.f_93624_ = false; // no row, no boxes
        m_142416_(b);
        return b;
    }

    @Override
    public void m_7861_() {
        // Stop listening for pages once this screen is gone
        AdminBankClient.listen(null);
        super.m_7861_();
    }

    /** A page arrived: it carries the bank's answer to whatever we pressed. */
    private void take() {
        var p = AdminBankClient.latest();
        // The listener sees every page. Only pages for this screen's player may change the form.
        if (p == null || !p.player().equals(parent.player())) {
            return; // someone else's answer, another screen's concern
        }
        parent.take(); // one page for the record and this form alike
        // An empty result sets the deadline to zero, which hides the result line at once.
        resultUntil = p.result().isEmpty() ? 0 : System.currentTimeMillis() + RESULT_MS;
        // The new page may have fewer rows. Clamp so the list never starts past its end, e.g. 30
        // rows gives a scroll of at most 9.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, p.rows().size() - ROWS));
        // The bank has answered, so the numbers may have moved. A pending second press must not
        // fire against them.
        armed = null;
        pick(selected);
    }

    @Nullable
    private AdminBankDataPacket page() {
        return parent.page();
    }

    /** The picked row, or null if it is not on the current page. */
    @Nullable
    private BspBank.Row row() {
        var p = page();
        if (p == null) {
            return null;
        }
        for (var r : p.rows()) {
            if (r.id() == selected) {
                return r;
            }
        }
        return null;
    }

    /** @param id the row to show, or -1 to show none */
    private void pick(long id) {
        var old = selected;
        selected = id;
        var r = row();
        var editable = canEdit();
        if (piecesBox != null) {
            piecesBox.f_93624_ = r != null && r.pieces() != 0 && r.piecesLeft() > 0 && editable;
            // Seed the editor to the max on a fresh pick, or when what is in
            // it no longer fits what is left (the bank moved underneath).
            // Otherwise the picked row keeps the amount being typed.
            if (r != null && (id != old || piecesBox.m_94155_().isEmpty() || parseOr(piecesBox, 0) > r.piecesLeft())) {
                piecesBox.m_94144_(Long.toString(r.piecesLeft()));
            }
        }
        if (coinsBox != null) {
            coinsBox.f_93624_ = r != null && r.coinCount() != 0 && r.coinTier() >= 0 && r.coinsLeft() > 0 && editable;
            if (r != null && (id != old || coinsBox.m_94155_().isEmpty() || parseOr(coinsBox, 0) > r.coinsLeft())) {
                coinsBox.m_94144_(Integer.toString(r.coinsLeft()));
            }
        }
        if (id != old) {
            // Fresh row: refund everything by default
            coinsOn = true;
            piecesOn = true;
            other = false;
            armed = null;
        }
    }

    private static long parseOr(EditBox b, long or) {
        try {
            // Empty text or text that will not parse falls back to the given default instead of
            // throwing.
            return b.m_94155_().isEmpty() ? or : Long.parseLong(b.m_94155_());
        } catch (NumberFormatException e) {
            return or;
        }
    }

    private boolean canEdit() {
        var p = page();
        return p != null && p.canEdit() && p.reached();
    }

    private boolean hasCoins(BspBank.Row r) {
        return r.coinCount() != 0 && r.coinTier() >= 0;
    }

    /** What pressing would actually do: everything left, or what is in the
     *  boxes clipped to what is left. Switched-off parts count as zero.
     *  @return {pieces, coins} */
    private long[] asked(BspBank.Row r, boolean full) {
        // Example: 500 pieces left. Box "800" gives 500, an empty box gives 0, and a switched-off
        // part gives 0 whatever is typed.
        var pc = r.pieces() == 0 || !piecesOn ? 0 : full ? r.piecesLeft() : Math.min(r.piecesLeft(), piecesBox == null ? 0 : parseOr(piecesBox, 0));
        var cc = !hasCoins(r) || !coinsOn ? 0 : full ? r.coinsLeft() : Math.min(r.coinsLeft(), coinsBox == null ? 0 : parseOr(coinsBox, 0));
        return new long[]{pc, cc};
    }

    public boolean m_7043_() {
        return false;
    }

    @Override
    public int panelWidth() {
        return W;
    }

    @Override
    public int panelHeight() {
        return H;
    }

    private int left() {
        return (f_96543_ - W) / 2;
    }

    private int top() {
        return (f_96544_ - H) / 2;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /** True on the second press of the same id within CONFIRM_MS; the first press only arms it. */
    private boolean confirmed(String id) {
        var now = System.currentTimeMillis();
        // A matching key after the window has passed is treated as a fresh first press.
        if (id.equals(armed) && now < armedUntil) {
            armed = null;
            return true;
        }
        // Any other key replaces whatever was armed, so pressing the other button starts over.
        armed = id;
        armedUntil = now + CONFIRM_MS;
        return false;
    }

    private boolean arming(String id) {
        // Only reads the armed state for the label; unlike confirmed() it never arms or clears.
        return id.equals(armed) && System.currentTimeMillis() < armedUntil;
    }

    // Input

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The widgets (the amount boxes) get the click first
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        int x = left(), y = top();
        // Back is checked before the page, so it works even when no page has arrived.
        if (AdminBankScreen.over(mx, my, x + LX, y + 6, 58, 13)) {
            m_7379_(); // the Back button
            return true;
        }
        var p = page();
        if (p == null) {
            return false;
        }
        for (int i = 0; i < ROWS && i + scroll < p.rows().size(); i++) {
            if (AdminBankScreen.over(mx, my, x + LX + 1, rowY(y, i), LW - 2, ROW)) {
                // Dropping focus keeps typing from going into a box that belongs to the previous
                // row.
                m_7522_(null); // a new row: drop focus from the boxes
                if (piecesBox != null) {
                    piecesBox.m_93692_(false);
                    coinsBox.m_93692_(false);
                }
                pick(p.rows().get(i + scroll).id());
                return true;
            }
        }
        var r = row();
        if (r == null || !canEdit()) {
            return false; // nothing to edit
        }
        // The switches: only shown where the row has a choice
        if (hasCoins(r) && r.pieces() != 0) {
            if (AdminBankScreen.over(mx, my, x + DX + 4, y + TOP + 86, DW - 8, 9)) {
                coinsOn = !coinsOn;
                return true;
            }
            if (AdminBankScreen.over(mx, my, x + DX + 4, y + TOP + 96, DW - 8, 9)) {
                piecesOn = !piecesOn;
                return true;
            }
        }
        if (r.payment() && AdminBankScreen.over(mx, my, x + DX + 4, y + TOP + 86, DW - 8, 18)) {
            other = !other;
            return true;
        }
        // The buttons: amounts worked out again on each press
        var full = asked(r, true);
        var part = asked(r, false);
        // A button with nothing to refund ignores clicks, matching its disabled look.
        if (AdminBankScreen.over(mx, my, x + DX + 4, y + TOP + 176, DW - 8, 14) && (full[0] > 0 || full[1] > 0)) {
            // The key carries the amounts. If they change between the two presses, the second
            // press only re-arms.
            if (confirmed(armKey(FULL, r, full))) {
                send(r, full);
            }
            return true;
        }
        if (AdminBankScreen.over(mx, my, x + DX + 4, y + TOP + 194, DW - 8, 14) && (part[0] > 0 || part[1] > 0)) {
            if (confirmed(armKey(AMOUNT, r, part))) {
                send(r, part);
            }
            return true;
        }
        return false;
    }

    /** What the second press must repeat: the same button, the same row, the
     *  same planned amounts, the same extras. */
    private String armKey(String button, BspBank.Row r, long[] amounts) {
        // Example: the full button on row 42 with 500 pieces and 3 coins, extra off, gives
        // "full42:500:3:false".
        return button + r.id() + ":" + amounts[0] + ":" + amounts[1] + ":" + (other && r.payment());
    }

    private void send(BspBank.Row r, long[] amounts) {
        // The coin amount is clipped to coinsLeft() in asked(), so the int cast cannot lose
        // digits. The extra toggle is sent only when pieces are part of the refund.
        parent.send(new AdminBankAskPacket(AdminBankAskPacket.Action.REFUND, parent.player(), r.id(), amounts[0],
                        (int) amounts[1], other && r.payment() && amounts[0] > 0, ""));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        var p = page();
        if (p != null) {
            // One row per wheel step whatever the step size, clamped to the same range as take().
            scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, p.rows().size() - ROWS));
        }
        return true;
    }

    // Rendering

    private static int rowY(int y, int i) {
        // The list starts 12 below TOP: the header line, then the box edge and a 1px inset.
        return y + TOP + 12 + i * ROW;
    }

    private void small(GuiGraphics g, Component text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Text drawn here is at 3/4 size. Callers that measure it multiply the font width by .75,
        // or by .375 to centre it.
        g.m_280168_().m_85841_(0.75F, 0.75F, 1);
        g.m_280614_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private void smallFit(GuiGraphics g, String text, int x, int y, int w, int colour) {
        // cut() measures unscaled text, so the width is widened to match what fits after scaling.
        // Example: w=60 allows 80 unscaled.
        small(g, Component.m_237113_(CashMachine.cut(f_96547_, text, Math.round(w / .75F))), x, y, colour);
    }

    private void smallRight(GuiGraphics g, String text, int right, int y, int colour) {
        small(g, Component.m_237113_(text), right - Math.round(f_96547_.m_92895_(text) * .75F), y, colour);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                        boolean enabled, int colour, int mouseX, int mouseY) {
        boolean hot = enabled && AdminBankScreen.over(mouseX, mouseY, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, enabled ? colour : 0xFF2A2F3A);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hot ? 0xFF2A2140 : 0xFF0C0E12);
        // Buttons shorter than 14 get the small text so the label fits vertically.
        if (h < 14) {
            small(g, label, x + w / 2 - Math.round(f_96547_.m_92852_(label) * .375F), y + (h - 6) / 2,
                    enabled ? colour & 0xFFFFFF : 0x6B7385);
        } else {
            g.m_280614_(f_96547_, label, x + w / 2 - f_96547_.m_92852_(label) / 2, y + (h - 8) / 2,
                    enabled ? colour & 0xFFFFFF : 0x6B7385, false);
        }
    }

    private void box(GuiGraphics g, int x, int y, int w, int h, int edge) {
        g.m_280509_(x, y, x + w, y + h, edge);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0C0E12);
    }

    private void toggle(GuiGraphics g, int x, int y, int w, boolean on, Component label, boolean enabled) {
        // A square box, filled when on
        g.m_280509_(x, y + 1, x + 7, y + 8, enabled ? 0xFF19D3B0 : 0xFF2A2F3A);
        g.m_280509_(x + 1, y + 2, x + 6, y + 7, on ? (enabled ? 0xFF19D3B0 : 0xFF2A2F3A) : 0xFF0C0E12);
        smallFit(g, label.getString(), x + 10, y + 2, w - 10, enabled ? 0xE6EAF2 : 0x6B7385);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = left(), y = top();
        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, 0xFFB58CFF);
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);

        button(g, x + LX, y + 6, 58, 13, AdminBankScreen.tr("edit_back"), true, 0xFF2A2F3A, mouseX, mouseY);
        var p = page();
        if (p == null) {
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        g.m_280056_(f_96547_, CashMachine.cut(f_96547_, p.name(), 140), x + LX + 64, y + 9, 0xB58CFF, false);
        // The player's balance in pieces, top right
        var pieces = AdminBankScreen.tr("edit_pieces", String.format(Locale.ROOT, "%,d", p.pieces())).getString();
        smallRight(g, pieces, x + W - LX, y + 11, 0xFFD23A);
        if (!p.canEdit()) {
            small(g, AdminBankScreen.tr("heading_view"), x + LX + 64 + Math.min(140, f_96547_.m_92895_(p.name())) + 6,
                    y + 11, 0xFFD23A);
        }

        // The row list: headers, then one line per row
        int[] col = {LX + 3, LX + 56, LX + 98, LX + LW - 90, LX + LW - 40};
        small(g, AdminBankScreen.tr("col.when"), x + col[0], y + TOP + 2, 0x9AA3B5);
        small(g, AdminBankScreen.tr("col.type"), x + col[1], y + TOP + 2, 0x9AA3B5);
        small(g, AdminBankScreen.tr("col.what"), x + col[2], y + TOP + 2, 0x9AA3B5);
        smallRight(g, AdminBankScreen.tr("col.pieces").getString(), x + col[4] - 4, y + TOP + 2, 0x9AA3B5);
        smallRight(g, AdminBankScreen.tr("col.coins").getString(), x + LX + LW - 4, y + TOP + 2, 0x9AA3B5);
        box(g, x + LX, y + TOP + 10, LW, ROWS * ROW + 4, 0xFF2A2F3A);

        List<Component> pending = null;
        for (int i = 0; i < ROWS && i + scroll < p.rows().size(); i++) {
            var r = p.rows().get(i + scroll);
            int ry = rowY(y, i);
            boolean sel = r.id() == selected;
            boolean hot = AdminBankScreen.over(mouseX, mouseY, x + LX + 1, ry, LW - 2, ROW);
            if (sel || hot) {
                g.m_280509_(x + LX + 1, ry, x + LX + LW - 1, ry + ROW, sel ? 0xFF2A2140 : 0xFF1A1F29);
            }
            if (hot) {
                pending = AdminBankScreen.rowTip(r);
            }
            // Rows that moved something but have nothing left to refund are greyed out
            boolean spent = r.piecesLeft() == 0 && r.coinsLeft() == 0 && (r.pieces() != 0 || r.coinCount() != 0);
            // -1 means "no override". Every real colour used here is a non-negative 24-bit value,
            // so dim >= 0 tells them apart.
            int dim = spent ? 0x6B7385 : -1;
            small(g, Component.m_237113_(AdminBankScreen.when(r.ms())), x + col[0], ry + 2, dim >= 0 ? dim : 0x9AA3B5);
            small(g, Component.m_237113_(r.type()), x + col[1], ry + 2,
                    dim >= 0 ? dim : AdminBankScreen.typeColour(r.type()));
            // Detail, or the other party if there is none; cut to leave room
            // for the pieces number in the next column
            var piecesWidth = r.pieces() == 0 ? 0 : Math.round(f_96547_.m_92895_(AdminBankScreen.signed(r.pieces())) * .75F);
            // The detail is cut at whichever comes first: its own column, or just before the
            // right-aligned pieces number that may reach into it.
            int what = Math.min(col[3] - col[2] - 4, col[4] - 4 - piecesWidth - 4 - col[2]);
            smallFit(g, r.detail().isEmpty() ? r.with() : r.detail(), x + col[2], ry + 2, what,
                    dim >= 0 ? dim : 0xE6EAF2);
            if (r.pieces() != 0) {
                smallRight(g, AdminBankScreen.signed(r.pieces()), x + col[4] - 4, ry + 2,
                        dim >= 0 ? dim : (r.pieces() > 0 ? 0x8FE04A : 0xFF6B5C) & 0xFFFFFF);
            }
            if (r.coinCount() != 0) {
                smallRight(g, AdminBankScreen.signed(r.coinCount()) + " " + AdminBankScreen.tierName(r.coinTier()).charAt(0),
                        x + LX + LW - 4, ry + 2,
                        dim >= 0 ? dim : (r.coinCount() > 0 ? 0x8FE04A : 0xFF6B5C) & 0xFFFFFF);
            }
        }
        if (p.rows().size() > ROWS) {
            // Scroll thumb along the right edge of the list
            int track = ROWS * ROW, knob = Math.max(8, track * ROWS / p.rows().size());
            // Example: scroll 10 of a maximum of 21 puts the knob at (210-105)*10/21 = 50px down.
            int scrollY = (track - knob) * scroll / (p.rows().size() - ROWS);
            g.m_280509_(x + LX + LW - 3, y + TOP + 12 + scrollY, x + LX + LW - 1, y + TOP + 12 + scrollY + knob, 0xFF2A2F3A);
        }

        // Detail panel for the picked row
        box(g, x + DX, y + TOP, DW, TOP + 198, 0xFF2A2F3A);
        var r = row();
        if (r == null) {
            CashMachine.smallWrap(g, f_96547_, AdminBankScreen.tr("pick_row"), x + DX + 4, y + TOP + 6, DW - 8, 0x9AA3B5);
        } else {
            detail(g, x, y, r, mouseX, mouseY);
        }

        // The result of the last request, shown for a while
        if (System.currentTimeMillis() < resultUntil && !p.result().isEmpty()) {
            smallFit(g, AdminBankScreen.tr("result." + p.result()).getString(), x + LX, y + H - 9, W - 2 * LX,
                    (p.result().equals("ok") ? 0x8FE04A : 0xFF6B5C) & 0xFFFFFF);
        }

        // Widgets are drawn after the panels so the boxes sit on top. The row tooltip comes last
        // so nothing covers it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (pending != null) {
            g.m_280666_(f_96547_, pending, mouseX, mouseY);
        }
    }

    private void detail(GuiGraphics g, int x, int y, BspBank.Row r, int mouseX, int mouseY) {
        int dx = x + DX + 4, w = DW - 8, ty = y + TOP + 6;
        g.m_280056_(f_96547_, r.type(), dx, ty - 1, AdminBankScreen.typeColour(r.type()), false);
        smallFit(g, r.detail().isEmpty() ? r.with() : r.detail(), dx, ty + 11, w, 0xE6EAF2);
        smallFit(g, AdminBankScreen.when(r.ms()) + ", " + r.serverId(), dx, ty + 20, w, 0x9AA3B5);
        if (!r.with().isEmpty() && !r.detail().isEmpty()) {
            smallFit(g, AdminBankScreen.tr("tip.with", r.with()).getString(), dx, ty + 29, w, 0x9AA3B5);
        }

        small(g, AdminBankScreen.tr("left"), dx, y + TOP + 58, 0x9AA3B5);
        var left = (r.pieces() != 0 ? String.format(Locale.ROOT, "%,d", r.piecesLeft()) + AdminBankScreen.tr("unit_pieces").getString() : "")
                + (r.pieces() != 0 && hasCoins(r) ? ", " : "")
                + (hasCoins(r) ? r.coinsLeft() + " " + AdminBankScreen.tierName(r.coinTier()) : "");
        smallFit(g, left.isEmpty() ? "-" : left, dx, y + TOP + 66, w, 0xE6EAF2);
        if (r.refundedPieces() > 0 || r.refundedCoins() > 0) {
            smallFit(g, AdminBankScreen.tr("done_so_far", String.format(Locale.ROOT, "%,d", r.refundedPieces()), r.refundedCoins()).getString(),
                    dx, y + TOP + 74, w, 0x8FE04A);
        }

        boolean editable = canEdit();
        // With nothing left, the switches, boxes and buttons are not drawn, so clicks there do
        // nothing visible.
        if (r.piecesLeft() == 0 && r.coinsLeft() == 0) {
            // Nothing left to refund: say why instead of showing the controls
            CashMachine.smallWrap(g, f_96547_,
                    AdminBankScreen.tr(r.pieces() == 0 && r.coinCount() == 0 ? "nothing_moved" : "all_refunded"),
                    dx, y + TOP + 86, w, 0x8FE04A);
            return;
        }
        int at = y + TOP + 86;
        if (hasCoins(r) && r.pieces() != 0) {
            toggle(g, dx, at, w, coinsOn,
                    AdminBankScreen.tr(r.coinCount() < 0 ? "switch.coins_back" : "switch.coins_take"), editable);
            toggle(g, dx, at + 10, w, piecesOn,
                    AdminBankScreen.tr(r.pieces() > 0 ? "switch.pieces_take" : "switch.pieces_back"), editable);
        }
        if (r.payment()) {
            toggle(g, dx, at, w, other,
                    AdminBankScreen.tr(r.type().equals("PAID") ? "switch.other_take" : "switch.other_give"), editable);
            smallFit(g, r.with(), dx + 10, at + 9, w - 10, editable ? 0xB58CFF : 0x6B7385);
        }

        // Amount fields and the two refund buttons
        var full = asked(r, true);
        var part = asked(r, false);
        if (r.pieces() != 0) {
            smallFit(g, AdminBankScreen.tr(r.pieces() < 0 ? "amount.pieces_back" : "amount.pieces_take").getString(),
                    dx, y + TOP + 136, 64, piecesOn ? 0xE6EAF2 : 0x6B7385);
            if (editable) {
                box(g, x + DX + 68, y + TOP + 133, 64, 12, piecesBox != null && piecesBox.m_93696_() ? 0xFFFFD23A : 0xFF2A2F3A);
            }
        }
        if (hasCoins(r)) {
            smallFit(g, AdminBankScreen.tr(r.coinCount() < 0 ? "amount.coins_back" : "amount.coins_take").getString(),
                    dx, y + TOP + 158, 64, coinsOn ? 0xE6EAF2 : 0x6B7385);
            if (editable) {
                box(g, x + DX + 68, y + TOP + 155, 64, 12, coinsBox != null && coinsBox.m_93696_() ? 0xFFFFD23A : 0xFF2A2F3A);
            }
        }

        button(g, dx, y + TOP + 176, w, 14,
                AdminBankScreen.tr(arming(armKey(FULL, r, full)) ? "sure" : "full_refund"),
                editable && (full[0] > 0 || full[1] > 0), 0xFFFFD23A, mouseX, mouseY);
        button(g, dx, y + TOP + 194, w, 14,
                AdminBankScreen.tr(arming(armKey(AMOUNT, r, part)) ? "sure" : "refund_amount"),
                editable && (part[0] > 0 || part[1] > 0), 0xFF19D3B0, mouseX, mouseY);

        // What the typed refund would change, opposite in sign to the row
        long dp = -Long.signum(r.pieces()) * part[0];
        long dc = -Integer.signum(r.coinCount()) * part[1];
        var does = (dc != 0 ? AdminBankScreen.signed(dc) + " " + AdminBankScreen.tierName(r.coinTier()) : "")
                + (dc != 0 && dp != 0 ? ", " : "")
                + (dp != 0 ? AdminBankScreen.signed(dp) + AdminBankScreen.tr("unit_pieces").getString() : "")
                + (other && r.payment() && dp != 0 ? AdminBankScreen.tr("and_other").getString() : "");
        if (!does.isEmpty()) {
            smallFit(g, does, dx, y + TOP + 211, w, (dp > 0 || dc > 0 ? 0x8FE04A : 0xFF6B5C) & 0xFFFFFF);
        }
    }
}
