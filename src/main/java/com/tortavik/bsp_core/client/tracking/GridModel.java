package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * The client's working layout: pages of boxes, presets and the overlay pin.
 */
public final class GridModel {

    public static final int MAX_PAGES = 9, MAX_PRESETS = 10;
    public static final int MAX_BOXES = 64;
    public static final int MIN_COLS = 4, MAX_COLS = 32, MIN_ROWS = 3, MAX_ROWS = 24;

    public static final class Box {
        public int x, y, w, h;
        /** "tag:<id>", "all" or "map". */
        public String src = "";
        public Box(int x, int y, int w, int h, String src) { this.x = x; this.y = y; this.w = w; this.h = h; this.src = src; }

        boolean overlaps(Box o) {
            // Edges are half-open, so boxes that only share an edge do not overlap. For example,
            // x=0,w=2 and x=2,w=1 are both free.
            return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
        }

        public String tagId() { return src.startsWith("tag:") ? src.substring(4) : null; }
    }

    public static final class Page {
        public String name;
        public int cols = 12, rows = 8;
        public final List<Box> boxes = new ArrayList<>();

        public Page(String name) { this.name = name; }

        public boolean free(Box b, Box ignore) {
            // ignore lets a box that is being moved or resized be tested against the others but
            // not against itself.
            if (b.x < 0 || b.y < 0 || b.x + b.w > cols || b.y + b.h > rows) return false;
            for (Box o : boxes) if (o != ignore && o.overlaps(b)) return false;
            return true;
        }

        /** Clamp every box into the current grid size. */
        public void fit() {
            // Any box that stays starts inside the grid, so the shrink below leaves it at least
            // one cell unless its size was already smaller. This does not move the overlay pin.
            boxes.removeIf(b -> b.x >= cols || b.y >= rows);
            boxes.forEach(b -> {
                b.w = Math.min(b.w, cols - b.x);
                b.h = Math.min(b.h, rows - b.y);
            });
        }
    }

    public static final class Preset {
        public String name;
        public long saved;
        public final List<Page> pages = new ArrayList<>();
    }

    public static final List<Page> PAGES = new ArrayList<>();
    public static final List<Preset> PRESETS = new ArrayList<>();
    /**
     * pinCorner falls back to 1 both here and when a loaded pin has no corner.
     */
    public static int pinPage, pinBox, pinCorner = 1, pinSize;
    public static boolean pinOn;
    public static int current;

    private static CompoundTag loaded;  // layout content of the last apply
    private static CompoundTag sent;    // layout content of our last save, echoed back by the server
    private static long savedMs;

    private GridModel() {}

    /** Accept the layout riding in a fresh view snapshot — unless it is only our own save bouncing back. */
    public static void refresh() {
        CompoundTag layout = ClientTracking.view().m_128469_("layout");
        // Layouts are compared by full content. The non-empty check makes sure a layout is still
        // applied after clear, even when it is identical to the last one.
        if (layout.equals(loaded) && !PAGES.isEmpty()) return;
        // On our own echo, the content is only recorded. The pages are not re-read, so local edits
        // made since the save survive.
        if (sent != null && layout.equals(sent) && !PAGES.isEmpty()) {
            loaded = layout.m_6426_();
            sent = null;
            return;
        }
        // A save is on its way: for 2 s after it, don't adopt the older server copy over the local pages.
        if (sent != null && System.currentTimeMillis() - savedMs < 2000 && !PAGES.isEmpty()) return;
        loaded = layout.m_6426_();
        PAGES.clear();
        PAGES.addAll(readPages(layout.m_128437_("pages", 10)));
        if (PAGES.isEmpty()) PAGES.add(new Page("Page 1"));
        PRESETS.clear();
        ListTag presets = layout.m_128437_("presets", 10);
        for (int i = 0; i < presets.size(); i++) {
            CompoundTag p = presets.m_128728_(i);
            Preset q = new Preset();
            q.name = p.m_128461_("name");
            q.saved = p.m_128454_("saved");
            q.pages.addAll(readPages(p.m_128437_("pages", 10)));
            PRESETS.add(q);
        }
        CompoundTag pin = layout.m_128469_("pin");
        pinPage = pin.m_128451_("page");
        pinBox = pin.m_128451_("box");
        pinCorner = pin.m_128441_("corner") ? pin.m_128451_("corner") : 1;
        pinSize = pin.m_128451_("size");
        pinOn = pin.m_128471_("on");
        // PAGES is never empty at this point, so current lands in range.
        current = Math.max(0, Math.min(current, PAGES.size() - 1));
    }

    private static List<Page> readPages(ListTag list) {
        List<Page> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            Page page = new Page(p.m_128461_("name"));
            // A missing value defaults to 12, and values are clamped to 4..32, so 40 becomes 32.
            // Boxes are not fitted to the clamped size here.
            page.cols = Math.max(MIN_COLS, Math.min(MAX_COLS, p.m_128441_("cols") ? p.m_128451_("cols") : 12));
            page.rows = Math.max(MIN_ROWS, Math.min(MAX_ROWS, p.m_128441_("rows") ? p.m_128451_("rows") : 8));
            ListTag boxes = p.m_128437_("boxes", 10);
            for (int b = 0; b < boxes.size(); b++) {
                CompoundTag c = boxes.m_128728_(b);
                page.boxes.add(new Box(c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("w"), c.m_128451_("h"), c.m_128461_("src")));
            }
            out.add(page);
        }
        return out;
    }

    private static ListTag writePages(List<Page> pages) {
        ListTag list = new ListTag();
        for (Page page : pages) {
            CompoundTag p = new CompoundTag();
            p.m_128359_("name", page.name);
            p.m_128405_("cols", page.cols);
            p.m_128405_("rows", page.rows);
            ListTag boxes = new ListTag();
            for (Box b : page.boxes) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("x", b.x);
                c.m_128405_("y", b.y);
                c.m_128405_("w", b.w);
                c.m_128405_("h", b.h);
                c.m_128359_("src", b.src);
                boxes.add(c);
            }
            p.m_128365_("boxes", boxes);
            list.add(p);
        }
        return list;
    }

    /** The whole layout as a tag, as sent on save. */
    public static CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.m_128365_("pages", writePages(PAGES));
        ListTag presets = new ListTag();
        for (Preset q : PRESETS) {
            CompoundTag p = new CompoundTag();
            p.m_128359_("name", q.name);
            p.m_128356_("saved", q.saved);
            p.m_128365_("pages", writePages(q.pages));
            presets.add(p);
        }
        t.m_128365_("presets", presets);
        CompoundTag pin = new CompoundTag();
        pin.m_128405_("page", pinPage);
        pin.m_128405_("box", pinBox);
        pin.m_128405_("corner", pinCorner);
        pin.m_128405_("size", pinSize);
        pin.m_128379_("on", pinOn);
        t.m_128365_("pin", pin);
        return t;
    }

    /** Send the layout to the server, unless its packet is too big. */
    public static void save() {
        CompoundTag t = toTag();
        // Past 30000 bytes the save is refused with a message instead of sent.
        TrackerActionPacket packet = new TrackerActionPacket(4, "", "", t);
        // The size check runs before sent and savedMs are set, so a refused save leaves echo
        // tracking as it was.
        if (com.tortavik.bsp_core.network.BSPNetwork.sizeOf(packet, TrackerActionPacket::encode) > 30000) {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p != null) p.m_5661_(
                Component.m_237115_("message.bsp_core.tracking.layout_too_big").m_130940_(ChatFormatting.RED), true);
            return;
        }
        sent = t.m_6426_(); // recognize our save's echo whatever that snapshot carries along
        savedMs = System.currentTimeMillis();
        loaded = null; // next refresh reads the saved content from the echo
        BSPNetwork.CHANNEL.sendToServer(packet);
        WatchSet.update();
    }

    public static Page page() {
        // Callers always get a page, even right after clear.
        if (PAGES.isEmpty()) PAGES.add(new Page("Page 1"));
        current = Math.max(0, Math.min(current, PAGES.size() - 1));
        return PAGES.get(current);
    }

    public static void show(int index) {
        if (index >= 0 && index < PAGES.size() && index != current) {
            current = index;
            WatchSet.update();
        }
    }

    public static void next(int step) {
        // floorMod wraps both ways. For example, step -1 from page 0 of 3 lands on page 2.
        if (!PAGES.isEmpty()) show(Math.floorMod(current + step, PAGES.size()));
    }

    /** An independent deep copy of the pages. */
    public static List<Page> copy(List<Page> pages) {
        // The round trip through tags also clamps cols and rows, just as loading does.
        return readPages(writePages(pages));
    }

    /** A box is about to leave this page for good: keep the overlay pin pointing at the same tile, or off. */
    public static void removing(Page page, Box box) {
        // This must run while the box is still in the list, since the indices come from it. For
        // example, with the pin on box 3, removing box 1 moves the pin to box 2.
        int pi = PAGES.indexOf(page), bi = page.boxes.indexOf(box);
        if (pi == pinPage && bi >= 0) {
            if (bi == pinBox) pinOn = false;
            else if (bi < pinBox) pinBox--;
        }
    }

    /** Drop everything (leaving a world), so the next login gets a fresh refresh. */
    public static void clear() {
        PAGES.clear();
        PRESETS.clear();
        pinOn = false;
        loaded = null;
        sent = null;
        current = 0;
    }

    /** The overlay pin: the box to draw over other screens, or null. */
    public static Box pinned() {
        // Stale pin indices give null rather than an exception.
        if (!pinOn || pinPage < 0 || pinPage >= PAGES.size()) return null;
        Page p = PAGES.get(pinPage);
        return pinBox >= 0 && pinBox < p.boxes.size() ? p.boxes.get(pinBox) : null;
    }
}
