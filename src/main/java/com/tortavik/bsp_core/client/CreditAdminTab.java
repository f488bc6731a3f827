/*
 * Keeps a client-side copy of the server's credit kinds, shops, plot names and issue counts, and
 * draws either a kind list with an edit form, a scope popover over that form, or a ticket table.
 * Every render clears and rebuilds the list of click areas, so mouseClicked only acts on areas
 * from the latest frame, and it tries the last-drawn area first. Edits go into a draft copy of the
 * selected kind: read builds what is sent, and take merges server replies without discarding
 * unsaved typing. The waiting flag ties a reply to this player's own save or delete. Destructive
 * buttons need a second press within four seconds. The boxes are created in init and the form
 * reads them directly, so init has to run before the form is drawn.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.network.CreditAdminActionPacket;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.CreditTicketsPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The credit-kind section of the admin panel: a list of kinds on the left, and the
 * selected one's form on the right.
 *
 * <ul>
 *   <li><b>The form</b> says what the credit <i>is</i> — its name, its value, how long it
 *       lasts, and its look.</li>
 *   <li><b>The popover</b> says <i>where it spends</i>: shops, plots, teleports — three
 *       tabs.</li>
 * </ul>
 */
public final class CreditAdminTab {

    /** What the screen supplies to the tab. */
    interface Host {
        Font font();
        void addWidget(EditBox box);
        /**
         * Every request this tab makes goes out through send: the REQUEST, SAVE, DELETE, TICKETS
         * and VOID actions.
         */
        void send(CreditAdminActionPacket packet);
        /**
         * Checked at the start of every render; when it is false, only a notice is drawn and no
         * click areas are added.
         */
        boolean canEdit();
    }

    /**
     * Panel size and the form's left offset. The kind list occupies the strip left of X, so
     * scrolling and ticket handling split the panel at left + X. R is the right edge of the form
     * area, ten pixels inside W.
     */
    private static final int W = 344;
    private static final int H = 210;
    private static final int X = 130;
    private static final int R = W - 10;

    /**
     * Values with a full alpha byte are used for fills and borders; the six-digit ones are text
     * colours. Where a fill colour also colours text, callers strip the alpha with & 0xFFFFFF.
     */
    private static final int BG       = 0xFF10151C;
    private static final int SLOT     = 0xFF0C0E12;
    private static final int DIM      = 0xFF2A2F3A;
    private static final int VIO      = 0xFFB58CFF;
    private static final int TQ       = 0xFF19D3B0;
    private static final int BAD      = 0xFFD63B2F;
    private static final int GOLD     = 0xFFFFD23A;
    private static final int MUTED    = 0x9AA3B5;
    private static final int TEXT     = 0xE6EAF2;
    private static final int OFF      = 0x6B7385;
    private static final int HOVERV   = 0xFF2A2140;

    /** Colour of a successful answer. */
    private static final int OK = 0x58F29A;

    /**
     * Text colour for complaints and for a kind that spends nowhere.
     */
    private static final int RED = 0xFF8F86;

    /** Kinds shown at once in the list. */
    private static final int LIST_ROWS = 9;
    /**
     * Rows visible in the popover list and in the ticket table; scrolling clamps so the last page
     * is full.
     */
    private static final int POP_ROWS = 9;
    private static final int TICKET_ROWS = 8;

    /**
     * How long a first press on Delete or Void stays armed, in milliseconds.
     */
    private static final long CONFIRM_MS = 4000;

    private final Host host;
    /**
     * Click areas gathered while drawing. They are cleared at the start of each render and
     * searched backwards, so the last drawn, such as the popover's blocker, gets the click.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * A rectangle and what a click inside it does; its right and bottom edges are exclusive.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final List<CreditKind> kinds = new ArrayList<>();
    /**
     * Issue counts that line up with kinds by index, as the packet sent them; givenOf looks them
     * up by position.
     */
    private final List<Integer> given = new ArrayList<>();
    private List<CreditAdminPacket.Shop> shops = List.of();
    private List<CreditAdminPacket.PlotName> plots = List.of();

    /** What was last said, and whether it praised or complained. */
    private String message = "";
    private boolean messageOk = true;
    private boolean visible;
    /**
     * Whether the kind list has been requested yet; setVisible asks once, on first showing.
     */
    private boolean asked;

    /** The id of the kind chosen in the list. */
    @Nullable private String selected;
    /**
     * The editable copy behind the form; when it is null, a pick-or-none hint is shown instead.
     * Toggles and chips write straight into it, while the text fields stay in the boxes until read
     * merges them.
     */
    @Nullable private CreditKind draft;
    /**
     * True while drafting a kind the server has never saved. It hides Copy and Tickets, shows the
     * id box, and stops take from replacing the draft.
     */
    private boolean isNew;

    /**
     * Whether the scope popover covers the form. popTab picks shops (0), land (1) or teleports
     * (2), and starts on land.
     */
    private boolean pop;
    private int popTab = 1;
    private int popScroll;

    private int listScroll;
    private int ticketScroll;

    /**
     * The latest ticket list for the selected kind. It is null while a request is in flight, which
     * render shows as loading.
     */
    @Nullable private CreditTicketsPacket tickets;
    private boolean showTickets;

    /**
     * The key of the armed destructive action, such as "delete " plus an id, and the time at which
     * the arming lapses.
     */
    private String armed = "";
    private long armedUntil;

    private EditBox idBox;
    private EditBox nameBox;
    private EditBox valueBox;
    private EditBox daysBox;
    private EditBox hoursBox;
    private EditBox searchBox;
    private EditBox plotBox;

    /**
     * Panel origin from the last place call, used by the scroll hit tests.
     */
    private int left;
    private int top;
    /** When the current notice stops being shown. */
    private long noteUntil;

    CreditAdminTab(Host host) {
        this.host = host;
    }

    /**
     * The server's list arrived. The form is replaced only when the player has nothing
     * unsaved in it, or when this is the successful reply to their own save.
     */
    void take(CreditAdminPacket msg) {
        // Replaces the whole local picture with the packet's lists; kinds and given stay aligned
        // by index.
        kinds.clear();
        given.clear();
        for (CompoundTag t : msg.kinds()) kinds.add(CreditKind.load(t));
        given.addAll(msg.given());
        shops = msg.shops();
        plots = msg.plots();
        // A reply to an action is always noted, even with empty text, and an empty note draws
        // nothing; other packets only note a non-empty message.
        if (msg.answer() || !msg.message().isEmpty()) note(msg.message(), msg.ok());

        // A successful save moves the selection to the draft's id, so a newly created kind becomes
        // the selected one and leaves the new-kind state.
        if (msg.ok() && msg.message().startsWith("Saved") && draft != null) {
            selected = draft.id;
            isNew = false;
        }

        CreditKind k = kind(selected);
        if (k == null) {
            // The one we were on is gone: move to the first kind rather than showing a
            // form for one that no longer exists.
            selected = kinds.isEmpty() ? null : kinds.get(0).id;
            k = kind(selected);
            showTickets = false;
        }

        // Taking the server's copy while the player is typing would throw their edit
        // away. So only a reply to their own save replaces what they see then.
        boolean answer = waiting && msg.answer();
        // Any answer clears waiting, so a later broadcast is not mistaken for the reply to this
        // player's save.
        if (msg.answer()) waiting = false;

        // The draft is rebuilt from the server copy when nothing is drafted, when this is the
        // successful reply the player waited for, or when the boxes match the server; a new kind
        // is never overwritten here. Example: the player edits the name, and another change
        // arrives with answer false; dirty is true, so the typed name stays.
        if (!isNew && (draft == null || (answer && msg.ok()) || !dirty(k))) {
            draft = k == null ? null : k.copy();
            fill();
        }
    }

    /**
     * Set when a save or delete is sent, so take can tell that the next answer belongs to this
     * player.
     */
    private boolean waiting;

    /** Anything typed that differs from what the server holds. */
    private boolean dirty(@Nullable CreditKind saved) {
        // Compares the typed kind and the server's copy through their saved tags, each first
        // passed through m_128473_ with the "Edited" key. A missing saved kind or a missing draft
        // counts as clean.
        CreditKind now = read();
        if (saved == null || now == null) return false;
        CompoundTag a = now.save();
        CompoundTag b = saved.save();
        a.m_128473_("Edited");
        b.m_128473_("Edited");
        return !a.equals(b);
    }

    /** Shows a message for a few seconds, coloured by whether it is good news. */
    private void note(String text, boolean ok) {
        message = text;
        messageOk = ok;
        // A note lasts six seconds; startNew hides it early by setting noteUntil to zero.
        noteUntil = System.currentTimeMillis() + 6000;
    }

    /** The tickets printed from a kind; ignored unless it is the selected one. */
    void takeTickets(CreditTicketsPacket msg) {
        // Compared against selected, so a reply that arrives after the player has moved to another
        // kind is dropped.
        if (!msg.kind().equals(selected)) return;
        tickets = msg;
        // Keeps the scroll within the new rows. With 10 rows and 8 visible, the offset is at most
        // 2; with fewer rows than fit, it becomes 0.
        ticketScroll = Math.min(ticketScroll, Math.max(0, msg.rows().size() - TICKET_ROWS));
    }

    /** Asks the server for the list of kinds. */
    void refresh() {
        // REQUEST carries no id and an empty tag; the reply comes back through take.
        host.send(new CreditAdminActionPacket(CreditAdminActionPacket.Action.REQUEST, "", new CompoundTag()));
        asked = true;
    }

    @Nullable
    private CreditKind kind(@Nullable String id) {
        // Linear search. A null id matches nothing, because it is passed to equals rather than
        // called on.
        for (CreditKind k : kinds) if (k.id.equals(id)) return k;
        return null;
    }

    /** How many tickets have been given from a kind. */
    private int givenOf(String id) {
        for (int i = 0; i < kinds.size(); i++) {
            // The count sits at the kind's index in given; a shorter given list reads as zero.
            if (kinds.get(i).id.equals(id)) return i < given.size() ? given.get(i) : 0;
        }
        return 0;
    }

    /**
     * Switching kinds discards unsaved typing: the draft becomes a fresh copy, and both the ticket
     * view and the popover close.
     */
    private void choose(@Nullable CreditKind k) {
        isNew = false;
        showTickets = false;
        pop = false;
        draft = k == null ? null : k.copy();
        selected = k == null ? null : k.id;
        fill();
    }

    /**
     * A new kind starts with a value of 1000 and an empty id; read later takes the id from the id
     * box, or from a slug of the name.
     */
    private void startNew() {
        CreditKind k = new CreditKind("");
        k.value = 1000;
        draft = k;
        isNew = true;
        showTickets = false;
        pop = false;
        // Hides any showing note, so the give-command line is visible for the new kind.
        noteUntil = 0;
        fill();
    }

    /** Copies the draft into the boxes. */
    private void fill() {
        // Before init the boxes do not exist, so there is nothing to fill; init calls fill again
        // once they do.
        if (nameBox == null) return;
        CreditKind d = draft;
        idBox.m_94144_(d == null ? "" : d.id);
        nameBox.m_94144_(d == null ? "" : d.name);
        valueBox.m_94144_(d == null ? "" : Long.toString(d.value));
        // The duration is split into whole hours, then into days and leftover hours. For example,
        // 90,000,000 ms is 25 hours, shown as 1 day and 1 hour. Anything below a whole hour is
        // dropped.
        long h = d == null ? 0 : d.durationMs / 3_600_000L;
        daysBox.m_94144_(d == null ? "" : Long.toString(h / 24));
        hoursBox.m_94144_(d == null ? "" : Long.toString(h % 24));
        // Reapplies visibility, because which boxes show depends on draft and isNew.
        setVisible(visible);
    }

    /** Reads the boxes into a kind, which is what gets sent. */
    @Nullable
    private CreditKind read() {
        if (draft == null) return null;
        // Only a new kind takes its id from the boxes: a typed id is trimmed and lowercased, and a
        // blank one becomes KitAdminTab.slug of the name. An existing kind keeps its id.
        String id = isNew ? (idBox.m_94155_().isBlank() ? KitAdminTab.slug(nameBox.m_94155_()) : idBox.m_94155_().trim().toLowerCase(java.util.Locale.ROOT)) : draft.id;
        // Round-trips the draft through its tag, so the fields the boxes do not cover, such as
        // look, binding and scopes, carry into the result with only the id replaced.
        CompoundTag t = draft.save();
        t.m_128359_("Id", id);
        CreditKind k = CreditKind.load(t);
        k.name = nameBox.m_94155_();
        k.value = number(valueBox.m_94155_());
        // Days times 24 plus hours, then converted to milliseconds. For example, 2 days and 5
        // hours is 53 hours, or 190,800,000 ms. An unreadable field counts as -1 in this sum.
        k.durationMs = (number(daysBox.m_94155_()) * 24 + number(hoursBox.m_94155_())) * 3_600_000L;
        return k;
    }

    /** What the box means as a number; a blank one is zero, an unreadable one -1. */
    private static long number(String s) {
        try {
            // Commas are dropped before parsing, so "12,500" reads as 12500. A number beyond the
            // long range cannot be parsed and gives -1.
            return s.isBlank() ? 0 : Long.parseLong(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    void init(int left, int top) {
        // Resizing the window rebuilds every box; keep what was being typed.
        if (nameBox != null && draft != null && !showTickets) {
            CreditKind typed = read();
            if (typed != null) draft = typed;
        }
        Font font = host.font();
        idBox = box(font, 32, "id");
        nameBox = box(font, 32, "name");
        valueBox = box(font, 10, "pieces");
        // These predicates accept at most 13 digits or commas for the value, four digits for days,
        // and two for hours.
        valueBox.m_94153_(s -> s.matches("[0-9,]{0,13}"));
        daysBox = box(font, 4, "0");
        daysBox.m_94153_(s -> s.matches("\\d{0,4}"));
        hoursBox = box(font, 2, "0");
        hoursBox.m_94153_(s -> s.matches("\\d{0,2}"));
        // The search and plot boxes take their hints from translation keys; the plot box's hint is
        // then set again in dark grey.
        searchBox = box(font, 32, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.search").getString());
        plotBox = box(font, 64, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.type_plot").getString());
        plotBox.m_257771_(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.type_plot").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        // The boxes are placed first and then filled, so a draft restored above lands in the new
        // boxes.
        place(left, top);
        fill();
    }

    /** A frameless box; {@code hint} is what is drawn when it is empty. */
    private EditBox box(Font font, int max, String hint) {
        // Every box starts at the origin with a placeholder size; place moves and sizes it on
        // every frame.
        EditBox b = new EditBox(font, 0, 0, 40, 10, Component.m_237113_(hint));
        b.m_94199_(max);
        b.m_94182_(false);
        b.m_257771_(Component.m_237113_(hint).m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        host.addWidget(b);
        return b;
    }

    /** Moves and sizes a box. */
    private static void at(EditBox b, int x, int y, int w) {
        b.m_252865_(x);
        b.m_253211_(y);
        b.m_93674_(w);
    }

    /**
     * Called from init and at the start of every render, so the boxes follow the panel if its
     * origin changes.
     */
    private void place(int left, int top) {
        this.left = left;
        this.top = top;
        // The boxes draw no frame of their own; inset draws the border they sit in.
        at(idBox, left + X + 34 + 3, top + 37, 100);
        at(nameBox, left + X + 34 + 3, top + 48, 106);
        at(valueBox, left + X + 34 + 3, top + 62, 60);
        // Days and hours sit side by side on the duration row: 34 is the label column and 3 the
        // gap inside the inset.
        at(daysBox, left + X + 34 + 3, top + 103, 20);
        at(hoursBox, left + X + 34 + 46 + 3, top + 103, 14);
        // The search and plot boxes are placed relative to the popover frame, which starts at X -
        // 4 and 22 pixels down.
        at(searchBox, left + X - 4 + 9, top + 22 + 31, 190);
        at(plotBox, left + X - 4 + 9, top + 22 + 150, 132);
    }

    void setVisible(boolean on) {
        visible = on;
        if (nameBox == null) return;
        // The form boxes show only when the tab is visible, something is drafted, and neither the
        // ticket view nor the popover covers them; the id box also needs a new kind. The search
        // box serves the shops and land tabs, and the plot box only the land tab.
        boolean form = on && draft != null && !showTickets && !pop;
        for (EditBox b : new EditBox[] { nameBox, valueBox, daysBox, hoursBox }) {
            show(b, form);
        }
        show(idBox, form && isNew);
        show(searchBox, on && pop && draft != null && popTab != 2);
        show(plotBox, on && pop && draft != null && popTab == 1);
        if (on && !asked) refresh();
    }

    private static void show(EditBox b, boolean on) {
        // keyPressed only routes keys to a box whose f_93624_ flag is set here.
        b.f_93624_ = on;
        b.f_93623_ = on;
        if (!on) b.m_93692_(false);
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Walks from the most recent hit, so later-drawn layers like the popover and its blocker
        // take the click first. After any handled click, visibility is recomputed, because actions
        // such as opening the popover change which boxes should show.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                h.run.run();
                setVisible(visible);
                return true;
            }
        }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // One notch moves one row; a positive delta scrolls up.
        int step = delta > 0 ? -1 : 1;
        // The order matters: the popover area is checked first, then the ticket table to the right
        // of X, then the kind list to the left of it.
        if (pop && over(mx, my, left + X - 4, top + 22, 212, 182)) {
            // Clamps to the range 0 to rows - 9; with 4 rows the upper bound is negative, and the
            // max with 0 wins.
            popScroll = Math.max(0, Math.min(popRows().size() - POP_ROWS, popScroll + step));
            return true;
        }
        if (showTickets && tickets != null && mx >= left + X) {
            ticketScroll = Math.max(0, Math.min(tickets.rows().size() - TICKET_ROWS, ticketScroll + step));
            return true;
        }
        if (mx < left + X) {
            listScroll = Math.max(0, Math.min(kinds.size() - LIST_ROWS, listScroll + step));
            return true;
        }
        return false;
    }

    boolean keyPressed(int key, int scan, int mods) {
        // Escape closes only the popover when it is open; otherwise the key falls through to the
        // focused box and then to the screen.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && pop) {
            pop = false;
            setVisible(visible);
            return true;
        }
        // Enter in the plot box adds the typed plot instead of reaching the box.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER && plotBox != null && plotBox.m_93696_()) {
            addPlot();
            return true;
        }
        // The first box whose m_93696_ is true and whose f_93624_ flag is set receives the key
        // through m_7933_.
        for (EditBox b : new EditBox[] { idBox, nameBox, valueBox, daysBox, hoursBox, searchBox, plotBox }) {
            if (b != null && b.m_93696_() && b.f_93624_) {
                b.m_7933_(key, scan, mods);
                // Escape is left to the screen; every other key stays with the box.
                return key != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
            }
        }
        return false;
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** A destructive button does nothing on the first press; the second must mean it. */
    private boolean confirmed(String what) {
        // The first press arms the key and starts a four-second window; a second press of the same
        // key inside that window confirms and disarms it. Pressing a different destructive button
        // re-arms for that one instead. Example: Delete pressed at t=0 is armed until 4000 ms, so
        // a second press at 3000 returns true.
        long now = System.currentTimeMillis();
        if (what.equals(armed) && now < armedUntil) {
            armed = "";
            return true;
        }
        armed = what;
        armedUntil = now + CONFIRM_MS;
        return false;
    }

    private boolean arming(String what) {
        // A read-only check used while drawing, to swap a button's label to the confirm text.
        return what.equals(armed) && System.currentTimeMillis() < armedUntil;
    }

    private void save() {
        // Validation runs on a tidied copy, but the kind that is sent is the untidied one.
        CreditKind k = read();
        if (k == null) return;
        CreditKind tidy = k.copy();
        tidy.tidy();
        String problem = tidy.problem();
        if (problem != null) {
            note(problem, false);
            return;
        }
        // A new kind may not reuse an id already in the local list; an existing kind's id is
        // fixed, so this check does not apply to it.
        if (isNew && kind(k.id) != null) {
            note("There is already a kind with the id \"" + k.id + "\".", false);
            return;
        }
        // Keep what was typed; the server's reply decides whether it is replaced.
        draft = k;
        waiting = true;
        host.send(new CreditAdminActionPacket(CreditAdminActionPacket.Action.SAVE, k.id, k.save()));
    }

    /** Puts the give command for this kind on the player's clipboard. */
    private void copyGive() {
        // Nothing is copied when there is no draft or the id is empty.
        if (draft == null || draft.id.isEmpty()) return;
        net.minecraft.client.Minecraft.m_91087_().f_91068_.m_90911_(give(draft.id));
        note(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.copied").getString(), true);
    }

    static String give(String id) {
        // The id is placed verbatim in the quoted Kind tag of a give command that targets the
        // nearest player.
        return "/give @p bsp_core:store_credit{Kind:\"" + id + "\"}";
    }

    private void addPlot() {
        if (draft == null || plotBox == null) return;
        String name = plotBox.m_94155_().trim();
        // Plots are compared ignoring case, so adding "Harbour" when "harbour" is already listed
        // does nothing; the box is cleared either way.
        if (!name.isEmpty() && draft.plots.stream().noneMatch(p -> p.equalsIgnoreCase(name))) draft.plots.add(name);
        plotBox.m_94144_("");
    }

    /**
     * Takes a width and height and converts them to the corner pair that the fill call uses.
     */
    private void fill(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + h, c);
    }

    /**
     * A one-pixel DIM border around a SLOT interior: the frame that the frameless boxes sit in.
     */
    private void inset(GuiGraphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, DIM);
        fill(g, x + 1, y + 1, w - 2, h - 2, SLOT);
    }

    /**
     * Text is drawn at three-quarter scale at (x, y); the returned width is the scaled, rounded
     * width, the same as sw gives.
     */
    private int small(GuiGraphics g, String s, int x, int y, int colour) {
        Font font = host.font();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        g.m_280056_(font, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
        return Math.round(font.m_92895_(s) * 0.75f);
    }

    private int sw(String s) {
        return Math.round(host.font().m_92895_(s) * 0.75f);
    }

    private int chip(GuiGraphics g, int x, int y, String label, boolean on, int col, Runnable run) {
        // A chip's width is the scaled label width plus 4 pixels on each side. It returns that
        // width plus a 3-pixel gap, so callers can lay chips in a row. A null action draws a chip
        // that takes no clicks.
        int w = sw(label) + 8;
        fill(g, x, y, w, 11, on ? col : DIM);
        fill(g, x + 1, y + 1, w - 2, 9, on ? HOVERV : SLOT);
        small(g, label, x + 4, y + 3, on ? col & 0xFFFFFF : TEXT);
        if (run != null) hits.add(new Hit(x, y, w, 11, run));
        return w + 3;
    }

    private void key(GuiGraphics g, int x, int y, int w, int h, String label, int col, boolean enabled, Runnable run) {
        fill(g, x, y, w, h, enabled ? col : DIM);
        fill(g, x + 1, y + 1, w - 2, h - 2, SLOT);
        String l = label;
        while (sw(l) > w - 4 && l.length() > 1) l = l.substring(0, l.length() - 1);
        small(g, l, x + w / 2 - sw(l) / 2, y + (h - 6) / 2, enabled ? col & 0xFFFFFF : OFF);
        if (enabled && run != null) hits.add(new Hit(x, y, w, h, run));
    }

    private void tick(GuiGraphics g, int x, int y, boolean on, Runnable run) {
        // An 8-pixel check box; the tick mark is drawn only when it is on.
        fill(g, x, y, 8, 8, on ? VIO : DIM);
        fill(g, x + 1, y + 1, 6, 6, on ? HOVERV : SLOT);
        if (on) small(g, "\u2713", x + 1, y, 0xB58CFF);
        if (run != null) hits.add(new Hit(x, y, 8, 8, run));
    }

    /** The kind's own sprite, at one scale, so the list and the form show the same coin. */
    private void icon(GuiGraphics g, CreditKind k, int x, int y, float scale) {
        // Passes only the kind's name, colour and mark into the summary, with the other fields
        // empty or zero, so ClientCredit.icon draws the sprite from those; the push and pop keep
        // the scale from affecting later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        g.m_280480_(ClientCredit.icon(
                new com.tortavik.bsp_core.network.CreditStripPacket.Summary(
                        "", 0, k.name, k.colour, k.mark, 0, 0)), 0, 0);
        g.m_280168_().m_85849_();
    }

    void render(GuiGraphics g, int x, int y, int mx, int my) {
        // Placement and the hit list are redone each frame, so click areas always match the latest
        // drawing.
        place(x, y);
        hits.clear();

        if (!host.canEdit()) {
            small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.admins_only").getString(), x + 10, y + 30, MUTED);
            return;
        }

        kindList(g, x, y);
        // While a ticket request is in flight, only a loading line and a Back key are drawn; the
        // form is not drawn meanwhile.
        if (showTickets && tickets == null && !isNew && draft != null) {
            small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.loading").getString(), x + X, y + 30, MUTED);
            key(g, x + X, y + 186, 40, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.back").getString(), TQ, true, () -> showTickets = false);
            return;
        }
        if (draft == null) {
            // With no draft, the right side only says that there are no kinds, or asks the player
            // to pick one.
            small(g, net.minecraft.network.chat.Component.m_237115_(kinds.isEmpty() ? "gui.bsp_core.credit.admin.none" : "gui.bsp_core.credit.admin.pick").getString(), x + X, y + 30, MUTED);
        } else if (showTickets && tickets != null && !isNew) {
            ticketList(g, x, y);
        } else {
            form(g, x, y);
            // The popover is drawn after the form, so its hits come later in the list and win
            // clicks.
            if (pop) popover(g, x, y);
        }
    }

    // ------------------------------------------------------------ the list

    private void kindList(GuiGraphics g, int x, int y) {
        small(g, net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.kinds", kinds.size()).getString(), x + 10, y + 26, MUTED);
        // Re-clamps the scroll on every frame, because the list can shrink between frames; with 5
        // kinds it is forced to 0.
        listScroll = Math.max(0, Math.min(listScroll, kinds.size() - LIST_ROWS));
        for (int i = 0; i < Math.min(LIST_ROWS, kinds.size() - listScroll); i++) {
            CreditKind k = kinds.get(i + listScroll);
            int ry = y + 34 + i * 14;
            boolean sel = !isNew && k.id.equals(selected);
            if (sel) {
                fill(g, x + 10, ry, 112, 13, VIO);
                fill(g, x + 11, ry + 1, 110, 11, HOVERV);
            }
            icon(g, k, x + 12, ry + 1, 0.6875f);
            String v = Bank.format(k.value);
            String name = k.name;
            while (sw(name) > 95 - sw(v) - 6 && name.length() > 1) name = name.substring(0, name.length() - 1);
            small(g, name, x + 25, ry + 4, sel ? 0xB58CFF : TEXT);
            small(g, v, x + 10 + 109 - sw(v), ry + 4, 0xFFD23A);
            hits.add(new Hit(x + 10, ry, 112, 13, () -> choose(k)));
        }
        if (kinds.size() > LIST_ROWS) {
            // Shows the last visible row number out of the total, with arrows where more rows lie
            // above or below; for 12 kinds scrolled by 3, it reads up-arrow "12 / 12".
            String more = (listScroll > 0 ? "\u25B2 " : "") + (listScroll + LIST_ROWS) + " / " + kinds.size() + (listScroll + LIST_ROWS < kinds.size() ? " \u25BC" : "");
            small(g, more, x + 10 + 112 - sw(more), y + 26, MUTED);
        }

        // The New key sits four pixels below the last visible row, so it moves up for short lists.
        int ny = y + 34 + Math.min(LIST_ROWS, kinds.size()) * 14 + 4;
        key(g, x + 10, ny, 54, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.new").getString(), TQ, true, this::startNew);
        // Delete is offered only for a saved kind. The id is captured now, so the action deletes
        // the kind that was shown when the key was armed.
        if (draft != null && !isNew) {
            String id = draft.id;
            key(g, x + 10, y + H - 24, 54, 13,
                    net.minecraft.network.chat.Component.m_237115_(arming("delete " + id) ? "gui.bsp_core.credit.admin.sure" : "gui.bsp_core.credit.admin.delete").getString(), BAD, true, () -> {
                        if (confirmed("delete " + id)) {
                            // Sets waiting, so the server's answer to the delete is treated as
                            // this player's reply; the form clears at once.
                            waiting = true;
                            host.send(new CreditAdminActionPacket(CreditAdminActionPacket.Action.DELETE, id, new CompoundTag()));
                            draft = null;
                            selected = null;
                        }
                    });
        }
    }

    // ------------------------------------------------- what the credit is

    private void form(GuiGraphics g, int x, int y) {
        CreditKind d = draft;
        int fx = x + X;
        int lx = fx + 34;
        // The title is cut to 184 pixels by the font's m_92834_ before it is drawn.
        g.m_280056_(host.font(), host.font().m_92834_(net.minecraft.network.chat.Component.m_237110_(isNew ? "gui.bsp_core.credit.admin.new_kind" : "gui.bsp_core.credit.admin.kind", d.name).getString(), 184), fx, y + 26, 0x19D3B0, false);
        if (!isNew) small(g, net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.id", d.id).getString(), fx, y + 37, OFF);

        if (isNew) {
            small(g, "Id", fx, y + 38, MUTED);
            inset(g, lx, y + 35, 106, 11);
        }

        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.name").getString(), fx, y + 49, MUTED);
        inset(g, lx, y + 46, 110, 11);

        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.value").getString(), fx, y + 63, MUTED);
        inset(g, lx, y + 60, 64, 11);
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.pieces").getString(), lx + 68, y + 63, MUTED);

        // The look: one swatch per dye colour, then the mark.
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.look").getString(), fx, y + 77, MUTED);
        net.minecraft.world.item.DyeColor[] dyes = net.minecraft.world.item.DyeColor.values();
        for (int i = 0; i < dyes.length; i++) {
            net.minecraft.world.item.DyeColor dye = dyes[i];
            int sx = lx + i * 9;
            int sy = y + 75;
            // The chosen dye gets a white surround one pixel larger than its swatch; -1 has every
            // bit set, which is opaque white.
            if (dye.m_41065_().equals(d.colour)) fill(g, sx - 1, sy - 1, 9, 9, -1);
            float[] c = dye.m_41068_();
            // Builds an opaque colour from the dye's three float components scaled to 0-255; for
            // example, 0.5 becomes 128.
            fill(g, sx, sy, 7, 7, 0xFF000000 | (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255));
            // Clicking a swatch writes straight into the draft; no box is involved.
            hits.add(new Hit(sx - 1, sy - 1, 9, 9, () -> d.colour = dye.m_41065_()));
        }

        int cx = lx;
        // Three mark choices: C, D, and no mark, which is stored as an empty string. Each chip is
        // lit when its stored value equals the draft's mark.
        for (String[] m : new String[][] { { "C", "C" }, { "D", "D" }, { "", net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.no_mark").getString() } }) {
            cx += chip(g, cx, y + 86, m[1], m[0].equals(d.mark), VIO, () -> d.mark = m[0]);
        }
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.mark_hint").getString(),
                cx + 2, y + 89, OFF);

        // A preview of the icon as the form currently describes it.
        fill(g, x + R - 18, y + 60, 18, 18, DIM);
        fill(g, x + R - 17, y + 61, 16, 16, 0xFF8B8B8B);
        // The preview sprite is skipped while the popover is open, because the popover frame
        // covers that spot.
        if (!pop) icon(g, d, x + R - 17, y + 61, 1.0f);

        // How long it is good for, in days and hours. Zero of both means it does not run out.
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.time").getString(), fx, y + 104, MUTED);
        inset(g, lx, y + 101, 24, 11);
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.days").getString(), lx + 27, y + 104, MUTED);
        inset(g, lx + 46, y + 101, 18, 11);
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.hours").getString(), lx + 67, y + 104, MUTED);
        // Unreadable input counts as -1, so a blank or garbled pair still lights No limit;
        // clicking the chip writes 0 into both boxes.
        boolean none = number(daysBox.m_94155_()) <= 0 && number(hoursBox.m_94155_()) <= 0;
        chip(g, lx + 90, y + 101, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.no_limit").getString(), none, VIO, () -> {
            daysBox.m_94144_("0");
            hoursBox.m_94144_("0");
        });

        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.clock").getString(), lx, y + 115, OFF);

        // Both the tick and its label toggle binding; the label's click area is 150 pixels wide.
        tick(g, fx, y + 126, d.bind, () -> d.bind = !d.bind);
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.bind").getString(), fx + 11, y + 127, TEXT);
        hits.add(new Hit(fx + 11, y + 125, 150, 9, () -> d.bind = !d.bind));

        // Where it spends — only a summary here; the popover is a click away.
        small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.spends").getString(), fx, y + 141, MUTED);
        // Opening the popover resets its scroll; mouseClicked then hides the form boxes through
        // setVisible.
        key(g, lx, y + 138, 32, 11, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.edit").getString(), TQ, true, () -> {
            pop = true;
            popScroll = 0;
        });
        int px = fx;
        List<String> chips = summary(d);
        for (int i = 0; i < chips.size(); i++) {
            String c = chips.get(i);
            int w = sw(c) + 11;
            // Chips flow from left to right; the first one that would pass the right edge is
            // replaced by a count of the rest, for example "+3" when three remain.
            if (px + w > x + R) {
                small(g, "+" + (chips.size() - i), px, y + 154, MUTED);
                break;
            }
            px += chip(g, px, y + 151, c, true, TQ, null);
        }
        if (chips.isEmpty()) small(g, ellipsis(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.nowhere").getString(), 204), fx, y + 154, RED);

        // The give command, unless a message is being shown in its place.
        String give = isNew ? give(idBox.m_94155_().isBlank() ? KitAdminTab.slug(nameBox.m_94155_()) : idBox.m_94155_()) : give(d.id);
        // A live message takes the command's place; otherwise the command is shown in an inset and
        // cut to fit.
        if (!answer(g, fx, y + 165, 204)) {
            inset(g, fx, y + 166, 204, 12);
            small(g, ellipsis(give, 198), fx + 3, y + 169, OFF);
        }

        key(g, fx, y + H - 24, 50, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.save").getString(), TQ, true, this::save);
        // Copy is disabled for an unsaved kind, since its id is not settled yet.
        key(g, fx + 54, y + H - 24, 58, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.copy").getString(), TQ, !isNew, this::copyGive);
        if (!isNew) {
            // The Tickets key shows the issued count. Pressing it clears the old tickets, so
            // render shows loading until takeTickets arrives.
            key(g, x + R - 70, y + H - 24, 70, 13,
                    net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.tickets", givenOf(d.id)).getString(), GOLD, true, () -> {
                        showTickets = true;
                        ticketScroll = 0;
                        tickets = null;
                        host.send(new CreditAdminActionPacket(CreditAdminActionPacket.Action.TICKETS, d.id, new CompoundTag()));
                    });
        }
    }

    /** Cuts a line to a pixel width instead of letting it run into the next thing. */
    private String ellipsis(String s, int max) {
        if (sw(s) <= max) return s;
        String t = s;
        while (t.length() > 1 && sw(t + "...") > max) t = t.substring(0, t.length() - 1);
        return t + "...";
    }

    /** Draws the current message, at most two lines, while it lasts; false when there is none. */
    private boolean answer(GuiGraphics g, int x, int y, int w) {
        // At most two lines are drawn: when wrapping yields three or more, the second line joins
        // the second and third and is cut with an ellipsis, and anything past the third is
        // dropped.
        if (message.isEmpty() || System.currentTimeMillis() >= noteUntil) return false;
        // Dark green behind good news, dark red behind a complaint.
        fill(g, x, y, w, 16, messageOk ? 0xFF14352A : 0xFF3A1A1A);
        List<String> lines = wrap(message, w - 6);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            String line = i == 1 && lines.size() > 2 ? ellipsis(lines.get(1) + " " + lines.get(2), w - 6) : lines.get(i);
            small(g, line, x + 3, y + 2 + i * 7, messageOk ? OK : RED);
        }
        return true;
    }

    /** The kind's spending rules, as the little tags the reader scans for. */
    private List<String> summary(CreditKind d) {
        // Each shop becomes its display name plus a count of its direct sub-shops, for example
        // "Market +2"; an unknown id shows as itself. Plots show with their count when the server
        // knows them.
        List<String> out = new ArrayList<>();
        for (String id : d.shops) {
            String name = id;
            int subs = 0;
            for (CreditAdminPacket.Shop s : shops) {
                if (s.id().equals(id)) name = s.name();
                if (s.parent().equals(id)) subs++;
            }
            out.add(name + (subs > 0 ? " +" + subs : ""));
        }
        if (d.anyPlot) out.add(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.any_plot_short").getString());
        for (String p : d.plots) {
            int n = 0;
            for (CreditAdminPacket.PlotName pn : plots) if (pn.name().equalsIgnoreCase(p)) n = pn.count();
            out.add(p + (n > 0 ? " \u00b7 " + n : ""));
        }
        if (d.teleports) out.add(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.teleports").getString());
        return out;
    }

    // ------------------------------------------------------- the scope editor

    private record Row(String name, String extra, boolean on, int indent, Runnable toggle) {}

    private List<Row> popRows() {
        CreditKind d = draft;
        List<Row> rows = new ArrayList<>();
        if (d == null) return rows;
        // The search text is trimmed and lowercased; the matches below lowercase the names they
        // test.
        String q = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(java.util.Locale.ROOT);

        // Only the shops and land tabs build rows; the teleports tab gets an empty list.
        if (popTab == 0) {
            for (CreditAdminPacket.Shop s : shops) {
                // Only shops with no listed parent start the tree. A shop whose parent is not in
                // the list, or is the shop itself, is shown at the top level rather than lost.
                if (!s.parent().isEmpty() && !s.parent().equals(s.id()) && shops.stream().anyMatch(o -> o.id().equals(s.parent()))) continue;
                addShop(rows, d, s, 0, q);
            }
        } else if (popTab == 1) {
            // The any-plot switch appears only when nothing is being searched.
            if (q.isEmpty()) rows.add(new Row(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.any_plot").getString(), "",
                    d.anyPlot, 0, () -> d.anyPlot = !d.anyPlot));
            // Lowercased names the server listed, so that the kind's own plots are not shown
            // twice.
            List<String> listed = new ArrayList<>();
            for (CreditAdminPacket.PlotName p : plots) {
                listed.add(p.name().toLowerCase(java.util.Locale.ROOT));
                // A search matches a plot's name or any of its servers, ignoring case.
                if (!q.isEmpty() && !p.name().toLowerCase(java.util.Locale.ROOT).contains(q)
                        && !p.servers().stream().anyMatch(sv -> sv.toLowerCase(java.util.Locale.ROOT).contains(q))) continue;
                rows.add(plotRow(d, p.name(), p.count(), p.servers()));
            }
            // Plots named on the kind that the server did not list are still shown.
            for (String p : d.plots) {
                if (listed.contains(p.toLowerCase(java.util.Locale.ROOT))) continue;
                if (!q.isEmpty() && !p.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
                rows.add(plotRow(d, p, 0, List.of()));
            }
        }
        return rows;
    }

    private Row plotRow(CreditKind d, String name, int count, List<String> servers) {
        // Toggling removes every case-insensitive match, or adds the name if none was there.
        boolean on = d.plots.stream().anyMatch(p -> p.equalsIgnoreCase(name));
        // A count of zero reads as not on this server; otherwise it uses singular or plural
        // wording, with the server names appended and cut to 100 pixels.
        String extra = count == 0 ? net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.not_here").getString()
                : net.minecraft.network.chat.Component.m_237110_(count == 1 ? "gui.bsp_core.credit.admin.plot" : "gui.bsp_core.credit.admin.plots", count).getString();
        // Name the servers the plot is on.
        if (count > 0 && !servers.isEmpty()) extra = ellipsis(net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.plots_on", extra, String.join(", ", servers)).getString(), 100);
        return new Row(name, extra, on, 0, () -> {
            if (!d.plots.removeIf(p -> p.equalsIgnoreCase(name))) d.plots.add(name);
        });
    }

    /** A shop and its sub-shops, indented beneath it; one already covered through a
     *  chosen parent is marked so. */
    private void addShop(List<Row> rows, CreditKind d, CreditAdminPacket.Shop s, int depth, String q) {
        // Depths 0 to 3 are listed. Deeper shops are left out, as is anything after more than 600
        // rows have been gathered.
        if (depth > 3 || rows.size() > 600) return;
        boolean viaParent = false;
        // Walks up the parent chain looking for a chosen ancestor. It stops at an empty parent, at
        // a parent that names itself, or at a parent id missing from the list, which yields an
        // empty string.
        for (String p = s.parent(); !p.isEmpty(); ) {
            if (d.shops.contains(p)) {
                viaParent = true;
                break;
            }
            String par = p;
            p = shops.stream().filter(x -> x.id().equals(par)).map(CreditAdminPacket.Shop::parent).findFirst().orElse("");
            if (p.equals(par)) break;
        }
        // A shop is listed when the search is empty or matches its lowercased name or its id. Its
        // children are visited either way, so a matching sub-shop still appears under a parent
        // that does not match.
        if (q.isEmpty() || s.name().toLowerCase(java.util.Locale.ROOT).contains(q) || s.id().contains(q)) {
            // The via-parent label takes precedence over the sub-shop label.
            String extra = viaParent ? net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.via_parent").getString() : depth > 0 ? net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.sub_shop").getString() : "";
            rows.add(new Row(s.name().isBlank() ? s.id() : s.name(), extra, d.shops.contains(s.id()),
                    depth, () -> {
                        // Toggling removes the id if it is present, or adds it otherwise.
                        if (!d.shops.remove(s.id())) d.shops.add(s.id());
                    }));
        }
        for (CreditAdminPacket.Shop c : shops) {
            if (c.parent().equals(s.id()) && !c.id().equals(s.id())) addShop(rows, d, c, depth + 1, q);
        }
    }

    private void popover(GuiGraphics g, int x, int y) {
        CreditKind d = draft;
        int px = x + X - 4;
        int py = y + 22;
        int pw = 212;
        int ph = 182;
        // A frame over the form; the empty hit swallows clicks meant for what lies beneath.
        fill(g, px - 1, py - 1, pw + 2, ph + 2, 0x99000000);
        fill(g, px, py, pw, ph, VIO);
        fill(g, px + 1, py + 1, pw - 2, ph - 2, BG);
        hits.add(new Hit(px, py, pw, ph, () -> {}));

        // A blank name shows as a question mark.
        small(g, net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.where", d.name.isBlank() ? "?" : d.name).getString(), px + 6, py + 5, 0xB58CFF);

        int tx = px + 6;
        // The land tab counts the chosen plots plus one for the any-plot switch.
        String[] tabs = {
                net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.tab_shops", d.shops.size()).getString(),
                net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.tab_land", d.plots.size() + (d.anyPlot ? 1 : 0)).getString(),
                net.minecraft.network.chat.Component.m_237115_(d.teleports ? "gui.bsp_core.credit.admin.tab_tp_on" : "gui.bsp_core.credit.admin.tab_tp").getString() };
        for (int i = 0; i < tabs.length; i++) {
            int t = i;
            // Switching tabs resets the scroll to the top.
            tx += chip(g, tx, py + 14, tabs[i], popTab == i, VIO, () -> {
                popTab = t;
                popScroll = 0;
            });
        }

        if (popTab == 2) {
            tick(g, px + 6, py + 32, d.teleports, () -> d.teleports = !d.teleports);
            small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.tp_line").getString(), px + 17, py + 33,
                    d.teleports ? 0xB58CFF : TEXT);
            // Clicking the label toggles as well, over a 180-pixel strip.
            hits.add(new Hit(px + 17, py + 31, 180, 9, () -> d.teleports = !d.teleports));
            int ly = py + 46;
            for (String line : wrap(net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.tp_hint").getString(), pw - 24)) {
                small(g, line, px + 17, ly, MUTED);
                ly += 8;
            }
        } else {
            inset(g, px + 6, py + 29, pw - 12, 12);
            // The search hint changes with the tab, because one box serves both lists.
            searchBox.m_257771_(net.minecraft.network.chat.Component.m_237115_(popTab == 0 ? "gui.bsp_core.credit.admin.search_shops" : "gui.bsp_core.credit.admin.search_plots").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
            List<Row> rows = popRows();
            popScroll = Math.max(0, Math.min(popScroll, rows.size() - POP_ROWS));
            for (int i = 0; i < Math.min(POP_ROWS, rows.size() - popScroll); i++) {
                Row r = rows.get(i + popScroll);
                int ry = py + 46 + i * 11;
                int ind = r.indent() * 8;
                tick(g, px + 6 + ind, ry, r.on(), r.toggle());
                String name = r.name();
                // Room for the name is the popover width minus margins, the indent, and the extra
                // note with a 4-pixel gap. The name is trimmed to fit, and the click area spans
                // that room.
                int room = pw - 26 - ind - (r.extra().isEmpty() ? 0 : sw(r.extra()) + 4);
                while (sw(name) > room && name.length() > 1) name = name.substring(0, name.length() - 1);
                small(g, name, px + 17 + ind, ry + 1, r.on() ? 0xB58CFF : TEXT);
                if (!r.extra().isEmpty()) small(g, r.extra(), px + pw - 10 - sw(r.extra()), ry + 1, MUTED);
                hits.add(new Hit(px + 17 + ind, ry - 1, room, 10, r.toggle()));
            }
            if (rows.isEmpty()) {
                small(g, net.minecraft.network.chat.Component.m_237115_(popTab == 0 ? "gui.bsp_core.credit.admin.no_shops" : "gui.bsp_core.credit.admin.no_plots").getString(), px + 8, py + 48, MUTED);
            }
            if (rows.size() > POP_ROWS) {
                int bh = 98;
                // The scrollbar thumb's height is proportional to the visible share, at least 6
                // pixels; for 18 rows it is 98 * 9 / 18 = 49. Its top moves linearly as the scroll
                // goes from 0 to rows - 9.
                int th = Math.max(6, bh * POP_ROWS / rows.size());
                int ty = py + 46 + (bh - th) * popScroll / Math.max(1, rows.size() - POP_ROWS);
                fill(g, px + pw - 6, py + 46, 3, bh, SLOT);
                fill(g, px + pw - 6, ty, 3, th, DIM);
            }
            // The land tab ends with the manual plot box and an Add key; the shops tab shows a
            // note instead.
            if (popTab == 1) {
                inset(g, px + 6, py + 148, 140, 12);
                key(g, px + 150, py + 148, 30, 12, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.add").getString(), TQ, true, this::addPlot);
            } else {
                small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.subs_come").getString(), px + 6, py + 151, OFF);
            }
        }
        // Done closes the popover; mouseClicked then restores the form boxes.
        key(g, px + pw - 44, py + ph - 18, 38, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.done").getString(), TQ, true, () -> pop = false);
    }

    private List<String> wrap(String text, int max) {
        // Greedy word wrap on single spaces; a word wider than max still gets a line to itself.
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : text.split(" ")) {
            String t = line.length() == 0 ? w : line + " " + w;
            if (sw(t) > max && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(w);
            } else {
                line = new StringBuilder(t);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    // --------------------------------------------- who was given this kind

    private void ticketList(GuiGraphics g, int x, int y) {
        CreditTicketsPacket t = tickets;
        int fx = x + X;
        g.m_280056_(host.font(), net.minecraft.network.chat.Component.m_237110_("gui.bsp_core.credit.admin.given", t.total()).getString(), fx, y + 26, 0x19D3B0, false);
        String[] heads = { net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.col_serial").getString(), net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.col_holder").getString(), net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.col_left").getString(), net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.col_time").getString() };
        // Column x offsets for the serial, holder, amount left and time.
        int[] cols = { 0, 41, 103, 133 };
        for (int i = 0; i < heads.length; i++) small(g, heads[i], fx + cols[i], y + 40, MUTED);
        fill(g, fx, y + 47, 204, 1, DIM);

        long now = System.currentTimeMillis();
        for (int i = 0; i < Math.min(TICKET_ROWS, t.rows().size() - ticketScroll); i++) {
            CreditTicketsPacket.Row r = t.rows().get(i + ticketScroll);
            int ry = y + 51 + i * 15;
            int sc;
            String state;
            boolean dead = false;
            // The states are tested in order: voided, spent, expired, unused, no limit, then time
            // left. The first three mark the row dead, which dims it and removes its Void key.
            if (r.voided()) {
                sc = TEXT;
                state = net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.state_voided").getString();
                dead = true;
            } else if (r.left() <= 0) {
                sc = TEXT;
                state = net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.state_spent").getString();
                dead = true;
            } else if (r.endsMs() > 0 && now >= r.endsMs()) {
                sc = TEXT;
                state = net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.state_expired").getString();
                dead = true;
            } else if (r.firstUseMs() <= 0) {
                sc = TEXT;
                state = net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.state_unused").getString();
            } else if (r.endsMs() <= 0) {
                sc = TEXT;
                state = net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.state_no_limit").getString();
            } else {
                long left = r.endsMs() - now;
                long h = left / 3_600_000L;
                // More than a day left shows days and hours; less shows hours and minutes. For
                // example, 30 hours reads "1 d 6 h" and 90 minutes reads "1 h 30 m". Under a day
                // left, the text turns gold.
                state = h >= 24 ? h / 24 + " d " + (h % 24) + " h" : h + " h " + (left / 60_000L % 60) + " m";
                sc = left < 86_400_000L ? 0xFFD23A : TEXT;
            }
            small(g, r.serial(), fx, ry + 3, OFF);
            String holder = r.holder().isEmpty() ? net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.unbound").getString() : r.holder();
            // An empty holder shows the unbound label in muted text.
            small(g, ellipsis(holder, 60), fx + 41, ry + 3, r.holder().isEmpty() ? MUTED : TEXT);
            small(g, Bank.format(r.left()), fx + 103, ry + 3, dead ? OFF : 0xFFD23A);
            small(g, state, fx + 133, ry + 3, dead ? OFF : sc);
            if (!dead) {
                String serial = r.serial();
                // Each live ticket is armed by its own serial, so arming one leaves the others
                // showing the void label.
                key(g, x + R - 26, ry, 26, 12,
                        net.minecraft.network.chat.Component.m_237115_(arming("void " + serial) ? "gui.bsp_core.credit.admin.sure" : "gui.bsp_core.credit.admin.void").getString(), BAD, true, () -> {
                            if (confirmed("void " + serial)) host.send(new CreditAdminActionPacket(CreditAdminActionPacket.Action.VOID, serial, new CompoundTag()));
                        });
            }
        }
        if (t.rows().isEmpty()) small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.no_tickets").getString(), fx, y + 54, MUTED);
        key(g, fx, y + H - 24, 40, 13, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.back").getString(), TQ, true, () -> showTickets = false);
        // The void hint shows only when no message is being shown.
        if (!answer(g, fx, y + 168, 204))
            small(g, net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.credit.admin.void_hint").getString(), fx + 46, y + H - 20, OFF);
    }
}
