package com.tortavik.bsp_core.client.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Geometry, hit testing and drawing of grid pages, with map view state remembered per host surface.
 */
public final class GridView {

    public record Placed(GridModel.Box box, int x, int y, int w, int h) {
        public boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** One map state cache per host surface, so hosts drawing the same page keep separate map views. */
    @SuppressWarnings("unchecked")
    private static final Map<GridModel.Box, MapView.State>[] MAPS = new Map[] {
        new WeakHashMap<>(), new WeakHashMap<>(), new WeakHashMap<>()};

    private GridView() {}

    /** The remembered view state of a map box on one host surface, created on first use. */
    public static MapView.State map(JourneyMapView.Host host, GridModel.Box b) {
        return MAPS[host.ordinal()].computeIfAbsent(b, k -> new MapView.State());
    }

    /**
     * The built-in map box on {@code host} that is currently taking typed characters, or null.
     */
    public static GridModel.Box mapTyping(JourneyMapView.Host host, GridModel.Page page) {
        for (GridModel.Box b : page.boxes) {
            // A map box takes typing only while JourneyMap is not showing it on that host.
            if (b.src.equals("map") && !JourneyMapView.shown(host, b) && MapView.takesKeys(map(host, b))) return b;
        }
        return null;
    }

    /**
     * Places the page's boxes in the area. With {@code flex}, an area more than twice as wide or tall as
     * the grid's aspect stacks the boxes in one row or column instead, in reading order, each sized by
     * its width or height (at least 2).
     */
    public static List<Placed> layout(GridModel.Page page, int x, int y, int w, int h, boolean flex) {
        List<Placed> out = new ArrayList<>();
        // k compares the area's aspect with the grid's. For a 12x8 grid (1.5), a 300x100 area
        // gives k = 2 and keeps the grid, while 400x100 gives about 2.67 and makes a single row.
        double k = (double) w / h / ((double) page.cols / page.rows);
        if (!flex || (k <= 2 && k >= 0.5) || page.boxes.isEmpty()) {
            double cw = (double) w / page.cols;
            double ch = (double) h / page.rows;
            for (GridModel.Box b : page.boxes) {
                int bx = x + (int) Math.round(b.x * cw);
                int by = y + (int) Math.round(b.y * ch);
                int bw = x + (int) Math.round((b.x + b.w) * cw) - bx;
                int bh = y + (int) Math.round((b.y + b.h) * ch) - by;
                // Each edge is rounded from its absolute grid position, so neighbours meet without
                // gaps. The 1 px inset on each side leaves a 2 px gutter between boxes.
                out.add(new Placed(b, bx + 1, by + 1, bw - 2, bh - 2));
            }
            return out;
        }
        boolean tall = k < 0.5;
        List<GridModel.Box> order = new ArrayList<>(page.boxes);
        order.sort((a, b2) -> a.y != b2.y ? Integer.compare(a.y, b2.y) : Integer.compare(a.x, b2.x));
        // The floor of 2 keeps one-cell boxes readable. For example, widths 1 and 4 get shares of
        // 2/6 and 4/6.
        double total = order.stream().mapToDouble(b -> Math.max(2, tall ? b.h : b.w)).sum();
        double pos = 0;
        for (GridModel.Box b : order) {
            double share = Math.max(2, tall ? b.h : b.w) / total;
            if (tall) {
                // Positions come from the running fraction, so rounding errors do not add up along
                // the strip.
                int by = y + (int) Math.round(pos * h);
                int bh = (int) Math.round(share * h);
                out.add(new Placed(b, x + 1, by + 1, w - 2, bh - 2));
            } else {
                int bx = x + (int) Math.round(pos * w);
                int bw = (int) Math.round(share * w);
                out.add(new Placed(b, bx + 1, y + 1, bw - 2, h - 2));
            }
            pos += share;
        }
        return out;
    }

    /** Draws one placed box: a map, the all-tags list, a notice for a missing tag, or a tag's screen. */
    public static void drawBox(GuiGraphics g, Placed p, int mx, int my, boolean tools) {
        GridModel.Box b = p.box();
        boolean hover = p.contains(mx, my);

        if (b.src.equals("map")) {
            Hud.rect(g, p.x(), p.y(), p.w(), p.h(), 0xFF05070A);
            // JourneyMap draws the box when it can; otherwise the built-in map does.
            if (!JourneyMapView.draw(g, b, p.x(), p.y(), p.w(), p.h(), tools ? mx : -1, tools ? my : -1)) {
                MapView.draw(g, p.x(), p.y(), p.w(), p.h(), map(JourneyMapView.host(), b), tools, mx, my);
            }
            Hud.outline(g, p.x() - 1, p.y() - 1, p.w() + 2, p.h() + 2,
                hover && tools ? 0xFF19D3B0 : 0xFF2A2F3A);
            return;
        }

        if (b.src.equals("all")) {
            allTags(g, p.x(), p.y(), p.w(), p.h());
            Hud.outline(g, p.x() - 1, p.y() - 1, p.w() + 2, p.h() + 2, 0xFF2A2F3A);
            return;
        }

        String id = b.tagId();
        CompoundTag tag = id == null ? null : tag(id);
        // A box with no tag id shows the empty notice. A tag id missing from the snapshot shows
        // the tag-again notice.
        if (tag == null) {
            Hud.rect(g, p.x(), p.y(), p.w(), p.h(), 0xC010151C);
            Hud.outline(g, p.x(), p.y(), p.w(), p.h(), 0xFF2A2F3A);
            String s = Hud.tr(id == null ? "gui.bsp_core.tracking.box_empty" : "gui.bsp_core.tracking.tag_again").getString();
            Hud.small(g, Hud.fitSmall(s, p.w() - 6),
                p.x() + p.w() / 2f - Math.min(Hud.smallWidth(s), p.w() - 6) / 2f, p.y() + p.h() / 2f - 3, 0xFF9AA3B5);
            return;
        }

        CompoundTag reading = ClientTracking.smoothed(id);
        Hud.rect(g, p.x(), p.y(), p.w(), p.h(), 0xFF05070A);
        if (RealScreens.draw(g, id, reading, p.x(), p.y(), p.w(), p.h())) {
            // The real screen fills the box; only an outline shows activity.
            if (reading.m_128471_("op")) {
                Hud.outline(g, p.x() - 1, p.y() - 1, p.w() + 2, p.h() + 2, hover && tools ? 0xFFE8EAF0 : 0xFF19D3B0);
            }
            return;
        }
        // Otherwise the shared panel renderer draws the tag.
        ModPanels.draw(g, p.x(), p.y(), p.w(), p.h(), tag, reading, reading.m_128471_("op"), hover && tools);
    }

    /** One line per tag: status lamp, name and, when wide enough, a progress or energy bar. */
    private static void allTags(GuiGraphics g, int x, int y, int w, int h) {
        Hud.rect(g, x, y, w, h, 0xF010151C);
        Hud.rect(g, x, y, w, 10, 0xFF0D1218);
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.all_tags").getString(), x + 4, y + 2, 0xFF19D3B0);
        ListTag tags = ClientTracking.view().m_128437_("tags", 10);
        for (int i = 0; i < tags.size(); i++) {
            int ry = y + 13 + i * 10;
            // Rows are 10 px apart starting at 13 px, and the list stops at the first row that
            // would not fit whole.
            if (ry + 9 > y + h) break;
            CompoundTag t = tags.m_128728_(i);
            CompoundTag r = ClientTracking.smoothed(t.m_128461_("id"));
            // A tag that is dormant or has no block gets a grey lamp. Only a working reading with
            // a block gets the accent colour.
            Hud.lamp(g, x + 6, ry + 4, 2, r.m_128445_("st") != 0 || !r.m_128441_("block") ? 0xFF565C6B
                : 0xFF19D3B0, true);
            Hud.small(g, Hud.fitSmall(Hud.tagName(t), w * 0.5f), x + 11, ry + 1, 0xFFE8EAF0);
            if (w > 110) {
                CompoundTag xr = r.m_128469_("x");
                // progress is used first, then the first procs entry as a percentage. -1 means
                // there is neither.
                float f = xr.m_128441_("progress") ? xr.m_128457_("progress")
                    : xr.m_128437_("procs", 3).isEmpty() ? -1 : xr.m_128437_("procs", 3).m_128763_(0) / 100f;
                // The energy bar shows only when there is no progress value, and feMax > 0 avoids
                // dividing by zero.
                if (r.m_128441_("feMax") && f < 0 && r.m_128454_("feMax") > 0) {
                    Hud.bar(g, x + (int) (w * 0.55), ry + 2, (int) (w * 0.45) - 6, 5,
                        (float) r.m_128454_("fe") / r.m_128454_("feMax"), 0xFFFFD23A);
                } else if (f >= 0) Hud.bar(g, x + (int) (w * 0.55), ry + 2, (int) (w * 0.45) - 6, 5, f, 0xFF19D3B0);
            }
        }
    }

    /**
     * This is a linear scan in which the first match wins. It returns null when the id is not in
     * the snapshot.
     */
    public static CompoundTag tag(String id) {
        ListTag tags = ClientTracking.view().m_128437_("tags", 10);
        for (int i = 0; i < tags.size(); i++) if (tags.m_128728_(i).m_128461_("id").equals(id)) return tags.m_128728_(i);
        return null;
    }
}
