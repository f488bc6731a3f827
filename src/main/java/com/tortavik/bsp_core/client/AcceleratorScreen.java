package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.link.AcceleratorBlockEntity;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LinkActionPacket;
import com.tortavik.bsp_core.network.LinkViewPacket;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The intake's links between worlds. Every world involved gets a column, home sits at the top of its
 * own column, each link is a pip filed down its destination's column, and a curved thread joins home
 * to every pip. The thread's colour shows whether the link is delivering; a link that isn't live is
 * dashed. Hovering a pip shows its world and position.
 */
public class AcceleratorScreen extends Screen {

    private static final int W = 360, H = 206, TOP_ROW = 46, PIP = 8;
    private static final int BG = 0xF010151C, SLOT_BG = 0xFF0C0E12, DIM = 0xFF2A2F3A;
    private static final int LINE = 0xFF1F2430, TQ = 0xFF19D3B0, GOLD = 0xFFFFD23A;
    private static final int MUTED = 0x9AA3B5, TEXT = 0xE6EAF2, BAD = 0xFF6B5C, ION = 0xFF4FB8FF, GREEN = 0xFF58F29A;

    /**
     * One cache shared by all instances, holding the view of whichever block last sent one.
     */
    @Nullable private static LinkViewPacket view;

    private final BlockPos pos;
    private int ticks, selected = -1; // index into links

    public AcceleratorScreen(BlockPos pos) {
        super(Component.m_237115_("block.bsp_core.accelerator_intake"));
        this.pos = pos;
    }

    /**
     * The cache is replaced on every packet. An open screen for a different intake then gets null
     * from v() and shows only its frame until its own view arrives. A new screen opens only when
     * no intake screen is open and the packet is not a reply owed to a screen's own request.
     */
    public static void receive(LinkViewPacket msg) {
        view = msg;
        Minecraft mc = Minecraft.m_91087_();
        boolean reply = awaiting > 0 && msg.pos().equals(awaitingPos);
        if (reply)
            awaiting--;
        // refresh an open screen for this block; one showing another intake is left alone
        if (mc.f_91080_ instanceof AcceleratorScreen s && s.pos.equals(msg.pos()))
            s.take(msg);
        else if (!reply && !(mc.f_91080_ instanceof AcceleratorScreen)) {
            AcceleratorScreen fresh = new AcceleratorScreen(msg.pos());
            mc.m_91152_(fresh);
            fresh.take(msg);
        }
    }

    /** Replies still owed to requests an intake screen sent for awaitingPos. */
    private static int awaiting;
    @Nullable private static BlockPos awaitingPos;

    private void request(int action, int index) {
        if (!pos.equals(awaitingPos)) {
            awaitingPos = pos;
            awaiting = 0;
        }
        awaiting++;
        BSPNetwork.CHANNEL.sendToServer(new LinkActionPacket(pos, action, index));
    }

    /** Take a fresh view in place, dropping a selection that no longer exists. */
    private void take(LinkViewPacket msg) {
        // selected indexes the links list, so an index past the end of the new list is cleared.
        // The view itself was already cached by receive.
        if (selected >= msg.links().size())
            selected = -1;
    }

    /** The cached packet if it belongs to this block, else null. */
    @Nullable private LinkViewPacket v() {
        return view != null && view.pos().equals(pos) ? view : null;
    }

    private int left() { return (f_96543_ - W) / 2; }
    private int top() { return (f_96544_ - H) / 2; }

    @Override
    public boolean m_7043_() { return false; }

    /** Asks the server for a fresh view about once a second; closes once the block is gone. */
    @Override
    public void m_86600_() {
        if (f_96541_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(pos) instanceof AcceleratorBlockEntity)) {
            m_7379_();
            return;
        }
        // Every 20th tick, about once a second at the normal tick rate.
        if (++ticks % 20 == 0)
            request(0, 0);
    }

    /** The vanilla dimensions come first in this order, every other world follows by id. */
    private static final List<String> FIRST = List.of("minecraft:overworld", "minecraft:the_nether",
            "minecraft:the_end");
    /**
     * Home's world goes in first, so the list is never empty and always holds it. Repeated worlds
     * are skipped.
     */
    private static List<String> columns(LinkViewPacket v) {
        List<String> all = new ArrayList<>();
        all.add(v.world());
        for (LinkViewPacket.Link l : v.links())
            if (!all.contains(l.world()))
                all.add(l.world());
        // Known dimensions rank by their place in FIRST. Unknown ones rank as 99 and sort among
        // themselves by id. For example, mod:a, minecraft:the_end, minecraft:overworld sorts to
        // overworld, the_end, mod:a.
        all.sort((a, b) -> {
            int ia = FIRST.indexOf(a), ib = FIRST.indexOf(b);
            if (ia < 0 && ib < 0)
                return a.compareTo(b);
            return Integer.compare(ia < 0 ? 99 : ia, ib < 0 ? 99 : ib);
        });
        return all;
    }

    private static Component worldName(String id) {
        // When parsing gives null, the raw id is shown as text.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Component.m_237113_(id) : Links.worldName(ResourceKey
                .m_135785_(Registries.f_256858_, rl));
    }

    /**
     * Splits the 340 usable pixels evenly, and the max guards a count of zero. Three columns get
     * 113 each, with centres at 10 + i*113 + 56 from the left edge.
     */
    private int colW(int n) { return (W - 20) / Math.max(1, n); }
    private int colX(int n, int i) { return left() + 10 + i * colW(n) + colW(n) / 2; }

    /** Pip positions: home anchors its own column, each link files beneath its destination. */
    private int[][] pips(LinkViewPacket v, List<String> cols) {
        int n = cols.size();
        int[] count = new int[n];
        int[][] out = new int[v.links().size()][2];

        // Always found, since columns() puts home's world in the list.
        int home = cols.indexOf(v.world());

        count[home] = 1; // home owns the top slot of its own column
        for (int i = 0; i < v.links().size(); i++) {
            // Every link's world is in cols, so the max is only a guard against an index of -1.
            int c = Math.max(0, cols.indexOf(v.links().get(i).world()));
            out[i][0] = colX(n, c);
            // Slots sit 34 pixels apart, starting 22 below the top row. In home's column slot 0
            // belongs to home, so its first link lands at +56 instead of +22.
            out[i][1] = top() + TOP_ROW + 22 + count[c] * 34;
            count[c]++;
        }
        return out;
    }

    private int[] homePip(LinkViewPacket v, List<String> cols) {
        return new int[]{ colX(cols.size(), Math.max(0, cols.indexOf(v.world()))), top() + TOP_ROW + 22 };
    }

    private static Links.State state(LinkViewPacket.Link l) {
        Links.State[] all = Links.State.values();
        // Clamps a state ordinal outside this client's enum to the first or last state instead of
        // indexing out of bounds.
        return all[Math.max(0, Math.min(all.length - 1, l.state()))];
    }

    private static int stateColour(Links.State s) {
        return switch (s) {
            case DELIVERING -> GREEN;
            case IDLE -> 0xFF9AA3B5;
            default -> BAD;
        };
    }

    // ── drawing ───────────────────────────────────────────────────────────

    private void small(GuiGraphics g, Component text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1);
        g.m_280614_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private void smallCentred(GuiGraphics g, Component text, int cx, int y, int maxW, int colour) {
        float scale = 0.75F;
        int w = f_96547_.m_92852_(text);
        // Shrinks only to fit maxW and never below half size. A 200-pixel label given 100 pixels
        // gets 0.5 and still fits exactly; a wider one overflows.
        if (w * scale > maxW)
            scale = Math.max(0.5F, maxW / (float) w);
        g.m_280168_().m_85836_();
        // Shifting left by half the scaled width keeps the text centred on cx.
        g.m_280168_().m_252880_(cx - w * scale / 2, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** A filled square of the given size centred on the rounded (x, y). */
    private void dot(GuiGraphics g, double x, double y, int size, int colour) {
        // Taking size/2 before and (size+1)/2 after keeps odd sizes exact: size 3 spans x-1 to
        // x+2, three pixels.
        g.m_280509_((int) Math.round(x) - size / 2, (int) Math.round(y) - size / 2,
                (int) Math.round(x) + (size + 1) / 2, (int) Math.round(y) + (size + 1) / 2, colour);
    }

    private void button(GuiGraphics g, int x, int y, int w, String text, int colour, boolean on) {
        g.m_280509_(x, y, x + w, y + 12, SLOT_BG);
        int edge = on ? colour : DIM;
        g.m_280509_(x, y, x + w, y + 1, edge); // top
        g.m_280509_(x, y + 11, x + w, y + 12, edge); // bottom
        g.m_280509_(x, y, x + 1, y + 12, edge); // left
        g.m_280509_(x + w - 1, y, x + w, y + 12, edge); // right
        g.m_280168_().m_85836_();
        // 0.375 is half of the 0.75 text scale, which centres the label on the button.
        g.m_280168_().m_252880_(x + w / 2f - f_96547_.m_92895_(text) * 0.375F, y + 3, 0);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1);
        // A button that isn't on shows muted text. The colour's alpha byte is dropped for text, as
        // with the other labels here.
        g.m_280056_(f_96547_, text, 0, 0, on ? (colour & 0xFFFFFF) : MUTED, false);
        g.m_280168_().m_85849_();
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.accelerator." + key, args);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** A dotted quadratic bezier whose control point arches above both ends — the thread. Dashed
     *  for a link that isn't live. */
    private void curve(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, boolean dashed) {
        // Screen y grows downward, so a control point 18 pixels above the higher end bows the
        // thread upward.
        double cx = (x0 + x1) / 2.0, cy = Math.min(y0, y1) - 18;
        int steps = 28;
        // Running from 1 to 27 leaves no dot on either end point, where the pips sit. Dashing
        // skips even steps, leaving 14 of the 27 dots.
        for (int i = 1; i < steps; i++) {
            if (dashed && i % 2 == 0)
                continue;
            double t = i / (double) steps, u = 1 - t;
            double x = u * u * x0 + 2 * u * t * cx + t * t * x1;
            double y = u * u * y0 + 2 * u * t * cy + t * t * y1;
            dot(g, x, y, 2, colour);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int x = left(), y = top();
        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, TQ);
        g.m_280509_(x, y, x + W, y + H, BG);
        g.m_280056_(f_96547_, f_96539_.getString().toUpperCase(Locale.ROOT), x + 10, y + 8, 0x19D3B0, false);

        LinkViewPacket v = v();
        // Only the frame and title show until a view for this block is cached.
        if (v == null) { // not yet synced: just the frame
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // ── header band ──
        CashMachine.fit(g, f_96547_, tr("status", v.in(), v.out(), String.format("%,d", v.energy()),
                String.format("%,d", v.energyCap())).getString(), x + 10, y + 22, W - 20, MUTED);
        Component ring = v.formed() ? tr("links", v.links().size(), v.maxLinks()) : tr("unformed");
        CashMachine.fitRight(g, f_96547_, ring.getString(), x + W - 10, y + 8, 150, v.formed() ? 0x4FB8FF : BAD);

        // ── columns ──
        List<String> cols = columns(v);
        int n = cols.size(), cw = colW(n);
        for (int i = 0; i < n; i++) {
            int cx = colX(n, i);
            smallCentred(g, worldName(cols.get(i)), cx, y + TOP_ROW - 10, cw - 6, MUTED);
            if (i > 0)
                g.m_280509_(x + 10 + i * cw, y + TOP_ROW, x + 10 + i * cw + 1, y + H - 52, LINE);
        }
        g.m_280509_(x + 10, y + TOP_ROW - 1, x + W - 10, y + TOP_ROW, LINE);

        // ── threads, then pips (home first so links draw over its ring) ──
        int[] home = homePip(v, cols);
        // at[i] matches v.links().get(i), the same index that selected and the unlink packet use.
        int[][] at = pips(v, cols);
        for (int i = 0; i < at.length; i++) {
            Links.State s = state(v.links().get(i));
            boolean on = s == Links.State.DELIVERING;
            curve(g, home[0], home[1], at[i][0], at[i][1], on ? ION : 0xFF7A6F7A, !s.live());
        }
        dot(g, home[0], home[1], 10, GOLD);
        dot(g, home[0], home[1], 6, GOLD);
        smallCentred(g, tr("here"), home[0], home[1] + 7, cw - 6, 0xFFD23A);

        List<Component> hover = null;
        for (int i = 0; i < at.length; i++) {
            LinkViewPacket.Link l = v.links().get(i);
            Links.State s = state(l);
            // The hover box is 14 pixels square around the pip. Clicks use a taller box that also
            // covers the labels.
            boolean sel = i == selected, isOver = over(mouseX, mouseY, at[i][0] - 7, at[i][1] - 7, 14, 14);
            int edge = s == Links.State.DELIVERING ? ION : (s.live() ? 0xFF9AA3B5 : 0xFF7A6F7A);
            // A selected or hovered pip grows by 4 pixels. The inner square in the background
            // colour turns it into a ring.
            dot(g, at[i][0], at[i][1], 8 + (sel || isOver ? 4 : 0), sel ? GOLD : edge);
            dot(g, at[i][0], at[i][1], 4 + (sel || isOver ? 4 : 0), sel ? GOLD : BG);
            // the link's coordinates, then its state
            smallCentred(g, Component.m_237113_(l.pos().m_123341_() + " " + l.pos().m_123342_() + " "
                    + l.pos().m_123343_()), at[i][0], at[i][1] + 7, cw - 6, TEXT);
            Component stateText = s == Links.State.DELIVERING ? tr("rate", l.rate()) : Component.m_237115_(s.key());
            smallCentred(g, stateText, at[i][0], at[i][1] + 15, cw - 6, stateColour(s) & 0xFFFFFF);
            if (isOver)
                hover = List.of(Component.m_237113_(worldName(l.world()).getString() + " "
                                + l.pos().m_123341_() + ", " + l.pos().m_123342_() + ", " + l.pos().m_123343_()),
                        Component.m_237115_(s.key()).m_130946_(s == Links.State.DELIVERING
                                ? ", " + tr("rate", l.rate()).getString() : ""));
        }

        // ── what the links carry ──
        MutableComponent carries;
        if (v.powers().isEmpty())
            carries = tr("carries_none");
        else {
            MutableComponent list = Component.m_237119_();
            TotemUpgrades.Buff[] buffs = TotemUpgrades.Buff.values();
            boolean first = true;
            for (LinkViewPacket.Power p : v.powers()) {
                // Skips ordinals outside this client's Buff table. Because first is set only after
                // a kept entry, a skipped entry never leaves a comma at the front.
                if (p.ordinal() < 0 || p.ordinal() >= buffs.length)
                    continue; // skip ordinals this client doesn't know
                if (!first)
                    list.m_130946_(", ");
                first = false;
                list.m_7220_(Component.m_237115_(buffs[p.ordinal()].translationKey()))
                        .m_130946_(" " + TotemUpgrades.roman(p.level()));
            }
            carries = tr("carries", list);
        }
        CashMachine.fit(g, f_96547_, carries.getString(), x + 10, y + H - 46, W - 20,
                v.powers().isEmpty() ? MUTED : 0xFFD23A);
        CashMachine.fit(g, f_96547_, tr("hint").getString(), x + 10, y + H - 35, W - 20, 0x5A6272);

        // ── footer buttons: unlink (needs a selection), wake, done ──
        int ky = y + H - 20;
        button(g, x + 10, ky, 62, tr("unlink").getString(), BAD, selected >= 0);
        button(g, x + 76, ky, 62, tr("wake").getString(), ION, true);
        button(g, x + W - 72, ky, 62, tr("done").getString(), TQ, true);

        if (hover != null)
            g.m_280666_(f_96547_, hover, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // ── input ─────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int x = left(), y = top();
        LinkViewPacket v = v();

        if (v == null)
            return super.m_6375_(mx, my, button);

        // a pip's hit box also covers its two labels
        List<String> cols = columns(v);
        int[][] at = pips(v, cols);
        // Pips are tested before the buttons, so a pip's box overlapping a button takes the click.
        for (int i = 0; i < at.length; i++)
            if (over(mx, my, at[i][0] - 7, at[i][1] - 7, 14, 24)) {
                selected = selected == i ? -1 : i;
                return true;
            }

        int ky = y + H - 20;
        // Unlink does nothing without a selection. It sends the selected index and clears the
        // selection at once.
        if (over(mx, my, x + 10, ky, 62, 12) && selected >= 0) {
            request(2, selected);
            selected = -1;
            return true;
        }
        if (over(mx, my, x + 76, ky, 62, 12)) {
            request(1, 0);
            return true;
        }
        if (over(mx, my, x + W - 72, ky, 62, 12)) {
            m_7379_();
            return true;
        }

        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 256) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
