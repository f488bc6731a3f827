/*
 * Draws one tracked-block panel: draw sets a clip, paints the bevelled frame with panel, writes
 * the block name and then either an OPERATE badge or an eye icon. If block data is present, body
 * picks a layout from the reading's kind and builds it from slot, item, vbar, hbar, tanks and
 * fission. A non-zero state code then covers the body with a dimmed layer and the reason. All
 * panels share the mutable palette fields, so after glass(true) every later draw is translucent
 * until glass(false) is called.
 */
package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Panel rendering of a tracked block: header, per-kind body and state overlay. */
public final class ModPanels {
    private ModPanels() {}

    // Tracking-GUI palette. The mutable colours can be switched to a
    // translucent glass set while the fixed bar colours stay solid.
    private static final int PROGRESS = 0xFF36C636;
    private static final int ENERGY = 0xFFE03030;

    /**
     * Mutable palette shared by every panel; glass rewrites these in place, and the change lasts
     * until the next glass call.
     */
    private static int GREY = 0xFFC6C6C6;
    private static int LIGHT = 0xFFFFFFFF;
    private static int SHADE = 0xFF555555;
    private static int INK = 0xFF404040;
    private static int SLOT = 0xFF8B8B8B;
    private static int SLOT_D = 0xFF373737;

    /** Swap to translucent glass or back to the solid palette. */
    static void glass(boolean on) {
        // The glass set lowers the alpha byte of the fills and borders, while INK stays opaque so
        // text remains readable.
        if (on) {
            GREY = 0x8C0C1014;
            LIGHT = 0x9919D3B0;
            SHADE = 0x40000000;
            INK = 0xFFE8EAF0;
            SLOT = 0x66000000;
            SLOT_D = 0x66000000;
        } else {
            // These must equal the initial values, because draw compares GREY to 0xFFC6C6C6 to
            // tell which palette is active.
            GREY = 0xFFC6C6C6;
            LIGHT = 0xFFFFFFFF;
            SHADE = 0xFF555555;
            INK = 0xFF404040;
            SLOT = 0xFF8B8B8B;
            SLOT_D = 0xFF373737;
        }
    }

    public static void draw(GuiGraphics g, int x, int y, int w, int h, CompoundTag tag, CompoundTag reading,
            boolean operable, boolean hover) {
        // Clip so an overflowing panel (icons, slot grids, text) never draws
        // outside its box; the popout path uses its own scissor instead.
        boolean direct = !Popout.drawing;
        // The direct branch clips through GuiGraphics. The popout branch calls m_280262_ before
        // Popout.scissor and again before disabling the scissor, so the raw scissor brackets only
        // this panel's drawing.
        if (direct)
            g.m_280588_(x, y, x + w, y + h);
        else {
            g.m_280262_();
            Popout.scissor(x, y, w, h);
        }
        // The finally block always undoes the clip, even if some drawing step throws.
        try {
            panel(g, x, y, w, h);
            byte st = reading.m_128445_("st");
            // live needs both an OK state and block data; without it, an OK panel shows the
            // "reading" placeholder instead of a body.
            boolean live = st == 0 && reading.m_128441_("block");
            String name = Hud.tagName(tag);
            // 50 px are kept free on the right of the name for the badge or the eye.
            Hud.small(g, Hud.fitSmall(name, w - 50), x + 4, y + 3, INK);

            // The 42x9 badge sits 2 px from the right edge, and its label is right-aligned 4 px in
            // from that edge.
            if (operable && st == 0) {
                Hud.rect(g, x + w - 44, y + 2, 42, 9, 0xFF0E3A33);
                Hud.outline(g, x + w - 44, y + 2, 42, 9, 0xFF19D3B0);
                Hud.small(g, "OPERATE", x + w - 4 - Hud.smallWidth("OPERATE"), y + 3.5f, 0xFF19D3B0);
            } else
                eye(g, x + w - 11, y + 4, 0xFF555555);

            // The body is drawn whenever block data exists, even in a non-OK state, so the last
            // known contents stay visible under the dimming layer.
            if (reading.m_128441_("block"))
                body(g, x + 3, y + 12, w - 6, h - 15, reading);

            if (st != 0) {
                // Non-OK state: dim the body on a raised z layer and explain why.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 400);
                // The overlay tint follows the palette: translucent grey over the solid set, dark
                // tint over the glass set.
                Hud.rect(g, x + 1, y + 12, w - 2, h - 13, GREY == 0xFFC6C6C6 ? 0xA0C6C6C6 : 0xA00C1014);
                // Codes 1 to 4 have their own messages; any other non-zero code, such as 5 or -1,
                // shows the "waiting" text with the server name.
                String why = switch (st) {
                case 1 -> Hud.tr("gui.bsp_core.tracking.asleep").getString();
                case 2 -> Hud.tr("gui.bsp_core.tracking.gone").getString();
                case 3 -> Hud.tr("gui.bsp_core.tracking.no_access").getString();
                case 4 -> Hud.tr("gui.bsp_core.tracking.offline", tag.m_128461_("server")).getString();
                default -> Hud.tr("gui.bsp_core.tracking.waiting", tag.m_128461_("server")).getString();
                };
                Hud.small(g, Hud.fitSmall(why, w - 8), x + 4, y + h / 2f - 3, 0xFF7A2020);
                if (reading.m_128441_("liveMs")) {
                    // Minutes use integer division, so 150000 ms ago gives 2. A timestamp in the
                    // future clamps to 0.
                    long ago = Math.max(0, (System.currentTimeMillis() - reading.m_128454_("liveMs")) / 60000);
                    Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.tracking.last_seen", ago).getString(),
                            w - 8), x + 4, y + h / 2f + 5, INK);
                }
                g.m_280168_().m_85849_();
            } else if (!live)
                Hud.small(g, Hud.tr("gui.bsp_core.tracking.reading").getString(), x + 4, y + h / 2f - 3, INK);

            // The hover outline comes last so it sits over the body and any overlay.
            if (hover)
                Hud.outline(g, x, y, w, h, 0xFF19D3B0);
        } finally {
            if (direct)
                g.m_280618_();
            else {
                g.m_280262_();
                RenderSystem.disableScissor();
            }
        }
    }

    // ---------- primitives ----------

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The light top and left edges and the shaded bottom and right edges are painted over the
        // fill to give a raised bevel.
        Hud.rect(g, x, y, w, h, GREY);
        Hud.rect(g, x, y, w, 1, LIGHT);
        Hud.rect(g, x, y, 1, h, LIGHT);
        Hud.rect(g, x, y + h - 1, w, 1, SHADE);
        Hud.rect(g, x + w - 1, y, 1, h, SHADE);
    }

    private static void eye(GuiGraphics g, int x, int y, int c) {
        Hud.rect(g, x + 1, y + 1, 5, 1, c);
        Hud.rect(g, x, y + 2, 7, 1, c);
        Hud.rect(g, x + 1, y + 3, 5, 1, c);
        // One pixel in the middle of the eye is repainted in the panel colour to form the pupil.
        Hud.rect(g, x + 3, y + 2, 1, 1, GREY);
    }

    /**
     * Dark top and left edges with light bottom and right edges make the 18x18 slot look sunken.
     */
    private static void slot(GuiGraphics g, int x, int y) {
        Hud.rect(g, x, y, 18, 18, SLOT);
        Hud.rect(g, x, y, 18, 1, SLOT_D);
        Hud.rect(g, x, y, 1, 18, SLOT_D);
        Hud.rect(g, x + 17, y, 1, 18, LIGHT);
        Hud.rect(g, x, y + 17, 18, 1, LIGHT);
    }

    /** An item icon + count. */
    private static void item(GuiGraphics g, int x, int y, String id, int n) {
        Item it = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        // When the registry yields no item, nothing is drawn, not even the count.
        if (it == null)
            return;
        // The stack size is clamped to 1..999 so zero or negative counts still show an icon. The
        // count label uses the unclamped n.
        ItemStack st = new ItemStack(it, Math.max(1, Math.min(n, 999)));
        g.m_280480_(st, x, y);
        if (n > 1) {
            String s = Hud.compact(n);
            g.m_280168_().m_85836_();
            // The count text is drawn on a raised z layer so it is not hidden under the item icon.
            g.m_280168_().m_252880_(0, 0, 200);
            g.m_280056_(Hud.font(), s, x + 17 - Hud.font().m_92895_(s), y + 9, 0xFFFFFF, true);
            g.m_280168_().m_85849_();
        }
    }

    private static void vbar(GuiGraphics g, int x, int y, int w, int h, float f, int col) {
        Hud.rect(g, x, y, w, h, SHADE);
        // The fill covers the inner height h-2 and grows upward. For example, h=20 and f=0.5 give
        // fh=9, drawn from y+10. f is clamped to 0..1.
        int fh = Math.round((h - 2) * Math.max(0f, Math.min(1f, f)));
        Hud.rect(g, x + 1, y + h - 1 - fh, w - 2, fh, col);
    }

    private static void hbar(GuiGraphics g, int x, int y, int w, int h, float f, int col) {
        Hud.rect(g, x, y, w, h, SHADE);
        // Same clamp as vbar, but the fill grows left to right inside a 1 px border.
        Hud.rect(g, x + 1, y + 1, Math.round((w - 2) * Math.max(0f, Math.min(1f, f))), h - 2, col);
    }

    // ---------- per-kind bodies ----------

    private static void body(GuiGraphics g, int x, int y, int w, int h, CompoundTag r) {
        CompoundTag xr = r.m_128469_("x");
        String kind = r.m_128461_("kind");
        int right = x + w;

        // Stored energy gets a side bar; a Mek matrix shows its energy and
        // input/output stats in its own body instead.
        boolean energy = r.m_128441_("feMax") && r.m_128454_("feMax") > 0 && !kind.equals("mek_matrix");
        if (energy) {
            // The side bar is 6 px wide and at least 8 px tall; right moves in by 9 so the other
            // content leaves a gap before it.
            vbar(g, right - 7, y, 6, Math.max(8, h), (float) r.m_128454_("fe") / r.m_128454_("feMax"), ENERGY);
            right -= 9;
        }
        int inner = right - x;

        switch (kind) {
        case "mek_factory" -> {
            ListTag procs = xr.m_128437_("procs", 3);
            int n = procs.size();
            // Column width is inner/n clamped to 8..20. For example, inner=100 and n=3 give 33,
            // clamped to 20. Each 6 px bar is centred in its column.
            int colW = Math.max(8, Math.min(20, inner / Math.max(1, n)));
            for (int i = 0; i < n; i++)
                vbar(g, x + i * colW + colW / 2 - 3, y, 6, Math.max(8, h - (h > 40 ? 20 : 0)),
                        procs.m_128763_(i) / 100f, PROGRESS);
            // Panels taller than 40 px keep a bottom row of 18 px for items, which is why the bars
            // above are 20 px shorter.
            if (h > 40)
                items(g, x, y + h - 18, inner, 18, r);
            mode(g, x, y, inner, xr);
        }
        case "mek_machine", "bsp_machine" -> {
            // A 6 px progress strip runs on top, with the item grid and the mode lamp 8 px below
            // it.
            hbar(g, x, y, inner, 6, xr.m_128457_("progress"), PROGRESS);
            items(g, x, y + 8, inner, h - 8, r);
            mode(g, x, y + 8, inner, xr);
        }
        case "mek_fission" -> fission(g, x, y, inner, h, xr);
        case "mek_matrix" -> {
            double cap = xr.m_128459_("capacity");
            // A capacity of zero or less shows an empty bar instead of dividing by zero.
            hbar(g, x, y, inner, Math.min(14, Math.max(6, h / 3)),
                    cap > 0 ? (float) (xr.m_128459_("energy") / cap) : 0f, ENERGY);
            // The bar height is h/3 clamped to 6..14 (h=30 gives 10). The three text lines start 3
            // px below the bar and are 8 px apart.
            int ty = y + Math.min(14, Math.max(6, h / 3)) + 3;
            Hud.small(g, Hud.compact(xr.m_128459_("energy") / 2.5) + " / "
                    + Hud.compact(cap / 2.5) + " FE", x, ty, INK);
            Hud.small(g, "In " + Hud.compact(xr.m_128459_("in") / 2.5) + " FE/t",
                    x, ty + 8, 0xFF2A6A2A);
            Hud.small(g, "Out " + Hud.compact(xr.m_128459_("out") / 2.5) + " FE/t",
                    x, ty + 16, 0xFF8A2A2A);
        }
        default -> {
            // Tanks are stacked leftward from right, and the width they use is taken away from the
            // item grid.
            int used = tanks(g, right, y, h, r);
            items(g, x, y, inner - used, h, r);
        }
        }
    }

    private static void mode(GuiGraphics g, int x, int y, int w, CompoundTag xr) {
        // The lamp appears only when an "active" entry exists. It is green if either "active" or
        // "working" is true.
        if (xr.m_128441_("active"))
            Hud.lamp(g, x + w - 4, y + 3, 2, xr.m_128471_("active") || xr.m_128471_("working")
                    ? 0xFF3DFF6E : 0xFF8A2020, true);
    }

    /** Slot grid + items. */
    private static void items(GuiGraphics g, int x, int y, int w, int h, CompoundTag r) {
        ListTag items = r.m_128437_("items", 10);
        // The declared slot count is capped at 54, but the grid never shrinks below the number of
        // item entries. For example, 3 items with slots=100 give 54.
        int slots = Math.max(items.size(), Math.min(r.m_128451_("slots"), 54));
        int cols = Math.max(1, w / 18);
        // rows can be 0 when h < 18, in which case no slots or items are drawn.
        int rows = Math.max(0, h / 18);
        int shown = Math.min(slots, cols * rows);
        for (int i = 0; i < shown; i++)
            slot(g, x + (i % cols) * 18, y + (i / cols) * 18);
        // With more slots than fit, entries fill the grid in order; otherwise
        // each sits at its own slot index.
        int k = 0;
        for (int i = 0; i < items.size(); i++) {
            CompoundTag it = items.m_128728_(i);
            // If the declared slots exceed what fits, for example 27 slots with only 8 shown,
            // items take consecutive grid positions. Otherwise each item uses its own "s" index.
            int s = r.m_128451_("slots") > shown ? k++ : it.m_128448_("s");
            // Items whose position falls outside the shown grid are skipped.
            if (s < shown)
                item(g, x + (s % cols) * 18 + 1, y + (s / cols) * 18 + 1, it.m_128461_("id"), it.m_128451_("n"));
        }
    }

    /** Fluid/gas buffers, fill-scaled, to the right of the items. */
    private static int tanks(GuiGraphics g, int right, int y, int h, CompoundTag r) {
        ListTag fl = r.m_128437_("tanks", 10), gas = r.m_128469_("x").m_128437_("gas", 10);
        int used = 0;
        for (ListTag list : new ListTag[] { fl, gas })
            for (int i = 0; i < list.size() && used < 40; i++) {
                CompoundTag t = list.m_128728_(i);
                long max = t.m_128441_("max") ? t.m_128454_("max") : 0,
                     amount = t.m_128441_("mb") ? t.m_128451_("mb") : t.m_128454_("amount");
                // Tanks with no positive max are skipped and take no width.
                if (max <= 0) continue;
                used += 7;
                vbar(g, right - used, y, 6, Math.max(8, h), (float) amount / max,
                        list == fl ? 0xFF3A8BFF : 0xFFB0B0B0);
            }
        // A 2 px gap is added only when at least one bar was drawn; two tanks return 16.
        return used + (used > 0 ? 2 : 0);
    }

    /** The fission reactor: one coloured column per tank, filled by
     *  amount / max, followed by the state, temperature, damage and burn lines. */
    private static void fission(GuiGraphics g, int x, int y, int w, int h, CompoundTag xr) {
        ListTag tanks = xr.m_128437_("tanks", 10);
        // 70 px are kept for text. Each column is the share per tank minus a 3 px gap, clamped to
        // 6..14. For example, w=150 with 2 tanks gives 37, clamped to 14.
        int bw = Math.max(6, Math.min(14, (w - 70) / Math.max(1, tanks.size()) - 3)), tx = x;
        for (int i = 0; i < tanks.size(); i++) {
            CompoundTag t = tanks.m_128728_(i);
            int col = switch (t.m_128461_("role")) {
            case "fuel" -> 0xFF7AD04A;
            case "fluidCoolant", "gasCoolant" -> 0xFF3A8BFF;
            case "heatedCoolant" -> 0xFFD8D8D8;
            default -> 0xFF7A4A1A;
            };
            vbar(g, tx, y, bw, Math.max(10, h - 2),
                    t.m_128454_("max") > 0 ? (float) t.m_128454_("amount") / t.m_128454_("max") : 0f, col);
            tx += bw + 3;
        }
        // tx already includes 3 px after the last column, so the text starts 6 px after it.
        int lx = tx + 3;
        String[] lines = {
            Hud.tr(xr.m_128471_("active") ? "gui.bsp_core.tracking.mek.active"
                    : "gui.bsp_core.tracking.mek.idle").getString(),
            Hud.tr("gui.bsp_core.tracking.mek.temp", Math.round(xr.m_128459_("temp"))).getString(),
            Hud.tr("gui.bsp_core.tracking.mek.damage", xr.m_128454_("damage")).getString(),
            Hud.tr("gui.bsp_core.tracking.mek.burn",
                    String.format("%.1f", xr.m_128459_("burn"))).getString() };
        // A line is drawn only if its bottom (8i+7) fits in h. For example, h=20 shows the state
        // and temperature lines only.
        for (int i = 0; i < lines.length && 8 * i + 7 < h; i++)
            Hud.small(g, Hud.fitSmall(lines[i], x + w - lx), lx, y + 1 + 8 * i,
                    i == 0 ? (xr.m_128471_("active") ? 0xFF2A6A2A : 0xFF8A2020) : INK);
    }
}
