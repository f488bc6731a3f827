/*
 * Shows the client side of a trade session as a bank-machine panel and sends the player's own
 * actions to the server as TradeActionPacket messages. Server snapshots come in through receive,
 * which stores them on the open TradeMenu and bumps its serial. Each render checks that serial
 * against the field seen, so a new snapshot is picked up once. The pieces field and the chat box
 * are the only keyboard inputs; all other input falls through to normal container handling.
 * Drawing is split into cabinet frames and slot grids, then panel-relative labels, keys, countdown
 * and chat log on top.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TradeActionPacket;
import com.tortavik.bsp_core.network.TradeStatePacket;
import com.tortavik.bsp_core.trade.TradeMenu;
import com.tortavik.bsp_core.trade.TradeSession;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The trade window drawn like a cash machine: a bezel frame with slot grids for
 * both offers and the player inventory, a pieces field, two ready keys, a status
 * screen with a countdown and a one-line trade chat with its log.
 */
public class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ScreenFit.Fitted {
    // cabinet
    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;

    /**
     * Dark fill and edge color shared by the status screen, the pieces boxes, the log, the unlit
     * countdown boxes and the chat baseline.
     */
    private static final int SCREEN = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0xFF58F29A;   // terminal green (session status + trade log)
    private static final int DIM = 0xFF3FB97A;
    /**
     * Amber marks transient messages, system notes and speaker names in the log.
     */
    private static final int AMBER = 0xFFF2B544;
    private static final int LABEL = 0xFF5A5348;

    private EditBox pieces; // "put in" field: type the pieces to send
    private EditBox chatBox; // one-line chat input
    /**
     * Mirrors the pieces field through its responder, so the text is still there when the widgets
     * are rebuilt.
     */
    private String piecesText = "";
    /**
     * The last pieces text sent to or synced from the server; sendPieces compares against it so
     * the same amount is never sent twice in a row.
     */
    private String lastSent = "";
    /**
     * Serial of the last snapshot handled in rendering; any difference from the menu's serial
     * triggers one resync.
     */
    private int seen = -1;
    private String message = "";
    /**
     * Time the current message was shown, used to hide it after five seconds.
     */
    private long messageAt;

    public TradeScreen(TradeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Panel size is fixed at 380 by 212, and panelWidth and panelHeight report these values.
        this.f_97726_ = 380;
        this.f_97727_ = 212;
    }

    /** Client-side: a fresh state snapshot arrived for the open trade menu. */
    public static void receive(TradeStatePacket msg) {
        // The snapshot is dropped when there is no player or the open container is not a
        // TradeMenu.
        if (Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.f_36096_ instanceof TradeMenu m) {
            m.shown = msg.state();
            // An empty message leaves the pending one in place, so a later plain snapshot cannot
            // erase a message that has not been shown yet.
            if (!msg.message().isEmpty()) {
                m.message = msg.message();
                m.messageArgs = msg.args();
            }
            // Bumping the serial is the only signal that rendering uses to notice the new state.
            m.serial++;
        }
    }

    private static void send(TradeActionPacket.Action action, long amount, String text) {
        BSPNetwork.CHANNEL.sendToServer(new TradeActionPacket(action, amount, text));
    }

    private TradeMenu.State st() {
        return f_97732_.shown;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Positions are the panel origin plus fixed offsets; the filter lets only digits, or
        // nothing, into the field.
        pieces = new EditBox(f_96547_, f_97735_ + 48, f_97736_ + 78, 32, 9, Component.m_237115_("gui.bsp_core.trade.pieces"));
        pieces.m_94182_(false);
        pieces.m_94202_(PHOS);
        pieces.m_94199_(13);
        pieces.m_94153_(s -> s.matches("\\d*"));
        // Restores the text the player had typed before the widgets were rebuilt.
        pieces.m_94144_(piecesText);
        pieces.m_94151_(v -> piecesText = v);
        m_142416_(pieces);

        chatBox = new EditBox(f_96547_, f_97735_ + 184, f_97736_ + 188, 182, 9,
                Component.m_237115_("gui.bsp_core.trade.say"));
        chatBox.m_94182_(false);
        chatBox.m_94202_(PHOS);
        chatBox.m_94199_(120);
        m_142416_(chatBox);
        // deliberately NOT focused: typing (and E) must reach the inventories
        // until the player clicks into the Say box
    }

    /** Fixed panel size. */
    @Override
    public int panelWidth() {
        return f_97726_;
    }

    @Override
    public int panelHeight() {
        return f_97727_;
    }

    /**
     * Half-open box test: with x=10 and w=72, points 10 through 81.99 hit and 82 misses.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void sendPieces() {
        if (!piecesText.equals(lastSent)) {
            lastSent = piecesText;
            long p = 0;
            try {
                // An empty field means zero, and text that fails to parse also stays at zero. For
                // example, "250" sends 250.
                p = piecesText.isEmpty() ? 0 : Long.parseLong(piecesText);
            } catch (NumberFormatException ignored) {
            }
            send(TradeActionPacket.Action.PIECES, p, "");
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        double x = mx - f_97735_;
        double y = my - f_97736_;
        // Clicking anywhere outside the focused pieces box commits its value, so a typed amount is
        // not lost when the player clicks away.
        if (pieces.m_93696_() && !over(x, y, 10, 76, 72, 12)) sendPieces();
        // own ready key
        if (over(x, y, 10, 93, 72, 16)) {
            // During settling the click is swallowed, so readiness cannot change and the click
            // does not reach slots.
            if (st().stage().equals("SETTLING")) return true;
            // The amount is sent before the ready toggle, so the server gets the latest offer
            // before readiness changes. The toggle direction comes from the last snapshot's
            // myReady.
            sendPieces();
            send(st().myReady() ? TradeActionPacket.Action.UNREADY : TradeActionPacket.Action.READY, 0, "");
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Only the text fields are keyboard-hot; everything else falls through to
     * the normal inventory handling (item moves, hotbar swaps, E to close) so
     * the inventories stay fully usable during the session.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (chatBox.m_93696_()) {
            // Submits non-blank chat and clears the box; the key is consumed even when nothing was
            // sent.
            if (key == 257 || key == 335) {
                if (!chatBox.m_94155_().isBlank()) {
                    send(TradeActionPacket.Action.SAY, 0, chatBox.m_94155_());
                    chatBox.m_94144_("");
                }
                return true;
            }
            // Every key except 256 stays in the focused box; 256 falls through to the container
            // handling.
            if (key != 256) return chatBox.m_7933_(key, scan, mods) || chatBox.m_94204_();
        }
        if (pieces.m_93696_()) {
            if (key == 257 || key == 335) {
                sendPieces();
                pieces.m_93692_(false);
                return true;
            }
            if (key != 256) return pieces.m_7933_(key, scan, mods) || pieces.m_94204_();
        }
        return super.m_7933_(key, scan, mods); // inventory keys + E to close
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        if (f_97732_.serial != seen) {
            seen = f_97732_.serial;
            if (!f_97732_.message.isEmpty()) {
                // The message is translated with its arguments once and then cleared on the menu,
                // so it is not shown again on later frames.
                message = Component.m_237110_(f_97732_.message, f_97732_.messageArgs.toArray()).getString();
                messageAt = System.currentTimeMillis();
                f_97732_.message = "";
            }
            // While the player is typing, the server amount does not overwrite their input. Zero
            // is shown as an empty field, and lastSent is synced so the value is not echoed back.
            if (!pieces.m_93696_()) {
                piecesText = st().myPieces() == 0 ? "" : String.valueOf(st().myPieces());
                lastSent = piecesText;
                pieces.m_94144_(piecesText);
            }
        }
        // A message disappears 5000 ms after it was first shown.
        if (!message.isEmpty() && System.currentTimeMillis() - messageAt > 5000) message = "";
        // the pieces field is read-only while the offer is locked
        pieces.m_94186_(!st().locked());
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);
    }

    /* ---- cabinet drawing ---- */

    private static void screen(GuiGraphics g, int x, int y, int w, int h) {
        // The edge is one pixel larger on every side, then the fill covers all but that one-pixel
        // frame.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, SCREEN_EDGE);
        g.m_280509_(x, y, x + w, y + h, SCREEN);
    }

    private static void slots(GuiGraphics g, int x, int y, int cols, int rows) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Slots sit on an 18-pixel pitch. Three overlapping rectangles leave a dark outer
                // line, a light line on the lower and right sides, and a gray face.
                int sx = x + c * 18, sy = y + r * 18;
                g.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF373737);
                g.m_280509_(sx + 1, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
                g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        // A two-pixel dark rim, the bezel body, and a two-pixel light strip along the top edge.
        g.m_280509_(x - 2, y - 2, x + f_97726_ + 2, y + f_97727_ + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, BEZEL);
        g.m_280509_(x, y, x + f_97726_, y + 2, BEZEL_LIGHT);

        // inventory slot grids
        slots(g, x + 10, y + 18, 4, 3); // your offer
        slots(g, x + 298, y + 18, 4, 3); // their offer
        slots(g, x + 10, y + 122, 9, 3); // player inventory
        // 58 below the inventory top: three 18-pixel rows plus a 4-pixel gap.
        slots(g, x + 10, y + 122 + 58, 9, 1); // hotbar

        // status screen
        screen(g, x + 90, y + 18, 200, 91);
        // pieces boxes
        screen(g, x + 10, y + 76, 72, 12);
        screen(g, x + 298, y + 76, 72, 12);
        // trade log
        screen(g, x + 180, y + 122, 190, 76);
        // dim your offer while it is locked
        if (st().locked()) g.m_280509_(x + 10, y + 18, x + 10 + 72, y + 18 + 54, 0x40000000);
    }

    private void key(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, boolean enabled,
                     int mx, int my) {
        // Key positions are panel-relative, so the mouse is shifted into panel space first; a
        // disabled key never shows hover.
        boolean hover = enabled && over(mx - f_97735_, my - f_97736_, x, y, w, h);
        CashMachine.key(g, f_96547_, x, y, w, h, label, enabled, hover, on);
    }

    private static String tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.trade." + key, args).getString();
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        TradeMenu.State s = st();

        // header: title left, ESC hint right
        CashMachine.fit(g, f_96547_, tr("title", s.theirName(), s.theirServer()).toUpperCase(java.util.Locale.ROOT),
                10, 6, 280, LABEL);
        CashMachine.fit(g, f_96547_, tr("esc"), 300, 6, 70, LABEL);

        // pieces labels; their amount right-aligned
        g.m_280056_(f_96547_, tr("pieces"), 13, 78, DIM, false);
        String theirs = Bank.format(s.theirPieces());
        g.m_280056_(f_96547_, tr("pieces"), 301, 78, DIM, false);
        // Right-aligned by subtracting the text width from the right edge at 367.
        g.m_280056_(f_96547_, theirs, 367 - f_96547_.m_92895_(theirs), 78, PHOS, false);

        // the two ready buttons
        boolean settling = s.stage().equals("SETTLING");
        key(g, 10, 93, 72, 16, s.myReady() ? tr("ready_on") : tr("ready"), s.myReady(), !settling, mx, my);
        // Their key is always passed as disabled, so it only mirrors their state and never shows
        // hover.
        key(g, 298, 93, 72, 16, s.theirReady() ? tr("ready_on") : tr("not_ready"), s.theirReady(), false, mx, my);

        // own label; their name right-aligned, shrunk to fit the box
        g.m_280056_(f_96547_, tr("you"), 96, 22, DIM, false);
        String them = s.theirName().toUpperCase(java.util.Locale.ROOT);
        // The name ends at 284 while it is at most 90 pixels wide; wider names start at 194 and
        // are shrunk into 90 pixels.
        CashMachine.fit(g, f_96547_, them, 284 - Math.min(f_96547_.m_92895_(them), 90), 22, 90, DIM);

        // countdown boxes
        int lit = s.stage().equals("COUNTDOWN") ? (int) Math.ceil(s.countdownMs() / 1000.0) : 0;
        for (int i = 0; i < 5; i++) g.m_280509_(140 + i * 20, 40, 152 + i * 20, 52, i < lit ? PHOS : SCREEN_EDGE);

        // status line
        String statusMsg = switch (s.stage()) {
            case "COUNTDOWN" -> tr("counting", lit);
            case "SETTLING" -> tr("settling");
            default -> s.theirReady() ? tr("they_ready", s.theirName())
                    : s.myReady() ? tr("waiting", s.theirName()) : tr("fill");
        };
        String status = statusMsg;
        // Wraps the status into 180 pixels; the returned y places the next line below it, though
        // never above y 82.
        int ny = CashMachine.wrap(g, f_96547_, Component.m_237113_(status), 100, 60, 180, PHOS);
        // latest unnamed (system) line of the chat
        TradeSession.Line note = null;
        // Scans from the end for the newest line with an empty name, which is treated as a system
        // note.
        for (int i = s.chat().size() - 1; i >= 0; i--) {
            if (s.chat().get(i).name().isEmpty()) {
                note = s.chat().get(i);
                break;
            }
        }
        // A transient message wins over the note, and the note is hidden during the countdown.
        if (!message.isEmpty()) CashMachine.wrap(g, f_96547_, Component.m_237113_(message), 100, Math.max(ny + 2, 82), 180, AMBER);
        else if (note != null && !s.stage().equals("COUNTDOWN"))
            CashMachine.wrap(g, f_96547_, Component.m_237113_(note.text()), 100, Math.max(ny + 2, 82), 180, AMBER);

        // trade log: newest at the bottom
        java.util.List<TradeSession.Line> lines = s.chat().stream().filter(l -> !l.name().isEmpty()).toList();
        int y = 182;
        // Lines are drawn upward from the newest at baseline 182, 10 pixels apart, while y stays
        // above 124, so at most six fit.
        for (int i = lines.size() - 1; i >= 0 && y > 124; i--, y -= 10) {
            var l = lines.get(i);
            String who = l.name() + ": ";
            g.m_280056_(f_96547_, who, 184, y - 9, AMBER, false);
            // The text gets the 182-pixel row minus the speaker prefix width.
            CashMachine.fit(g, f_96547_, l.text(), 184 + f_96547_.m_92895_(who), y - 9, 182 - f_96547_.m_92895_(who), PHOS);
        }

        // chat input baseline and hint
        g.m_280509_(182, 185, 368, 186, SCREEN_EDGE);
        // The hint shows only when the box is empty and not focused.
        if (chatBox.m_94155_().isEmpty() && !chatBox.m_93696_()) {
            g.m_280056_(f_96547_, tr("say_hint"), 184, 188, 0xFF2D5B42, false);
        }
    }
}
