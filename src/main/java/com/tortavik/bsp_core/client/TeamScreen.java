package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TeamViewPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The team screen: create a team, see its members, invite, read and write the
 * team board, run its settings, and the same for the team's alliance.
 *
 * <p>Buttons send {@link TeamActionPacket} and the server answers with a fresh
 * {@link TeamViewPacket}, which everything renders from.
 */
public class TeamScreen extends Screen implements ScreenFit.Fitted {
    private static final int W = 340;
    private static final int H = 236;
    private static final int KEY_H = 20;
    private static final int ROW = 13;
    private static final int SW = 12; // swatch
    private static final int PROW = 19; // allies-list row (two lines of detail)

    // The allowance flags, in menu order, and the lang keys that name them.
    private static final int[] PERKS = {16, 4, 2, 8};
    /**
     * PERK_KEYS runs parallel to PERKS: the same index is the same perk, so the two must change
     * together.
     */
    private static final String[] PERK_KEYS = {"cloak", "ward", "alarm", "machines"};

    private static final int BG = 0xf010151c;
    private static final int VIO = 0xffb58cff;
    private static final int SLOT = 0xff0c0e12;
    private static final int DIM = 0xff2a2f3a;
    private static final int LINE = 0xff1a1f29;
    /**
     * MUTED and TEXT carry no alpha; they go only to text draws, never to fills.
     */
    private static final int MUTED = 0x9aa3b5;
    private static final int TEXT = 0xe6eaf2;
    private static final int GREEN = 0xff58f29a; // here
    private static final int AMBER = 0xfff2b544; // another world
    private static final int GREY = 0xff555c6a; // offline
    private static final int RED = 0xffff6b5c;
    private static final int GOLD = 0xffffd23a; // pin
    private static final int AQUA = 0xff55ffff;
    private static final int TEAL = 0xff4fd8c8; // the alliance's hue

    private static final List<ChatFormatting> COLOURS = new ArrayList<>();
    static {
        for (ChatFormatting c : ChatFormatting.values()) {
            // Kept in enum order. Swatch positions follow that order, and only these values can be
            // picked.
            if (c.m_126664_()) COLOURS.add(c);
        }
    }

    /**
     * Weekday and 24-hour time in the system zone, so lines a week apart show the same text.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEE HH:mm");

    /** What the last packet said. Everything renders from it. */
    private TeamViewPacket view;

    /** Which panel is showing. */
    private enum Mode {
        CREATE, TEAM, INVITE, MESSAGES, SETTINGS,
        // The alliance panels sit after the team ones; ally() relies on that order.
        ALLIES, ALLY_BOARD, ALLY_PERKS, ALLY_INVITE, ALLY_CREATE;

        /** @return true for the panels reached through the alliance tab. */
        boolean ally() { return ordinal() >= ALLIES.ordinal(); }
    }
    private Mode mode;

    // Top-left of the panel; every position derives from these.
    private int x;
    private int y;

    /** A clickable rectangle. */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private final List<Hit> hits = new ArrayList<>();

    // The text boxes, and the text typed into them, kept so a rebuilt box gets
    // it back.
    private EditBox nameBox;
    private EditBox lineBox;
    private EditBox pinBox;
    private EditBox allyNameBox;
    private EditBox allyLineBox;
    private String nameText = "";
    private String lineText = "";
    private String pinText = "";
    private String allyNameText = "";
    private String allyLineText = "";
    /**
     * The colour picked on the create form, as the id m_126656_ gives; the same ids reach pick
     * from swatchGrid.
     */
    private int colour = ChatFormatting.AQUA.m_126656_();
    private int scroll;
    private int ticks;

    private boolean pinLoaded;   // whether the pin box already holds the pinned text
    private boolean nameLoaded;  // whether the name box already holds the name
    private boolean readPending; // opened the inbox while it held unread news
    private boolean allyReadPending;

    /** A button armed for its second click. */
    @Nullable private String confirm;
    /**
     * Epoch milliseconds after which confirm lapses.
     */
    private long confirmUntil;

    private TeamScreen(TeamViewPacket view) {
        super(Component.m_237115_("gui.bsp_core.team.title"));
        this.view = view;
        // The screen starts on the team panel when there is a team, otherwise on the create form.
        this.mode = view.hasTeam() ? Mode.TEAM : Mode.CREATE;
    }

    /** Refreshes the open screen with a server view, or opens one if asked to. */
    public static void receive(TeamViewPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // A view always refreshes a screen that is already open; one with open() false never opens
        // a new screen.
        if (mc.f_91080_ instanceof TeamScreen screen) {
            screen.take(msg);
        } else if (msg.open()) {
            mc.m_91152_(new TeamScreen(msg));
        }
    }

    private void take(TeamViewPacket msg) {
        view = msg;
        if (!msg.hasTeam()) {
            mode = Mode.CREATE;
            nameLoaded = false; // a new team brings a new name
            pinLoaded = false;
        } else if (mode == Mode.CREATE || mode == Mode.SETTINGS && !msg.leader()) {
            mode = Mode.TEAM;
        }
        // Alliance panels leave when the feature is switched off, or when the
        // alliance appears or vanishes under them.
        if (mode.ally() && !msg.alliance().enabled()) {
            mode = Mode.TEAM;
        } else if (mode == Mode.ALLY_CREATE && msg.alliance().has()) {
            mode = Mode.ALLIES;
        } else if (mode.ally() && mode != Mode.ALLY_CREATE && !msg.alliance().has()) {
            // Whatever you had open routes to the one thing an ally-less team
            // can still do: make one.
            mode = Mode.ALLY_CREATE;
        }
        // Once the alliance exists, the typed name is dropped from both the box and the field, so
        // a later visit to the create form starts empty.
        if (msg.alliance().has() && allyNameBox != null && !allyNameText.isEmpty()) {
            allyNameBox.m_94144_("");
            allyNameText = "";
        }
        // Lines that arrive while the board is open get marked read on leaving.
        if (mode == Mode.MESSAGES && msg.unread() > 0) readPending = true;
        if (mode == Mode.ALLY_BOARD && msg.alliance().unread() > 0) allyReadPending = true;
        else if (mode != Mode.ALLY_BOARD) allyReadPending = false;
        // The mode may have just changed and the lists may have shrunk, so scroll is pulled back
        // into the new range. Without this, a panel could skip every item and draw nothing.
        scroll = Math.min(scroll, Math.max(0, scrollMax()));
        // This runs after the mode is settled, so the boxes shown match the panel the new view
        // lands on.
        layout();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is centred, and every other position derives from x and y.
        x = (f_96543_ - W) / 2;
        y = (f_96544_ - H) / 2;

        // The panel's geometry, shared with layout() and the renderer.
        int mx = x + 8;
        int my = y + 20;
        int mw = W - 16;
        // With H = 236 and KEY_H = 20, this gives 236 - 26 - 28 = 182 px of panel height.
        int mh = H - 26 - (KEY_H + 8); // panel height, leaving room for the keys

        // The boxes are built anew on every init, so each takes its text back from its String
        // field and writes changes into it through the responder.
        nameBox = new EditBox(f_96547_, mx + 6, my + 24, mw - 12, 14, Component.m_237115_("gui.bsp_core.team.create.name"));
        nameBox.m_94199_(32);
        nameBox.m_257771_(Component.m_237115_("gui.bsp_core.team.create.name").m_130940_(ChatFormatting.DARK_GRAY));
        nameBox.m_94144_(nameText);
        nameBox.m_94151_(t -> nameText = t);
        m_142416_(nameBox);

        lineBox = new EditBox(f_96547_, mx + 6, my + mh - 18, mw - 12 - 44, 14, Component.m_237115_("gui.bsp_core.team.board.type"));
        lineBox.m_94199_(256);
        lineBox.m_257771_(Component.m_237115_("gui.bsp_core.team.board.type").m_130940_(ChatFormatting.DARK_GRAY));
        lineBox.m_94144_(lineText);
        lineBox.m_94151_(t -> lineText = t);
        m_142416_(lineBox);

        pinBox = new EditBox(f_96547_, mx + 6, my + mh - 18, mw - 12 - 60, 14, Component.m_237115_("gui.bsp_core.team.settings.pin"));
        pinBox.m_94199_(200);
        pinBox.m_257771_(Component.m_237115_("gui.bsp_core.team.settings.pin.hint").m_130940_(ChatFormatting.DARK_GRAY));
        pinBox.m_94144_(pinText);
        pinBox.m_94151_(t -> pinText = t);
        m_142416_(pinBox);

        // The alliance's two boxes. Their shown/hidden state is driven by
        // layout() the same way the team boxes' is.
        allyNameBox = new EditBox(f_96547_, mx + 6, my + 30, 160, 14,
                Component.m_237115_("gui.bsp_core.alliance.create.name"));
        allyNameBox.m_94199_(32);
        allyNameBox.m_257771_(Component.m_237115_("gui.bsp_core.alliance.create.name").m_130940_(ChatFormatting.DARK_GRAY));
        allyNameBox.m_94144_(allyNameText);
        allyNameBox.m_94151_(t -> allyNameText = t);
        m_142416_(allyNameBox);

        allyLineBox = new EditBox(f_96547_, mx + 6, my + mh - 18, mw - 12 - 44, 14,
                Component.m_237115_("gui.bsp_core.alliance.board.type"));
        allyLineBox.m_94199_(256);
        allyLineBox.m_257771_(Component.m_237115_("gui.bsp_core.alliance.board.type").m_130940_(ChatFormatting.DARK_GRAY));
        allyLineBox.m_94144_(allyLineText);
        allyLineBox.m_94151_(t -> allyLineText = t);
        m_142416_(allyLineBox);

        // This decides which of the boxes just added are visible.
        layout();
    }

    /**
     * Show only the boxes the current panel uses. Widgets never leave the
     * list, so their text survives a mode flip.
     */
    private void layout() {
        // take() can arrive before the first init has built the boxes.
        if (nameBox == null) return; // not laid out yet
        // The name is filled from the view once and then left alone until take() clears the flag
        // on losing the team. take() calls layout() on every refresh, so without the flag each
        // refresh would overwrite what the leader is typing.
        if (mode == Mode.SETTINGS && !nameLoaded) {
            nameBox.m_94144_(view.name());
            nameLoaded = true;
        }
        if (mode == Mode.SETTINGS && !pinLoaded) {
            pinBox.m_94144_(view.pinText());
            pinLoaded = true;
        }
        int mx = x + 8;
        int my = y + 20;
        int mw = W - 16;
        // The name box doubles for renames; while creating it sits clear of the
        // hint text above it.
        nameBox.m_253211_(mode == Mode.CREATE ? my + 24 : my + 16);
        nameBox.m_93674_(mode == Mode.CREATE ? mw - 12 : 140);
        show(nameBox, mode == Mode.CREATE || mode == Mode.SETTINGS);
        show(lineBox, mode == Mode.MESSAGES);
        show(pinBox, mode == Mode.SETTINGS);
        // The ally name box shows only to a leader with no invite waiting.
        show(allyNameBox, mode == Mode.ALLY_CREATE && view.alliance().leader()
                && view.alliance().invite().isEmpty());
        show(allyLineBox, mode == Mode.ALLY_BOARD);
    }

    private static void show(EditBox box, boolean on) {
        box.m_94194_(on);
        box.f_93623_ = on;
        // A hidden box also gives up focus, so keystrokes cannot go into a box the player cannot
        // see.
        if (!on) box.m_93692_(false);
    }

    private void setMode(Mode m) {
        // Read marks go out on leaving a board, not on opening it, so the fresh dots stay visible
        // while the board is open.
        if (mode == Mode.MESSAGES && m != Mode.MESSAGES && readPending) {
            send(TeamActionPacket.of(TeamActionPacket.Action.MARK_READ));
            readPending = false;
        }
        if (mode == Mode.ALLY_BOARD && m != Mode.ALLY_BOARD && allyReadPending) {
            send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_READ));
            allyReadPending = false;
        }
        mode = m;
        // A new panel starts at the top (or at the newest line), and an armed confirm button
        // cannot carry over to another panel.
        scroll = 0;
        confirm = null;
        if (m == Mode.MESSAGES && view.unread() > 0) readPending = true;
        if (m == Mode.ALLY_BOARD && view.alliance().unread() > 0) allyReadPending = true;
        layout();
    }

    /** @return the accent for whatever the screen is currently about. */
    private int accent() {
        return mode.ally() ? TEAL : VIO;
    }

    // -- network --------------------------------------------------------

    private static void send(TeamActionPacket p) {
        BSPNetwork.CHANNEL.sendToServer(p);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Ask for a fresh view every 40 ticks while the screen is open.
        if (++ticks % 40 == 0) {
            send(TeamActionPacket.of(TeamActionPacket.Action.REFRESH));
        }
    }

    @Override
    public void m_7379_() {
        // Pending read marks are also sent on close, so unread counts do not stay up after a board
        // has been seen.
        if (readPending) send(TeamActionPacket.of(TeamActionPacket.Action.MARK_READ));
        if (allyReadPending) send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_READ));
        super.m_7379_();
    }

    // -- rendering ------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Hits are rebuilt from scratch every frame by the draw calls. A click only reaches what
        // the last frame drew, so buttons of a panel not showing cannot fire.
        hits.clear();
        // An armed confirm button lapses here, on the first frame after its deadline.
        if (confirm != null && System.currentTimeMillis() > confirmUntil) confirm = null;

        // This draws a one-pixel frame in the scope's accent colour, then the background over it.
        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, accent());
        g.m_280509_(x, y, x + W, y + H, BG);

        drawTabs(g, mouseX, mouseY);

        // The viewer's role, said small at the top right.
        String who = Component.m_237115_(!view.hasTeam()
                ? "gui.bsp_core.team.who.none"
                : view.leader() ? "gui.bsp_core.team.who.lead" : "gui.bsp_core.team.who.member").getString();
        CashMachine.fitRight(g, f_96547_, who, x + W - 10, y + 6, 150, MUTED);

        // -- the panel ---------------------------------------------------
        int mx = x + 8;
        int my = y + 20;
        int mw = W - 16;
        int mh = H - 26 - (KEY_H + 8);
        g.m_280509_(mx - 1, my - 1, mx + mw + 1, my + mh + 1, DIM);
        g.m_280509_(mx, my, mx + mw, my + mh, SLOT);

        switch (mode) {
            case CREATE -> drawCreate(g, mx, my, mw, mh, mouseX, mouseY);
            case TEAM -> drawTeam(g, mx, my, mw, mh, mouseX, mouseY);
            case INVITE -> drawInvite(g, mx, my, mw, mh, mouseX, mouseY);
            case MESSAGES -> drawMessages(g, mx, my, mw, mh, mouseX, mouseY);
            case SETTINGS -> drawSettings(g, mx, my, mw, mh, mouseX, mouseY);
            case ALLIES -> drawAllies(g, mx, my, mw, mh, mouseX, mouseY);
            case ALLY_BOARD -> drawAllyBoard(g, mx, my, mw, mh, mouseX, mouseY);
            case ALLY_PERKS -> drawPerks(g, mx, my, mw, mh, mouseX, mouseY);
            case ALLY_INVITE -> drawAllyInvite(g, mx, my, mw, mh, mouseX, mouseY);
            case ALLY_CREATE -> drawAllyCreate(g, mx, my, mw, mh, mouseX, mouseY);
        }

        if (mode.ally()) drawAllyKeys(g, mouseX, mouseY);
        else drawKeys(g, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private Component teamName() {
        ChatFormatting c = ChatFormatting.m_126647_(view.colour());
        return Component.m_237113_(view.name()).m_130940_(c == null ? ChatFormatting.AQUA : c);
    }

    private void drawCreate(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        if (!view.enabled()) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.team.disabled"),
                    mx + 6, my + 8, mw - 12, 0xff6b5c);
            return;
        }
        // yy is overwritten straight away; only the drawing of the hint matters here.
        int yy = my + 6 + CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.team.create.hint"),
                mx + 6, my + 6, mw - 12, MUTED);

        // The name box sits at my+24; below it, a colour picker.
        yy = my + 44;
        swatches(g, mx + 6, yy, colour, mouseX, mouseY, id -> colour = id);

        // Placing this 34 px below the swatches leaves room for two rows at a 15 px pitch (12 px
        // swatch plus 3 px gap).
        small(g, Component.m_237110_("gui.bsp_core.team.create.rule", 3, 16),
                mx + 6, yy + 34, MUTED);

        key(g, mx + mw - 6 - 70, my + mh - 26, 70, 20, Component.m_237115_("gui.bsp_core.team.k.create").getString(),
                Look.ON, mouseX, mouseY, () -> send(TeamActionPacket.text(
                        TeamActionPacket.Action.CREATE, nameText, colour)));
    }

    private void drawTeam(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        // Header: the name in its colour and the headcount against the cap.
        g.m_280614_(f_96547_, teamName(), mx + 6, my + 5, TEXT, false);
        CashMachine.fitRight(g, f_96547_,
                Component.m_237110_("gui.bsp_core.team.members", view.members().size(), view.maxMembers()).getString(),
                mx + mw - 6, my + 5, 120, MUTED);

        int yy = my + 18;
        UUID me = f_96541_.f_91074_ == null ? null : f_96541_.f_91074_.m_20148_();
        for (TeamViewPacket.Member m : view.members()) {
            // No teleport to offline members or to yourself.
            boolean online = m.state() != 2;
            boolean tp = view.canTeleport() && online && !m.id().equals(me);
            // The row is narrowed by 50 px for the 46 px teleport key whenever teleport is allowed
            // at all, so names line up whether or not this row has the key.
            memberRow(g, mx, yy, mw - (view.canTeleport() ? 50 : 0), m);
            if (tp) {
                UUID id = m.id();
                key(g, mx + mw - 6 - 46, yy, 46, 12,
                        Component.m_237115_("gui.bsp_core.team.k.teleport").getString(), Look.ON, mouseX, mouseY,
                        () -> send(TeamActionPacket.target(TeamActionPacket.Action.TELEPORT, id)));
            }
            yy += ROW;
        }

        CashMachine.wrapUp(g, f_96547_, Component.m_237115_("gui.bsp_core.team.access_hint"), mx + 6, my + mh - 4, mw - 12, MUTED);
    }

    // The state shows as a coloured dot and a short word at the right.
    private void memberRow(GuiGraphics g, int mx, int yy, int mw, TeamViewPacket.Member m) {
        // The separator spans the full panel width, whatever the narrowed mw is.
        g.m_280509_(mx + 4, yy + ROW - 1, mx + (W - 16) - 4, yy + ROW, LINE);

        int dot = m.state() == 0 ? GREEN : m.state() == 1 ? AMBER : GREY;
        g.m_280509_(mx + 7, yy + 3, mx + 12, yy + 8, dot);

        // Leaders carry a small LEAD tag after the name. The tag is measured
        // before the name is clipped to make room, or it would be drawn on top
        // of it.
        Component lead = Component.m_237115_("gui.bsp_core.team.lead");
        // small() draws at 0.75 scale, so the tag takes three quarters of its full width, plus a 4
        // px gap.
        int leadW = m.leader() ? Math.round(f_96547_.m_92852_(lead) * 0.75f) + 4 : 0;
        // Example: with teleport on (mw 274) and a 20 px tag, the name gets 274 - 12 - 10 - 160 -
        // 20 = 72 px. The 160 is kept for the totem count and the state text on the right.
        int nameW = mw - 12 - 10 - 160 - leadW;
        CashMachine.fit(g, f_96547_, m.name(), mx + 17, yy + 2, nameW, TEXT);
        if (m.leader()) {
            // The tag goes after the name as drawn: its real width, or the clip width when the
            // name was cut.
            small(g, lead, mx + 17 + Math.min(nameW, f_96547_.m_92895_(m.name())) + 4, yy + 3, 0xffd23a);
        }

        // Their totem count, small.
        String totems = (m.totems() == 0 ? Component.m_237115_("gui.bsp_core.team.totems.none")
                : m.totems() == 1 ? Component.m_237115_("gui.bsp_core.team.totems.one")
                : Component.m_237110_("gui.bsp_core.team.totems.n", m.totems())).getString();
        small(g, Component.m_237113_(totems), mx + mw - 6 - 150, yy + 3, MUTED);

        String state = (m.state() == 0 ? Component.m_237115_("gui.bsp_core.team.here")
                : m.state() == 1 ? Component.m_237110_("gui.bsp_core.team.elsewhere", m.where())
                : ago(m.seenMs())).getString();
        CashMachine.fitRight(g, f_96547_, state, mx + mw - 6, yy + 2, 80, m.state() == 0 ? 0x58f29a : MUTED);
    }

    private Component ago(long ms) {
        // d is clamped at 0, so a last-seen time ahead of this clock reads "now" rather than a
        // negative count. A zero or negative timestamp also reads "now".
        long d = Math.max(0, System.currentTimeMillis() - ms);
        if (ms <= 0 || d < 60_000) return Component.m_237115_("gui.bsp_core.team.ago.now");
        // These are whole units by integer division: 90 minutes shows as 1 hour, 47 hours as 1
        // day.
        if (d < 3_600_000) return Component.m_237110_("gui.bsp_core.team.ago.m", d / 60_000);
        if (d < 86_400_000) return Component.m_237110_("gui.bsp_core.team.ago.h", d / 3_600_000);
        return Component.m_237110_("gui.bsp_core.team.ago.d", d / 86_400_000);
    }

    private void drawInvite(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        small(g, Component.m_237115_("gui.bsp_core.team.invite.hint"), mx + 6, my + 6, MUTED);

        // Members may invite when the team allows it; otherwise only the leader can.
        boolean may = view.leader() || view.membersInvite();
        if (!may) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.team.invite.leader_only"),
                    mx + 6, my + 18, mw - 12, MUTED);
            return;
        }

        int yy = my + 16;
        if (view.candidates().isEmpty()) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.team.invite.nobody"), mx + 6, yy + 2, mw - 12, MUTED);
        }
        int shown = 0;
        for (TeamViewPacket.Candidate c : view.candidates()) {
            // shown counts every candidate, skipped or not; scroll is how many are skipped.
            if (shown++ < scroll) continue;
            // Rows stop 30 px above the panel bottom, clear of the note drawn upward by wrapUp.
            if (yy + ROW > my + mh - 30) break;
            g.m_280509_(mx + 4, yy + ROW - 1, mx + mw - 4, yy + ROW, LINE);
            g.m_280509_(mx + 7, yy + 3, mx + 12, yy + 8, GREEN);
            // 324 - 12 - 10 - 90 = 212 px for the name and server; the 90 is kept for the key or
            // the wait text.
            int nameMax = mw - 12 - 10 - 90;
            CashMachine.fit(g, f_96547_, c.name(), mx + 17, yy + 2, nameMax, TEXT);
            if (!c.server().isEmpty()) {
                // Part of the name, so it shares its space: leaving the name
                // free to draw past the button would put the two on top of each
                // other.
                int nw = Math.min(f_96547_.m_92895_(c.name()), nameMax) + 4;
                // The server label is drawn only when more than 16 px remain after the name.
                if (nameMax - nw > 16) {
                    CashMachine.fit(g, f_96547_,
                            Component.m_237110_("gui.bsp_core.team.elsewhere", c.server()).getString(),
                            mx + 17 + nw, yy + 2, nameMax - nw, MUTED);
                }
            }
            // A candidate whose wait is still running gets the countdown in place of the key, so
            // no second invite goes out from here.
            if (c.waitSeconds() > 0) {
                CashMachine.fitRight(g, f_96547_,
                        Component.m_237110_("gui.bsp_core.team.invite.waiting", c.waitSeconds()).getString(),
                        mx + mw - 6, yy + 2, 80, 0xf2b544);
            } else {
                UUID id = c.id();
                key(g, mx + mw - 6 - 44, yy, 44, 12, Component.m_237115_("gui.bsp_core.team.k.inv").getString(),
                        Look.ON, mouseX, mouseY, () -> send(TeamActionPacket.target(TeamActionPacket.Action.INVITE, id)));
            }
            yy += ROW;
        }

        CashMachine.wrapUp(g, f_96547_,
                Component.m_237110_("gui.bsp_core.team.invite.note", 60),
                mx + 6, my + mh - 4, mw - 12, MUTED);
    }

    // ---- messages -------------------------------------------------------

    private void drawMessages(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        int top = my + 4;

        // Pinned when there is one, above the stream it interrupts.
        if (!view.pinText().isEmpty()) {
            // The pin's height is the wrapped text plus 11 px: the small header sits at +2 and the
            // text starts at +10.
            int h = CashMachine.height(f_96547_, Component.m_237113_(view.pinText()), mw - 20) + 11;
            g.m_280509_(mx + 4, top, mx + mw - 4, top + h, 0xff141a22);
            g.m_280509_(mx + 4, top, mx + 7, top + h, GOLD);
            small(g, Component.m_237110_("gui.bsp_core.team.board.pinned",
                    view.pinBy().toUpperCase(Locale.ROOT)), mx + 11, top + 2, MUTED);
            CashMachine.wrap(g, f_96547_, Component.m_237113_(view.pinText()), mx + 11, top + 10, mw - 20, TEXT);
            top += h + 3;
        }

        // The compose row along the bottom.
        int bottom = my + mh - 22;
        key(g, mx + mw - 6 - 40, my + mh - 19, 40, 16, Component.m_237115_("gui.bsp_core.team.k.send").getString(),
                Look.ON, mouseX, mouseY, this::post);

        if (view.lines().isEmpty()) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.team.board.empty"), mx + 6, top + 4, mw - 12, MUTED);
            return;
        }

        // Newest at the bottom, because that is where you have just looked and
        // where the next one will arrive.
        CashMachine.clip(g, 0, 0, mx + 2, top, mw - 4, bottom - top);
        int yy = bottom;
        int skipped = 0;
        // This walks from newest to oldest, stacking upward, and stops once the stack passes top.
        for (int i = view.lines().size() - 1; i >= 0 && yy > top; i--) {
            // Scroll skips that many of the newest lines.
            if (skipped++ < scroll) continue;
            TeamViewPacket.Line l = view.lines().get(i);
            String when = WHEN.format(Instant.ofEpochMilli(l.ms()).atZone(ZoneId.systemDefault()));
            Component body = Component.m_237113_(l.name()).m_130938_(s -> s.m_178520_(0xb58cff))
                    .m_7220_(Component.m_237113_(" " + l.text()).m_130938_(s -> s.m_178520_(TEXT)));
            // Height is measured at the same width the line is wrapped to, so the stack moves up
            // by exactly what was drawn.
            int h = CashMachine.height(f_96547_, body, mw - 12 - 48);
            yy -= h + 2;
            small(g, Component.m_237113_(when), mx + 6, yy + 1, MUTED);
            CashMachine.wrap(g, f_96547_, body, mx + 48, yy, mw - 12 - 48, TEXT);
            if (l.fresh()) {
                // Written while we were away. A dot, not a banner.
                g.m_280509_(mx + mw - 9, yy + 2, mx + mw - 6, yy + 5, GREEN);
            }
        }
        // This closes the clip opened above. The empty-board return comes before the clip, so
        // every path that opens the clip reaches here.
        g.m_280618_();
    }

    /** Send whatever is in the box, one line, and have it leave the box. */
    private void post() {
        if (!lineText.isBlank()) {
            send(TeamActionPacket.text(TeamActionPacket.Action.POST, lineText, 0));
            lineBox.m_94144_("");
            lineText = "";
            // Scroll returns to the newest line, where the posted one will appear.
            scroll = 0;
        }
    }

    // ---- settings -------------------------------------------------------

    private void drawSettings(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        if (!view.leader()) {
            String leader = view.members().stream().filter(TeamViewPacket.Member::leader)
                    .map(TeamViewPacket.Member::name).findFirst().orElse("?");
            CashMachine.wrap(g, f_96547_, Component.m_237110_("gui.bsp_core.team.settings.only_leader", leader),
                    mx + 6, my + 8, mw - 12, MUTED);
            return;
        }

        // Name and colour on one row: the name box is fixed by layout() to
        // (mx+6, my+16)..(mx+146), so the swatches and the rename button go
        // in the free strip to its right.
        small(g, Component.m_237115_("gui.bsp_core.team.settings.name"), mx + 6, my + 6, MUTED);
        // The rename key sits at mx+150, 4 px right of the 140 px name box that starts at mx+6.
        key(g, mx + 6 + 144, my + 15, 48, 16, Component.m_237115_("gui.bsp_core.team.k.rename").getString(),
                Look.NORMAL, mouseX, mouseY, () -> send(TeamActionPacket.text(TeamActionPacket.Action.RENAME, nameText, 0)));
        // These are 10 px swatches with 2 px gaps, 8 to a row: 8 × 12 = 96 px, from mx+206 to
        // mx+302, inside the 324 px panel.
        swatchGrid(g, mx + 6 + 200, my + 13, 10, 2, view.colour(),
                id -> send(TeamActionPacket.text(TeamActionPacket.Action.RECOLOUR, "", id)));

        // Removing and handing over take a second click.
        int yy = my + 44;
        small(g, Component.m_237115_("gui.bsp_core.team.settings.members"), mx + 6, yy, MUTED);
        yy += 10;
        for (TeamViewPacket.Member m : view.members()) {
            if (m.leader()) continue;
            // The list stops 40 px above the bottom to keep the pin label and row clear.
            if (yy + ROW > my + mh - 40) break;
            g.m_280509_(mx + 4, yy + ROW - 1, mx + mw - 4, yy + ROW, LINE);
            CashMachine.fit(g, f_96547_, m.name(), mx + 7, yy + 2, mw - 12 - 130, TEXT);
            UUID id = m.id();
            // Confirm ids carry the member's id, so each member's buttons arm on their own, and
            // arming one disarms any other.
            confirmKey(g, "hand:" + id, mx + mw - 6 - 122, yy, 66, 12,
                    Component.m_237115_("gui.bsp_core.team.k.handover").getString(), Look.NORMAL, mouseX, mouseY,
                    () -> send(TeamActionPacket.target(TeamActionPacket.Action.TRANSFER, id)));
            confirmKey(g, "kick:" + id, mx + mw - 6 - 52, yy, 52, 12,
                    Component.m_237115_("gui.bsp_core.team.k.remove").getString(), Look.WARN, mouseX, mouseY,
                    () -> send(TeamActionPacket.target(TeamActionPacket.Action.KICK, id)));
            yy += ROW;
        }

        // The pin button reads the box: type to set, leave blank to take down
        // what is pinned. The button says which you are about to do.
        small(g, Component.m_237115_("gui.bsp_core.team.settings.pin"), mx + 6, my + mh - 29, MUTED);
        boolean hasPin = !view.pinText().isEmpty();
        // The box text is sent either way. A blank box while a pin stands is labelled unpin.
        key(g, mx + mw - 6 - 54, my + mh - 19, 54, 16,
                Component.m_237115_(hasPin && pinText.isBlank() ? "gui.bsp_core.team.k.unpin" : "gui.bsp_core.team.k.pin").getString(),
                Look.ON, mouseX, mouseY, () -> send(TeamActionPacket.text(TeamActionPacket.Action.PIN, pinText, 0)));
    }

    // ---- keys -----------------------------------------------------------

    private enum Look { NORMAL, ON, WARN, LOCKED }

    private void drawKeys(GuiGraphics g, int mouseX, int mouseY) {
        // The key row sits 8 px above the panel's bottom edge: y + 236 - 28.
        int ky = y + H - (KEY_H + 8);
        int kx = x + 8;

        if (mode == Mode.CREATE) {
            // No key row while creating; the panel has its own button.
            return;
        }

        kx = bar(g, kx, ky, 46, "gui.bsp_core.team.k.members", mode == Mode.TEAM ? Look.ON : Look.NORMAL,
                mouseX, mouseY, () -> setMode(Mode.TEAM));
        kx = bar(g, kx, ky, 40, "gui.bsp_core.team.k.invite", mode == Mode.INVITE ? Look.ON : Look.NORMAL,
                mouseX, mouseY, () -> setMode(Mode.INVITE));

        // The unread count sits as a badge on the Messages key.
        int mkx = kx;
        kx = bar(g, kx, ky, 54, "gui.bsp_core.team.k.messages", mode == Mode.MESSAGES ? Look.ON : Look.NORMAL,
                mouseX, mouseY, () -> setMode(Mode.MESSAGES));
        // The badge is centred on the key's right edge and straddles its top edge by 4 px.
        // Example: text 12 px wide gives bw = 6 + 9 = 15.
        if (view.unread() > 0 && mode != Mode.MESSAGES) {
            String n = String.valueOf(view.unread());
            int bw = 6 + f_96547_.m_92895_(n) * 3 / 4;
            g.m_280509_(mkx + 54 - bw / 2 - 2, ky - 4, mkx + 54 - bw / 2 - 2 + bw, ky + 4, VIO);
            small(g, Component.m_237113_(n), mkx + 54 - bw / 2 + 1, ky - 3, 0x10151c);
        }

        // Chat shows its state in a small line under the label.
        kx += 6; // gap before the chat toggle
        boolean on = view.chatOn();
        // Both branches name the same key; the state shows in the key's look and in the line
        // beneath it.
        kx = bar(g, kx, ky, 54, on ? "gui.bsp_core.team.k.chat" : "gui.bsp_core.team.k.chat",
                on ? Look.ON : Look.NORMAL, mouseX, mouseY,
                () -> send(TeamActionPacket.of(TeamActionPacket.Action.CHAT_TOGGLE)));
        // bar() has moved kx to the key's left + 57, so kx - 54 + 20 places the line 23 px into
        // the key.
        small(g, Component.m_237115_(on ? "gui.bsp_core.team.k.chat.on" : "gui.bsp_core.team.k.chat.off"),
                (kx - 54) + 20, ky + KEY_H - 7, on ? 0xb58cff : MUTED);

        kx += 6; // same gap after it
        if (view.leader()) {
            kx = bar(g, kx, ky, 50, "gui.bsp_core.team.k.settings", mode == Mode.SETTINGS ? Look.ON : Look.NORMAL,
                    mouseX, mouseY, () -> setMode(Mode.SETTINGS));
            kx += 6; // leaving is not one button among peers

            if (view.members().size() > 1) {
                // A leader with members disbands; a leader alone leaves.
                confirmKey(g, "disband", kx, ky, 48, KEY_H,
                        Component.m_237115_("gui.bsp_core.team.k.disband").getString(), Look.WARN, mouseX, mouseY,
                        () -> send(TeamActionPacket.of(TeamActionPacket.Action.DISBAND)));
            } else {
                confirmKey(g, "leave", kx, ky, 56, KEY_H,
                        Component.m_237115_("gui.bsp_core.team.k.leave").getString(), Look.WARN, mouseX, mouseY,
                        () -> send(TeamActionPacket.of(TeamActionPacket.Action.LEAVE)));
            }
        } else {
            confirmKey(g, "leave", kx, ky, 56, KEY_H, Component.m_237115_("gui.bsp_core.team.k.leave").getString(),
                    Look.WARN, mouseX, mouseY, () -> send(TeamActionPacket.of(TeamActionPacket.Action.LEAVE)));
        }
    }

    /**
     * The two tabs at the top-left, drawn only when a team has alliances
     * enabled — without that there is one place to go and nothing to switch
     * to. The selected tab is lit with its scope's own hue and underlined.
     */
    private void drawTabs(GuiGraphics g, int mouseX, int mouseY) {
        Component team = Component.m_237115_("gui.bsp_core.team.title");
        // Without a team or alliances, only the title is drawn: no tabs and no tab hits.
        if (!view.hasTeam() || !view.alliance().enabled()) {
            g.m_280614_(f_96547_, team, x + 10, y + 6, 0xb58cff, false);
            return;
        }
        Component ally = Component.m_237115_("gui.bsp_core.alliance.title");
        int tw = f_96547_.m_92852_(team);
        int aw = f_96547_.m_92852_(ally);
        int ax = x + 10 + tw + 12;
        boolean onAlly = mode.ally();
        g.m_280614_(f_96547_, team, x + 10, y + 6, onAlly ? 0x555c6a : 0xb58cff, false);
        g.m_280614_(f_96547_, ally, ax, y + 6, onAlly ? 0x4fd8c8 : 0x555c6a, false);
        g.m_280509_(onAlly ? ax : x + 10, y + 15, onAlly ? ax + aw : x + 10 + tw, y + 16,
                onAlly ? TEAL : VIO);
        // Each tab acts only when clicked from the other scope, so clicking the current tab keeps
        // the panel and its scroll.
        hits.add(new Hit(x + 8, y + 3, tw + 4, 13, () -> { if (mode.ally()) setMode(Mode.TEAM); }));
        hits.add(new Hit(ax - 2, y + 3, aw + 4, 13,
                () -> { if (!mode.ally()) setMode(view.alliance().has() ? Mode.ALLIES : Mode.ALLY_CREATE); }));
        int unread = view.alliance().unread();
        // The badge shows the unread count, or "!" for a pending invite when nothing is unread. It
        // appears only while on the team panels.
        if (!onAlly && (unread > 0 || !view.alliance().invite().isEmpty())) {
            String n = unread > 0 ? String.valueOf(unread) : "!";
            int bw = 6 + f_96547_.m_92895_(n) * 3 / 4;
            g.m_280509_(ax + aw + 3, y + 5, ax + aw + 3 + bw, y + 13, TEAL);
            small(g, Component.m_237113_(n), ax + aw + 6, y + 6, 0x10151c);
        }
    }

    /** Ally-scope keys; leaving the alliance takes a second click. */
    private void drawAllyKeys(GuiGraphics g, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        // There are no keys without an alliance; ALLY_CREATE draws its own buttons.
        if (!a.has()) return;
        int ky = y + H - (KEY_H + 8);
        int kx = x + 8;
        kx = bar(g, kx, ky, 42, "gui.bsp_core.alliance.k.allies",
                mode == Mode.ALLIES ? Look.ON : Look.NORMAL, mouseX, mouseY, () -> setMode(Mode.ALLIES));
        kx = bar(g, kx, ky, 56, "gui.bsp_core.alliance.k.invite",
                mode == Mode.ALLY_INVITE ? Look.ON : Look.NORMAL, mouseX, mouseY, () -> setMode(Mode.ALLY_INVITE));
        int bkx = kx;
        int bw0 = 54;
        kx = bar(g, kx, ky, bw0, "gui.bsp_core.alliance.k.board",
                mode == Mode.ALLY_BOARD ? Look.ON : Look.NORMAL, mouseX, mouseY, () -> setMode(Mode.ALLY_BOARD));
        if (a.unread() > 0 && mode != Mode.ALLY_BOARD) {
            String n = String.valueOf(a.unread());
            int bw = 6 + f_96547_.m_92895_(n) * 3 / 4;
            g.m_280509_(bkx + bw0 - bw / 2 - 2, ky - 4, bkx + bw0 - bw / 2 - 2 + bw, ky + 4, TEAL);
            small(g, Component.m_237113_(n), bkx + bw0 - bw / 2 + 1, ky - 3, 0x10151c);
        }
        kx += 4;
        boolean on = a.chatOn();
        int ckx = kx;
        kx = bar(g, kx, ky, 52, "gui.bsp_core.alliance.k.chat",
                on ? Look.ON : Look.NORMAL, mouseX, mouseY,
                () -> send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_CHAT)));
        small(g, Component.m_237115_(on ? "gui.bsp_core.team.k.chat.on" : "gui.bsp_core.team.k.chat.off"),
                ckx + 20, ky + KEY_H - 7, on ? 0x4fd8c8 : MUTED);
        kx += 4;
        kx = bar(g, kx, ky, 38, "gui.bsp_core.alliance.k.perks",
                mode == Mode.ALLY_PERKS ? Look.ON : Look.NORMAL, mouseX, mouseY, () -> setMode(Mode.ALLY_PERKS));
        if (a.leader()) {
            kx += 4;
            confirmKey(g, "ally_leave", kx, ky, 40, KEY_H,
                    Component.m_237115_("gui.bsp_core.alliance.k.leave").getString(), Look.WARN, mouseX, mouseY,
                    () -> send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_LEAVE)));
        }
    }

    /** A team name in its own colour, aqua when the colour is not a chat colour. */
    private static Component teamLabel(String name, int colour) {
        ChatFormatting c = ChatFormatting.m_126647_(colour);
        return Component.m_237113_(name)
                .m_130940_(c != null && c.m_126664_() ? c : ChatFormatting.AQUA);
    }

    /**
     * A dimension id as a player says it. Overworld, Nether and The End use
     * their lang keys; any other id shows its path with spaces for
     * underscores and a capital first letter, or the raw id if the path is
     * empty.
     */
    private static String dimName(String dim) {
        if (dim.isEmpty()) return "";
        switch (dim) {
            case "minecraft:overworld":
                return Component.m_237115_("gui.bsp_core.alliance.dim.overworld").getString();
            case "minecraft:the_nether":
                return Component.m_237115_("gui.bsp_core.alliance.dim.nether").getString();
            case "minecraft:the_end":
                return Component.m_237115_("gui.bsp_core.alliance.dim.end").getString();
        }
        // Example: "mymod:crystal_caves" gives "Crystal caves". With no colon, indexOf is -1 and
        // the whole id is used.
        String path = dim.substring(dim.indexOf(':') + 1).replace('_', ' ');
        if (path.isEmpty()) return dim;
        return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /** Small text at three quarters scale, shrunk further when it would overrun maxW. */
    private void smallFit(GuiGraphics g, String text, int sx, int sy, int maxW, int colour) {
        // The scale never goes above small()'s 0.75, and max(1, …) keeps empty text from dividing
        // by zero. Example: 200 px of text in 120 px gives 0.6.
        float scale = Math.min(0.75f, (float) maxW / Math.max(1, f_96547_.m_92895_(text)));
        g.m_280168_().m_85836_();
        // This shifts shrunk text down so it keeps the same centre line: 0.75 gives +1, 0.6 gives
        // +1.6.
        g.m_280168_().m_252880_(sx, sy + (6 - 8 * scale) / 2f + 1, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Rows in the allies list: a header per other team plus one per player. */
    private int allyRowCount() {
        int n = 0;
        for (TeamViewPacket.AllyTeam t : view.alliance().teams()) {
            // The viewer's own team is left out, matching drawAllies, so scrollMax counts the same
            // rows that drawing skips.
            if (!t.mine()) n += 1 + t.players().size();
        }
        return n;
    }

    private void drawAllies(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        g.m_280614_(f_96547_, Component.m_237113_(a.name())
                .m_130938_(s -> s.m_178520_(0x4fd8c8)), mx + 6, my + 5, TEXT, false);
        CashMachine.fitRight(g, f_96547_,
                Component.m_237110_("gui.bsp_core.alliance.teams", a.teams().size(), a.maxTeams()).getString(),
                mx + mw - 6, my + 5, 120, MUTED);

        int top = my + 18;
        int bottom = my + mh - 4;
        // Fewer than two teams means only this team, with no ally to list.
        if (a.teams().size() < 2) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.alliance.allies.none"),
                    mx + 6, top + 2, mw - 12, MUTED);
            return;
        }
        UUID me = f_96541_.f_91074_ == null ? null : f_96541_.f_91074_.m_20148_();
        boolean tp = a.canTeleport();
        int yy = top;
        int skipped = 0;
        for (TeamViewPacket.AllyTeam t : a.teams()) {
            if (t.mine()) continue;
            // A header and each player count as one row for scroll, so a team's header can scroll
            // off while its players still show.
            if (skipped++ >= scroll) {
                // This returns rather than breaks, because once one row does not fit, none after
                // it can.
                if (yy + ROW > bottom) return;
                // Alpha is added for the fill; the text calls take the bare RGB.
                g.m_280509_(mx + 7, yy + 3, mx + 12, yy + 8, 0xff000000 | colourOf(t.colour()));
                CashMachine.fit(g, f_96547_, teamLabel(t.name(), t.colour()).getString(),
                        mx + 17, yy + 2, 120, colourOf(t.colour()));
                // The note counts who is online either way; its wording says
                // whether the team shares positions.
                long online = t.players().stream().filter(p -> p.state() != 2).count();
                String note = Component.m_237110_(t.shares()
                        ? "gui.bsp_core.alliance.team_note.shares" : "gui.bsp_core.alliance.team_note.hidden",
                        online).getString();
                // The note is right-aligned at three-quarter width and capped at 170 px.
                smallFit(g, note, mx + mw - 6 - Math.min(170, f_96547_.m_92895_(note) * 3 / 4), yy + 3, 170, MUTED);
                yy += ROW;
            }
            for (TeamViewPacket.Ally p : t.players()) {
                if (skipped++ < scroll) continue;
                if (yy + PROW > bottom) return;
                // Teleport is offered only when the alliance allows it, the player is online, and
                // the player is not the viewer.
                allyRow(g, mx, yy, mw, p, t.shares(), tp && p.state() != 2
                        && !p.id().equals(me), mouseX, mouseY);
                yy += PROW;
            }
        }
    }

    /** The chat-colour index's RGB, for team-name tints. */
    private static int colourOf(int id) {
        ChatFormatting c = ChatFormatting.m_126647_(id);
        Integer rgb = c == null ? null : c.m_126665_();
        // Falls back to 0x55ffff when the id names no formatting, or names one without a colour.
        return rgb == null ? 0x55ffff : rgb;
    }

    /** One ally's two lines: name and coordinates, then where they are. */
    private void allyRow(GuiGraphics g, int mx, int yy, int mw, TeamViewPacket.Ally p,
            boolean shares, boolean teleport, int mouseX, int mouseY) {
        g.m_280509_(mx + 14, yy + PROW - 1, mx + mw - 4, yy + PROW, LINE);
        int dot = p.state() == 0 ? GREEN : p.state() == 1 ? AMBER : GREY;
        g.m_280509_(mx + 17, yy + 4, mx + 21, yy + 8, dot);
        Component lead = Component.m_237115_("gui.bsp_core.team.lead");
        int nameW = 120;
        int leadW = p.leader() ? Math.round(f_96547_.m_92852_(lead) * 0.75f) + 3 : 0;
        CashMachine.fit(g, f_96547_, p.name(), mx + 25, yy + 2, nameW - leadW, TEXT);
        if (p.leader()) {
            small(g, lead, mx + 25 + Math.min(nameW - leadW, f_96547_.m_92895_(p.name())) + 3, yy + 3, 0xffd23a);
        }
        // 48 px on the right is kept for the 44 px teleport key.
        int right = mx + mw - 6 - (teleport ? 48 : 0);
        // One line says both whether they are online and where; the dimension
        // joins the place with a dot rather than taking a line of its own.
        String where;
        if (p.state() == 2) {
            where = Component.m_237110_("gui.bsp_core.alliance.where.offline", ago(p.seenMs())).getString();
        } else {
            String dim = dimName(p.dim());
            String at = p.state() == 0
                    ? Component.m_237115_("gui.bsp_core.team.here").getString()
                    : Component.m_237110_("gui.bsp_core.team.elsewhere", p.where()).getString();
            where = dim.isEmpty() ? at : at + " \u00b7 " + dim;
        }
        smallFit(g, where, mx + 25, yy + 11, right - (mx + 25), p.state() == 0 ? 0x58f29a : MUTED);
        // Coordinates, for online allies only.
        if (p.state() != 2) {
            String at = p.hasPos() ? p.x() + ", " + p.y() + ", " + p.z()
                    : Component.m_237115_(shares ? "gui.bsp_core.alliance.where.unknown"
                            : "gui.bsp_core.alliance.where.hidden").getString();
            // Coordinates get the space right of the 120 px name column, from mx+149 to right.
            int room = right - (mx + 25 + nameW + 4);
            // Right-aligned: the text starts at right minus its drawn width.
            int w = Math.min(room, Math.round(f_96547_.m_92895_(at) * 0.75f));
            smallFit(g, at, right - w, yy + 3, room, p.hasPos() ? TEXT : 0x555c6a);
        }
        if (teleport) {
            UUID id = p.id();
            key(g, mx + mw - 6 - 44, yy + 2, 44, 14,
                    Component.m_237115_("gui.bsp_core.team.k.teleport").getString(), Look.ON, mouseX, mouseY,
                    () -> send(TeamActionPacket.target(TeamActionPacket.Action.ALLY_TELEPORT, id)));
        }
    }

    private void drawAllyBoard(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        int top = my + 4;
        int bottom = my + mh - 22;
        key(g, mx + mw - 6 - 40, my + mh - 19, 40, 16,
                Component.m_237115_("gui.bsp_core.team.k.send").getString(), Look.ON, mouseX, mouseY, this::postAlly);
        if (a.lines().isEmpty()) {
            CashMachine.wrap(g, f_96547_,
                    Component.m_237115_("gui.bsp_core.alliance.board.empty"), mx + 6, top + 4, mw - 12, MUTED);
            return;
        }
        CashMachine.clip(g, 0, 0, mx + 2, top, mw - 4, bottom - top);
        int yy = bottom;
        int skipped = 0;
        // This uses the same newest-at-the-bottom stacking and scroll as the team board; the
        // [team] tag is tinted in that team's colour.
        for (int i = a.lines().size() - 1; i >= 0 && yy > top; i--) {
            if (skipped++ < scroll) continue;
            TeamViewPacket.AllyLine l = a.lines().get(i);
            String when = WHEN.format(Instant.ofEpochMilli(l.ms()).atZone(ZoneId.systemDefault()));
            int tc = colourOf(l.colour());
            Component body = Component.m_237113_("[" + l.team() + "] ").m_130938_(s -> s.m_178520_(tc))
                    .m_7220_(Component.m_237113_(l.name()).m_130938_(s -> s.m_178520_(0x4fd8c8)))
                    .m_7220_(Component.m_237113_(" " + l.text()).m_130938_(s -> s.m_178520_(TEXT)));
            int h = CashMachine.height(f_96547_, body, mw - 12 - 48);
            yy -= h + 2;
            small(g, Component.m_237113_(when), mx + 6, yy + 1, MUTED);
            CashMachine.wrap(g, f_96547_, body, mx + 48, yy, mw - 12 - 48, TEXT);
            if (l.fresh()) g.m_280509_(mx + mw - 9, yy + 2, mx + mw - 6, yy + 5, GREEN);
        }
        g.m_280618_();
    }

    private void postAlly() {
        if (!allyLineText.isBlank()) {
            send(TeamActionPacket.text(TeamActionPacket.Action.ALLY_POST, allyLineText, 0));
            allyLineBox.m_94144_("");
            allyLineText = "";
            scroll = 0;
        }
    }

    /**
     * This team's perk and sharing toggles, plus what each ally team grants.
     * Only a leader may flip the toggles; everyone else sees their state,
     * greyed where the alliance does not allow the perk.
     */
    private void drawPerks(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        boolean lead = a.leader();
        Component head = Component.m_237110_("gui.bsp_core.alliance.perks.head", teamName());
        // Name and explanation share one line.
        String note = Component.m_237115_("gui.bsp_core.alliance.perks.leader_only").getString();
        // Non-leaders get a right-aligned note of up to 124 px, and the heading gives up that
        // width plus 8 px.
        int noteW = lead ? 0 : Math.min(124, Math.round(f_96547_.m_92895_(note) * 0.75f));
        smallFit(g, head.getString(), mx + 6, my + 5, mw - 12 - (lead ? 0 : noteW + 8), MUTED);
        if (!lead) smallFit(g, note, mx + mw - 6 - noteW, my + 5, 124, 0x555c6a);
        int yy = my + 16;
        for (int i = 0; i < PERKS.length; i++) {
            int flag = PERKS[i];
            // allowed is what the alliance permits; on is what this team has switched on.
            boolean allowed = (a.allowed() & flag) != 0;
            boolean on = (a.myPerks() & flag) != 0;
            g.m_280614_(f_96547_, Component.m_237115_("gui.bsp_core.alliance.perk.long." + PERK_KEYS[i]),
                    mx + 6, yy + 3, allowed ? TEXT : 0x555c6a, false);
            // Only a leader can flip a permitted perk; a perk the alliance forbids shows as locked
            // to everyone.
            toggle(g, mx + mw - 6 - 36, yy, on, allowed && lead, !allowed, mouseX, mouseY,
                    () -> send(TeamActionPacket.text(TeamActionPacket.Action.ALLY_PERK, "",
                            flag | (on ? 0 : 256))));
            yy += ROW + 2;
        }
        g.m_280509_(mx + 6, yy + 1, mx + mw - 6, yy + 2, LINE);
        yy += 5;
        g.m_280614_(f_96547_, Component.m_237115_("gui.bsp_core.alliance.share"), mx + 6, yy + 3, TEXT, false);
        boolean share = a.myShare();
        toggle(g, mx + mw - 6 - 36, yy, share, lead, false, mouseX, mouseY,
                () -> send(TeamActionPacket.text(TeamActionPacket.Action.ALLY_SHARE, "", share ? 0 : 1)));
        yy += ROW + 2;
        smallFit(g, Component.m_237115_(share ? "gui.bsp_core.alliance.share.on"
                : "gui.bsp_core.alliance.share.off").getString(), mx + 6, yy, mw - 12, MUTED);
        yy += 11;

        small(g, Component.m_237115_("gui.bsp_core.alliance.perks.get"), mx + 6, yy, MUTED);
        // The ally teams' perks, one line each; when they don't fit above the
        // footnote, "+ N more" says how many were left out.
        yy += 9;
        // footTop is where the footnote starts, measured the same way wrapUp draws it upward from
        // my+mh-4.
        int footTop = my + mh - 4 - CashMachine.height(f_96547_,
                Component.m_237115_("gui.bsp_core.alliance.perks.foot"), mw - 12);
        // This counts the ally teams, taking this team as one of teams().
        int others = a.teams().size() - 1;
        int listed = 0;
        for (TeamViewPacket.AllyTeam t : a.teams()) {
            if (t.mine()) continue;
            // "+ N more" never stands for a single team: the last one is drawn even if it runs
            // into the footnote.
            if (yy + PROW > footTop && listed < others - 1) {
                smallFit(g, Component.m_237110_("gui.bsp_core.alliance.perks.more", others - listed).getString(),
                        mx + 6, yy + 1, mw - 12, MUTED);
                break;
            }
            listed++;
            StringBuilder got = new StringBuilder();
            for (int i = 0; i < PERKS.length; i++) {
                // Perks are joined with " · " in PERKS order, with coordinates last when the team
                // shares positions.
                if ((t.perks() & PERKS[i]) != 0) got.append(got.length() == 0 ? "" : " · ")
                        .append(Component.m_237115_("gui.bsp_core.alliance.perk." + PERK_KEYS[i]).getString());
            }
            if (t.shares()) got.append(got.length() == 0 ? "" : " · ")
                    .append(Component.m_237115_("gui.bsp_core.alliance.perk.coords").getString());
            String gets = got.length() == 0
                    ? Component.m_237115_("gui.bsp_core.alliance.perk.nothing").getString()
                    : got.toString();
            int nw = Math.min(90, f_96547_.m_92895_(t.name()));
            CashMachine.fit(g, f_96547_, t.name(), mx + 6, yy, 90, colourOf(t.colour()));
            smallFit(g, gets, mx + 6 + nw + 6, yy + 1, mw - 12 - nw - 6, TEXT);
            yy += ROW - 3;
        }
        CashMachine.wrapUp(g, f_96547_, Component.m_237115_("gui.bsp_core.alliance.perks.foot"), mx + 6,
                my + mh - 4, mw - 12, 0x555c6a);
    }

    /**
     * A switch beside its label. A perk the alliance does not allow shows a
     * locked tag instead of a button.
     */
    private void toggle(GuiGraphics g, int tx, int ty, boolean on, boolean may, boolean locked,
            int mouseX, int mouseY, Runnable flip) {
        String label = Component.m_237115_(locked ? "gui.bsp_core.alliance.toggle.locked"
                : on ? "gui.bsp_core.alliance.toggle.on" : "gui.bsp_core.alliance.toggle.off").getString();
        // The ternaries nest to the right: locked, or not allowed to flip, gives LOCKED; otherwise
        // the look is ON or NORMAL by state.
        Look look = !locked && may ? on ? Look.ON : Look.NORMAL : Look.LOCKED;
        // Only an on switch the viewer may not flip takes this path; an off one stays a LOCKED
        // key, which adds no hit.
        if (!locked && !may && on) {
            look = Look.NORMAL;
            // Someone who may not flip it still sees it on: a teal frame drawn
            // as a tag instead of a button.
            g.m_280509_(tx, ty, tx + 36, ty + 13, TEAL);
            g.m_280509_(tx + 1, ty + 1, tx + 35, ty + 12, SLOT);
            int lw = f_96547_.m_92895_(label) * 3 / 4;
            small(g, Component.m_237113_(label), tx + 18 - lw / 2, ty + 3, 0x4fd8c8);
            // No hit is added, so clicking the tag does nothing.
            return;
        }
        key(g, tx, ty, 36, 13, label, look, mouseX, mouseY, flip);
    }

    private void drawAllyInvite(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        smallFit(g, Component.m_237115_("gui.bsp_core.alliance.invite.hint").getString(),
                mx + 6, my + 6, mw - 12, MUTED);
        int yy = my + 16;
        int bottom = my + mh - 14;
        if (a.candidates().isEmpty()) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.alliance.invite.nobody"), mx + 6, yy + 2, mw - 12, MUTED);
        }
        // Invites still waiting take up a team slot ahead of time.
        int waiting = (int) a.candidates().stream().filter(c -> c.waitSeconds() > 0).count();
        // Example: 3 teams with 1 invite waiting, against a maximum of 4, counts as full, so no
        // new invite key shows.
        boolean full = a.teams().size() + waiting >= a.maxTeams();
        int shown = 0;
        for (TeamViewPacket.TeamCandidate c : a.candidates()) {
            if (shown++ < scroll) continue;
            if (yy + ROW > bottom) break;
            g.m_280509_(mx + 4, yy + ROW - 1, mx + mw - 4, yy + ROW, LINE);
            g.m_280509_(mx + 7, yy + 3, mx + 12, yy + 8, 0xff000000 | colourOf(c.colour()));
            CashMachine.fit(g, f_96547_, c.name(), mx + 17, yy + 2, 90, colourOf(c.colour()));
            int right = mx + mw - 6;
            // The order is waiting, then blocked, then full (checked only when the leader is
            // online), then offline. null means the team can be invited.
            String status = c.waitSeconds() > 0
                    ? Component.m_237110_("gui.bsp_core.team.invite.waiting", c.waitSeconds()).getString()
                    : c.blockedHours() > 0 ? Component.m_237110_("gui.bsp_core.alliance.invite.blocked", c.blockedHours()).getString()
                    : c.leaderOnline() ? (full ? Component.m_237115_("gui.bsp_core.alliance.invite.full").getString() : null)
                    : Component.m_237115_("gui.bsp_core.alliance.invite.offline").getString();
            // The about-line (leader and headcount) yields to the invite key
            // or the status text.
            boolean keyShown = status == null && a.leader();
            int statusW = status == null ? 0 : Math.min(112, Math.round(f_96547_.m_92895_(status) * 0.75f));
            // The about-line ends 48 px before the key, 6 px before the status text, or at the
            // right edge.
            int aboutEnd = keyShown ? right - 48 : (status == null ? right : right - statusW - 6);
            smallFit(g, Component.m_237110_("gui.bsp_core.alliance.invite.about",
                    c.leader(), c.members()).getString(), mx + 111, yy + 3, aboutEnd - (mx + 111), MUTED);
            if (status != null) {
                smallFit(g, status, right - statusW, yy + 3, 112,
                        (c.waitSeconds() > 0 ? AMBER : GREY) & 0xffffff);
            } else if (keyShown) {
                UUID id = c.id();
                key(g, right - 44, yy, 44, 12,
                        Component.m_237115_("gui.bsp_core.team.k.inv").getString(), Look.ON, mouseX, mouseY,
                        () -> send(TeamActionPacket.target(TeamActionPacket.Action.ALLY_INVITE, id)));
            }
            yy += ROW;
        }
        String foot = Component.m_237110_(a.leader()
                ? "gui.bsp_core.alliance.invite.note" : "gui.bsp_core.alliance.invite.leader_only",
                a.name(), a.teams().size(), a.maxTeams()).getString();
        smallFit(g, foot, mx + 6, my + mh - 10, mw - 12, MUTED);
    }

    /**
     * Two panels that share this tab: an invitation waiting to be answered
     * (shown first, to anyone on the team) or the name form for starting an
     * alliance. The name field is hidden while an invite waits, so the panels
     * never fight over a box.
     */
    private void drawAllyCreate(GuiGraphics g, int mx, int my, int mw, int mh, int mouseX, int mouseY) {
        TeamViewPacket.AllianceView a = view.alliance();
        int yy = my + 6;
        if (!a.invite().isEmpty()) {
            Component line = Component.m_237110_("gui.bsp_core.alliance.waiting.line",
                    a.inviteFrom(), a.invite());
            // The message's height counts for at most 18 px, so the buttons stay within the card
            // however long the names are.
            int lh = Math.min(18, CashMachine.height(f_96547_, line, mw - 20));
            // The whole card, edged in the alliance's teal.
            int boxH = 12 + lh + 20;
            g.m_280509_(mx + 4, yy, mx + mw - 4, yy + boxH, 0xff0e2624);
            g.m_280509_(mx + 4, yy, mx + 7, yy + boxH, TEAL);
            small(g, Component.m_237110_("gui.bsp_core.alliance.waiting.title", a.inviteSeconds()),
                    mx + 11, yy + 3, 0x4fd8c8);
            CashMachine.wrap(g, f_96547_, line, mx + 11, yy + 12, mw - 20, TEXT);
            int ky = yy + 12 + lh + 3;
            if (a.leader()) {
                // Accept sits 68 px left of decline: a 64 px key plus a 4 px gap.
                key(g, mx + mw - 6 - 64 - 68, ky, 64, 14,
                        Component.m_237115_("gui.bsp_core.alliance.k.accept").getString(), Look.ON, mouseX, mouseY,
                        () -> send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_ACCEPT)));
                key(g, mx + mw - 6 - 64, ky, 64, 14,
                        Component.m_237115_("gui.bsp_core.alliance.k.decline").getString(), Look.WARN, mouseX, mouseY,
                        () -> send(TeamActionPacket.of(TeamActionPacket.Action.ALLY_DECLINE)));
            } else {
                smallFit(g, Component.m_237115_("gui.bsp_core.alliance.waiting.leader").getString(),
                        mx + 11, ky + 4, mw - 20, MUTED);
            }
            return;
        }
        int hintH = CashMachine.wrap(g, f_96547_,
                Component.m_237115_("gui.bsp_core.alliance.create.hint"), mx + 6, yy, mw - 12, MUTED);
        if (!a.leader()) {
            CashMachine.wrap(g, f_96547_, Component.m_237115_("gui.bsp_core.alliance.create.leader_only"),
                    mx + 6, yy + hintH + 6, mw - 12, 0x555c6a);
            return;
        }
        // The box is moved every frame to sit 6 px below the hint, whose wrapped height depends on
        // its text.
        allyNameBox.m_253211_(yy + hintH + 6);
        // The create key sits at mx+172, just right of the 160 px name box.
        key(g, mx + 6 + 166, yy + hintH + 5, 70, 16,
                Component.m_237115_("gui.bsp_core.alliance.k.create").getString(), Look.ON, mouseX, mouseY,
                () -> send(TeamActionPacket.text(TeamActionPacket.Action.ALLY_CREATE, allyNameText, 0)));
        CashMachine.wrapUp(g, f_96547_, Component.m_237110_("gui.bsp_core.alliance.create.rules",
                a.maxTeams()), mx + 6, my + mh - 4, mw - 12, 0x555c6a);
    }

    /** A labelled button in the bottom row; returns the next button's x. */
    private int bar(GuiGraphics g, int kx, int ky, int w, String labelKey, Look look,
                    int mouseX, int mouseY, Runnable run) {
        key(g, kx, ky, w, KEY_H, Component.m_237115_(labelKey).getString(), look, mouseX, mouseY, run);
        // Keys are 3 px apart.
        return kx + w + 3;
    }

    private void key(GuiGraphics g, int kx, int ky, int w, int h, String label, Look look,
                     int mouseX, int mouseY, Runnable run) {
        // Bounds are half-open on the right and bottom, the same test mouseClicked uses, so hover
        // and click agree on every edge.
        boolean hover = mouseX >= kx && mouseX < kx + w && mouseY >= ky && mouseY < ky + h;
        int edge = look == Look.ON ? accent() : look == Look.WARN ? RED : DIM;
        int text = look == Look.ON ? (accent() & 0xffffff) : look == Look.WARN ? 0xff6b5c
                : look == Look.LOCKED ? 0x555c6a : MUTED;
        g.m_280509_(kx, ky, kx + w, ky + h, edge);
        g.m_280509_(kx + 1, ky + 1, kx + w - 1, ky + h - 1,
                hover && look != Look.LOCKED ? (mode.ally() ? 0xff0e2624 : 0xff1a1230) : SLOT);
        int lw = f_96547_.m_92895_(label) * 3 / 4;
        small(g, Component.m_237113_(label), kx + w / 2 - lw / 2, ky + h / 2 - 3, text);
        // LOCKED keys are drawn but add no hit.
        if (look != Look.LOCKED) hits.add(new Hit(kx, ky, w, h, run));
    }

    /**
     * A button that asks "sure?" first and acts on the second click within
     * three seconds. Only one button can be armed at a time: the one pressed
     * last.
     */
    private void confirmKey(GuiGraphics g, String id, int kx, int ky, int w, int h, String label,
                            Look look, int mouseX, int mouseY, Runnable run) {
        boolean asking = id.equals(confirm);
        key(g, kx, ky, w, h, asking ? Component.m_237115_("gui.bsp_core.team.k.sure").getString() : label,
                asking ? Look.ON : look, mouseX, mouseY, () -> {
                    if (id.equals(confirm)) {
                        confirm = null;
                        run.run();
                    } else {
                        confirm = id;
                        // The window is three seconds from the first click; render() clears it
                        // after that.
                        confirmUntil = System.currentTimeMillis() + 3000;
                    }
                });
    }

    /** The colour swatch grid at full swatch size. */
    private void swatches(GuiGraphics g, int sx, int sy, int selected, int mouseX, int mouseY,
                          IntConsumer pick) {
        swatchGrid(g, sx, sy, SW, 3, selected, pick);
    }

    /** Swatches at a chosen size and gap, wrapping at eight columns; the selected one is outlined. */
    private void swatchGrid(GuiGraphics g, int sx, int sy, int size, int gap, int selected,
                            IntConsumer pick) {
        for (int i = 0; i < COLOURS.size(); i++) {
            ChatFormatting c = COLOURS.get(i);
            // Eight columns. Example: index 9 at size 12 and gap 3 is column 1, row 1, at sx+15,
            // sy+15.
            int cx = sx + (i % 8) * (size + gap);
            int cy = sy + (i / 8) * (size + gap);
            Integer rgb = c.m_126665_();
            // A formatting with no RGB draws black.
            g.m_280509_(cx, cy, cx + size, cy + size, 0xff000000 | (rgb == null ? 0 : rgb));
            if (c.m_126656_() == selected) {
                g.m_280509_(cx - 1, cy - 1, cx + size + 1, cy, 0xffffffff);
                g.m_280509_(cx - 1, cy + size, cx + size + 1, cy + size + 1, 0xffffffff);
                g.m_280509_(cx - 1, cy, cx, cy + size, 0xffffffff);
                g.m_280509_(cx + size, cy, cx + size + 1, cy + size, 0xffffffff);
            }
            int id = c.m_126656_();
            // The id is captured per swatch, so each hit picks its own colour.
            hits.add(new Hit(cx, cy, size, size, () -> pick.accept(id)));
        }
    }

    private void small(GuiGraphics g, Component text, int sx, int sy, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, sy, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    // -- input ----------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button reaches the hits.
        if (button == 0) {
            for (Hit h : hits) {
                // The first hit in draw order wins and consumes the click. Otherwise the click
                // goes to super, which hands it to the edit boxes.
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                    h.run().run();
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private int scrollMax() {
        int size = switch (mode) {
            case MESSAGES -> view.lines().size();
            case INVITE -> view.candidates().size();
            // Rows, not teams.
            case ALLIES -> allyRowCount();
            case ALLY_BOARD -> view.alliance().lines().size();
            case ALLY_INVITE -> view.alliance().candidates().size();
            default -> 0;
        };
        // This is one less than the item count, so scrolling can skip all but the last item. An
        // empty list gives 0.
        return Math.max(0, size - 1);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mode != Mode.MESSAGES && mode != Mode.INVITE
                && mode != Mode.ALLIES && mode != Mode.ALLY_BOARD && mode != Mode.ALLY_INVITE) {
            return super.m_6050_(mx, my, delta);
        }
        // On the boards old lines sit above, new ones below, so scrolling up means older.
        int step = (mode == Mode.MESSAGES || mode == Mode.ALLY_BOARD) == (delta > 0) ? 1 : -1;
        // Scroll stays within 0..scrollMax(), so it never goes negative and the last item is
        // always reachable.
        scroll = Math.max(0, Math.min(scrollMax(), scroll + step));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter submits only from the focused box of the panel that is showing.
        if (key == 257 || key == 335) { // Enter, keypad Enter
            // Enter submits the focused box. The empty guard lives in
            // post()/postAlly().
            if (mode == Mode.MESSAGES && lineBox.m_93696_()) {
                this.post();
                return true;
            }
            if (mode == Mode.CREATE && nameBox.m_93696_()) {
                send(TeamActionPacket.text(TeamActionPacket.Action.CREATE, nameText, colour));
                return true;
            }
            if (mode == Mode.ALLY_BOARD && allyLineBox.m_93696_()) {
                postAlly();
                return true;
            }
            if (mode == Mode.ALLY_CREATE && allyNameBox.m_93696_()) {
                send(TeamActionPacket.text(TeamActionPacket.Action.ALLY_CREATE, allyNameText, 0));
                return true;
            }
        }
        if (key == 256) { // Escape
            // Escape goes through m_7379_, so pending read marks are sent before the screen
            // closes.
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // -- ScreenFit.Fitted -------------------------------------------------

    @Override
    public int panelWidth() {
        return W;
    }

    @Override
    public int panelHeight() {
        return H;
    }
}
