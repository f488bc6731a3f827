package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.lottery.Lottery;
import com.tortavik.bsp_core.lottery.LotteryDraw;
import com.tortavik.bsp_core.lottery.LotteryPageView;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LotteryPageAskPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The lottery page, with an admin button for operators.
 *
 *  <p>The draw is a drum: {@link #turnDrum} scrolls a strip of names past a centre
 *  line, and on a win eases the winner's row under it. Beside it sit the pot, the
 *  number of entrants and the countdown, winner or chance; below, the recent winners.
 *  Everything is re-derived from the server's {@link LotteryPageView} clock. */
public class LotteryPlayerPage {

    /** Screen background and edge, and the green text colours. */
    private static final int SCREEN = 0xFF061008, SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0xFF58F29A, DIM = 0xFF3FB97A;
    /** Highlight colours: the gate line on a win, the pot, the winner, the tickets. */
    private static final int AMBER = 0xFFF2B544, AMBER_DARK = 0xFF5A4210;

    /**
     * DW and DH size the drum box in pixels; ROW is the height of one name.
     */
    private static final int DW = 92, DH = 96, ROW = 12;
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    /** How often the screen asks for fresh numbers. */
    private static final int ASK_MS = 1000;
    /** Travel time of the landing on the winner's row. */
    private static final int STOP_MS = 1800;

    private static LotteryPageView view = LotteryPageView.EMPTY;
    private static long receivedAt;

    private final Font font;
    private final int x0, y0, w;
    private final boolean operator;
    private final Runnable openAdmin;

    private long askAt;
    private long lastFrame;
    // The drum: an offset into the name strip, in pixels.
    private double offset;
    /**
     * Starting at -1 makes the first frame count as a new phase.
     */
    private int phaseSeen = -1;
    private double stopFrom, stopTo;
    private long stopStart;

    public LotteryPlayerPage(Font font, int x0, int y0, int w,
                             boolean operator, Runnable openAdmin) {
        this.font = font;
        this.x0 = x0;
        this.y0 = y0;
        this.w = w;
        this.operator = operator;
        this.openAdmin = openAdmin;
    }

    /** Stores a page that has arrived from the server. */
    public static void receive(LotteryPageView page) {
        view = page;
        // Anchors phaseAge to the moment this page arrived.
        receivedAt = System.currentTimeMillis();
    }

    /** Clears back to the empty page. */
    public static void reset() {
        view = LotteryPageView.EMPTY;
    }

    public boolean operator() {
        return operator;
    }

    private static String tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.lottery.page." + key, args).getString();
    }

    private static boolean over(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /** Called when the page opens; asks for a page straight away. */
    public void opened() {
        // A zero deadline makes the tick below send at once.
        askAt = 0;
        tick();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        // Asks at most once per ASK_MS, however often tick runs.
        if (now >= askAt) {
            askAt = now + ASK_MS;
            BSPNetwork.CHANNEL.sendToServer(new LotteryPageAskPacket());
        }
    }

    private LotteryDraw.Phase phase() {
        LotteryDraw.Phase[] all = LotteryDraw.Phase.values();
        // An out-of-range phase index from the server falls back to IDLE.
        return view.phase() >= 0 && view.phase() < all.length
                ? all[view.phase()] : LotteryDraw.Phase.IDLE;
    }

    /** Age of the current phase, advanced locally between server updates. */
    private long phaseAge() {
        // Server age plus local time since receipt, so timers keep running between the
        // once-a-second updates.
        return view.phaseMs() + (System.currentTimeMillis() - receivedAt);
    }

    /** Draws text scaled up, shrunk if needed to fit within maxW. */
    private void big(GuiGraphics g, String text, int x, int y, float scale, int maxW, int colour) {
        // Only ever shrinks from scale. Max with 1 guards against empty text.
        float s = Math.min(scale, (float) maxW / Math.max(1, font.m_92895_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280056_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Turn the drum for one frame, landing on the winner once the draw is won. */
    private void turnDrum() {
        long now = System.currentTimeMillis();
        // The first frame moves nothing, and a frame gap is capped at 0.2 s so a stall doesn't
        // throw the drum far ahead.
        double dt = lastFrame == 0 ? 0 : Math.min(0.2, (now - lastFrame) / 1000.0);
        lastFrame = now;

        // At least one row long, so the modulo arithmetic below never divides by zero on an empty
        // strip.
        int total = Math.max(1, view.names().size()) * ROW;
        LotteryDraw.Phase p = phase();

        // New phase → arm the landing.
        if (p.ordinal() != phaseSeen) {
            phaseSeen = p.ordinal();
            int at = view.names().indexOf(view.winner());
            if (p == LotteryDraw.Phase.WON && at >= 0) {
                stopFrom = offset;
                // A later pass of the winner's row under the line, at least one full turn ahead.
                double base = Math.floor(offset / total) * total + at * ROW;
                // The strip repeats every total pixels, so the winner's row sits under the line
                // whenever offset mod total equals at * ROW. With 4 names (total 48), offset 100
                // and at 2: base = 96 + 24 = 120, and stopTo = 120 + 96 = 216, where 216 mod 48 =
                // 24.
                stopTo = base + total * (base - offset < total ? 2 : 1);
                // A phase already older than the landing (as when the page opens after a win) gets
                // stopStart 0, which snaps the drum straight onto the winner.
                stopStart = phaseAge() > STOP_MS ? 0 : now;
            }
        }

        // Checking contains as well means a winner missing from the strip leaves the drum drifting
        // instead of running a landing that was never armed.
        if (p == LotteryDraw.Phase.WON && view.names().contains(view.winner())) {
            double f = stopStart == 0 ? 1 : Math.min(1, (now - stopStart) / (double) STOP_MS);
            // Cubic ease-out: halfway through the time f = 0.5 becomes 0.875, so most of the
            // travel happens early and the reel creeps in at the end.
            f = 1 - Math.pow(1 - f, 3); // ease out — a reel settling
            offset = stopFrom + (stopTo - stopFrom) * f;
        } else {
            double speed = p == LotteryDraw.Phase.COUNTING ? 160 : 6; // pixels/sec
            offset += dt * speed;
        }
    }

    public void draw(GuiGraphics g, int mx, int my, int left, int top) {
        turnDrum();
        LotteryDraw.Phase p = phase();
        List<String> names = view.names();
        int mid = y0 + DH / 2 - ROW / 2;   // the centre row the line runs through
        boolean won = p == LotteryDraw.Phase.WON;

        // ── the drum ──
        g.m_280509_(x0, y0, x0 + DW, y0 + 1, SCREEN_EDGE);
        g.m_280509_(x0, y0 + DH - 1, x0 + DW, y0 + DH, SCREEN_EDGE);
        g.m_280509_(x0, y0, x0 + 1, y0 + DH, SCREEN_EDGE);
        g.m_280509_(x0 + DW - 1, y0, x0 + DW, y0 + DH, SCREEN_EDGE);

        if (names.isEmpty()) {
            CashMachine.smallWrap(g, font, Component.m_237115_("gui.bsp_core.lottery.page.nobody"),
                    x0 + 6, mid - 4, DW - 12, DIM);
        } else {
            int total = names.size() * ROW;
            // Double modulo keeps off in [0, total) even if offset is negative.
            double off = ((offset % total) + total) % total;
            CashMachine.clip(g, left, top, x0 + 1, y0 + 1, DW - 2, DH - 2);
            // Enough repeats of the strip above and below to fill the window when there are few
            // names. With 3 names, total is 36, so copies is 96 / 36 + 2 = 4.
            int copies = DH / total + 2;
            for (int k = -copies; k <= copies; k++) {
                for (int i = 0; i < names.size(); i++) {
                    int y = (int) Math.round(mid + i * ROW + k * total - off);
                    // Rows wholly outside the drum are skipped.
                    if (y < y0 - ROW || y > y0 + DH) continue;
                    int d = Math.abs(y - mid);
                    // Bright on the centre row, dim within two rows, near-background beyond.
                    int colour = d < ROW / 2 ? (won ? AMBER : PHOS)
                            : (d < ROW * 2 ? DIM : SCREEN_EDGE);
                    String n = names.get(i);
                    int nw = Math.min(DW - 20, font.m_92895_(n));
                    CashMachine.fit(g, font, n, x0 + (DW - nw) / 2, y + 2, DW - 20, colour);
                }
            }
            g.m_280618_();
        }

        // The gate the drum passes through — lit on a win.
        int line = won ? AMBER : SCREEN_EDGE;
        g.m_280509_(x0 + 1, mid - 1, x0 + DW - 1, mid, line);
        g.m_280509_(x0 + 1, mid + ROW, x0 + DW - 1, mid + ROW + 1, line);
        g.m_280056_(font, "▶", x0 + 2, mid + 2, AMBER, false);
        g.m_280056_(font, "◀", x0 + DW - 8, mid + 2, AMBER, false);

        // ── the figures ──
        int rx = x0 + DW + 8;
        int rw = w - DW - 8;

        // The pot.
        g.m_280056_(font, tr("pot"), rx, y0, DIM, false);
        big(g, Bank.format(view.pot()), rx, y0 + 10, 1.5f, rw, AMBER);

        g.m_280056_(font, tr("in_drum"), rx, y0 + 29, DIM, false);
        big(g, String.valueOf(view.in()), rx, y0 + 39, 1.25f, rw, PHOS);

        if (p == LotteryDraw.Phase.COUNTING) {
            // Max with 1 keeps a zero countdown from dividing by zero.
            long step = Math.max(1, view.countdownMs() / 6);
            // The countdown shows 5 for its first two sixths, then 4, 3, 2, 1, and stays at 1 once
            // past. With countdownMs 6000, step is 1000: ages 0–1999 show 5, 2000 shows 4, and
            // 5000 or more shows 1.
            long n = Math.max(1, 5 - Math.max(0, phaseAge() / step - 1));
            g.m_280056_(font, tr("drawing_in"), rx, y0 + 56, DIM, false);
            big(g, String.valueOf(n), rx, y0 + 66, 2f, rw,
                    AMBER);
        } else if (won) {
            g.m_280056_(font, tr("winner"), rx, y0 + 56, DIM, false);
            big(g, view.winner(), rx, y0 + 66, 1.25f, rw, AMBER);
            CashMachine.fit(g, font, Bank.format(view.winPieces()), rx, y0 + 80, rw, PHOS);
        } else {
            g.m_280056_(font, tr("chance"), rx, y0 + 56, DIM, false);
            // A standing index outside the enum shows "..." rather than failing.
            Lottery.Standing s = Lottery.Standing.values().length > view.standing()
                    && view.standing() >= 0 ? Lottery.Standing.values()[view.standing()] : null;
            if (s == null) {
                g.m_280056_(font, "...", rx, y0 + 67, DIM, false);
            } else if (s == Lottery.Standing.IN) {
                big(g, tr("one_in", view.in()), rx, y0 + 66, 1.25f, rw, PHOS);
            } else {
                String why = switch (s) {
                    case OPERATOR -> tr("out_op");
                    case RANK -> tr("out_rank", view.rank());
                    default -> tr("out_away", view.days());
                };
                CashMachine.smallWrap(g, font, Component.m_237113_(why), rx, y0 + 66, rw, AMBER);
            }
        }

        // ── who has won ──
        g.m_280056_(font, tr("winners"), x0, y0 + 102, DIM, false);
        List<LotteryPageView.Win> wins = view.wins();
        if (wins.isEmpty()) {
            g.m_280056_(font, tr("no_winners"), x0, y0 + 116, SCREEN_EDGE, false);
        }
        int gap = 3;
        // Five tickets across with four gaps. For w 200, each is (200 - 12) / 5 = 37 wide.
        int sw = (w - gap * 4) / 5;
        for (int i = 0; i < wins.size(); i++) {
            LotteryPageView.Win win = wins.get(i);
            int sx = x0 + i * (sw + gap);
            int sy = y0 + 112;
            g.m_280509_(sx, sy, sx + sw, sy + 1, AMBER_DARK);
            g.m_280509_(sx, sy + 31, sx + sw, sy + 32, AMBER_DARK);
            g.m_280509_(sx, sy, sx + 1, sy + 32, AMBER_DARK);
            g.m_280509_(sx + sw - 1, sy, sx + sw, sy + 32, AMBER_DARK);
            // The perforation that makes it a ticket and not a box.
            g.m_280509_(sx - 1, sy + 13, sx + 1, sy + 18, SCREEN);
            g.m_280509_(sx + sw - 1, sy + 13, sx + sw + 1, sy + 18, SCREEN);
            String day = DAY.format(Instant.ofEpochMilli(win.ms()).atZone(ZoneId.systemDefault()));
            centred(g, win.name(), sx, sy + 3, sw, PHOS);
            centred(g, Bank.format(win.pieces()), sx, sy + 12, sw, AMBER);
            centred(g, day, sx, sy + 21, sw, DIM);
        }

        // The footnote, and the admin button for operators.
        CashMachine.fit(g, font, tr("note"), x0, y0 + 150, operator ? w - 50 : w, DIM);
        if (operator) {
            // This hit box must match the one in click.
            boolean hover = over(mx, my, x0 + w - 44, y0 + 146, 44, 16);
            int edge = hover ? PHOS : DIM;
            g.m_280509_(x0 + w - 44, y0 + 146, x0 + w, y0 + 147, edge);
            g.m_280509_(x0 + w - 44, y0 + 161, x0 + w, y0 + 162, edge);
            g.m_280509_(x0 + w - 44, y0 + 146, x0 + w - 43, y0 + 162, edge);
            g.m_280509_(x0 + w - 1, y0 + 146, x0 + w, y0 + 162, edge);
            String label = tr("admin");
            g.m_280056_(font, label, x0 + w - 44 + (44 - font.m_92895_(label)) / 2, y0 + 150,
                    PHOS, false);
        }
    }

    private void centred(GuiGraphics g, String text, int x, int y, int w, int colour) {
        int tw = Math.min(w - 4, font.m_92895_(text));
        CashMachine.fit(g, font, text, x + (w - tw) / 2, y, w - 4, colour);
    }

    /** @return true when the admin button was clicked. */
    public boolean click(double x, double y) {
        if (operator && over(x, y, x0 + w - 44, y0 + 146, 44, 16)) {
            openAdmin.run();
            return true;
        }
        return false;
    }
}
