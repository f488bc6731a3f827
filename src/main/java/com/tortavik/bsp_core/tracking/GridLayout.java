package com.tortavik.bsp_core.tracking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Limits and cleaning for a grid layout: pages (each with its own cols x rows
 * size) holding non-overlapping boxes, saved presets of pages, and a pin.
 */
public final class GridLayout {

    public static final int MAX_PAGES = 9;
    public static final int MAX_PRESETS = 10;
    public static final int MAX_BOXES = 64;
    /** Cap on boxes across all pages of one clean. */
    public static final int MAX_TOTAL_BOXES = 400;
    public static final int MIN_COLS = 4, MAX_COLS = 32;
    public static final int MIN_ROWS = 3, MAX_ROWS = 24;
    /** Size of a page that has no saved size. */
    public static final int START_COLS = 12, START_ROWS = 8;

    private GridLayout() {}

    /** Clamp sizes, clamp boxes into their page, drop boxes that overlap an
     *  earlier box in their page, cap counts, clean names and box sources. */
    public static CompoundTag clean(CompoundTag in) {
        // One allowance for the whole clean: live pages and every preset's pages draw from the
        // same 400.
        int[] budget = {MAX_TOTAL_BOXES};
        BUDGET.set(budget);
        try {
            return cleanAll(in);
        } finally {
            // Cleared in finally so a thrown clean leaves no budget on this thread; with no budget
            // only the per-page cap applies.
            BUDGET.remove();
        }
    }

    /** The remaining total-box allowance, shared across every page of one clean. */
    private static final ThreadLocal<int[]> BUDGET = new ThreadLocal<>();

    private static CompoundTag cleanAll(CompoundTag in) {
        CompoundTag out = new CompoundTag();
        out.m_128365_("pages", cleanPages(in.m_128437_("pages", 10)));

        // Presets are capped and each one's pages are cleaned like the live ones.
        ListTag presets = new ListTag();
        ListTag inPresets = in.m_128437_("presets", 10);
        // Presets past the tenth are dropped; default names number by kept count, so "Preset 3" is
        // the third kept.
        for (int i = 0; i < inPresets.size() && presets.size() < MAX_PRESETS; i++) {
            CompoundTag preset = inPresets.m_128728_(i);
            CompoundTag clean = new CompoundTag();
            clean.m_128359_("name", TrackedTag.cleanName(preset.m_128461_("name"), "Preset " + (presets.size() + 1)));
            // A negative saved time becomes 0.
            clean.m_128356_("saved", Math.max(0L, preset.m_128454_("saved")));
            clean.m_128365_("pages", cleanPages(preset.m_128437_("pages", 10)));
            presets.add(clean);
        }
        out.m_128365_("presets", presets);

        CompoundTag pin = in.m_128469_("pin");
        CompoundTag cleanPin = new CompoundTag();
        // Pin indices are clamped to the caps, not to the pages and boxes actually kept.
        cleanPin.m_128405_("page", clamp(pin.m_128451_("page"), 0, MAX_PAGES - 1));
        cleanPin.m_128405_("box", clamp(pin.m_128451_("box"), 0, MAX_BOXES - 1));
        cleanPin.m_128405_("corner", clamp(pin.m_128451_("corner"), 0, 3));
        cleanPin.m_128405_("size", clamp(pin.m_128451_("size"), 0, 1));
        cleanPin.m_128379_("on", pin.m_128471_("on"));
        out.m_128365_("pin", cleanPin);
        return out;
    }

    private static ListTag cleanPages(ListTag in) {
        ListTag pages = new ListTag();
        for (int i = 0; i < in.size() && pages.size() < MAX_PAGES; i++) {
            CompoundTag page = in.m_128728_(i);
            // A missing size takes the start size; a present one is clamped, e.g. 40 cols becomes
            // 32 and 0 becomes 4.
            int cols = clamp(page.m_128441_("cols") ? page.m_128451_("cols") : START_COLS, MIN_COLS, MAX_COLS);
            int rows = clamp(page.m_128441_("rows") ? page.m_128451_("rows") : START_ROWS, MIN_ROWS, MAX_ROWS);
            CompoundTag cleanPage = new CompoundTag();
            cleanPage.m_128359_("name", TrackedTag.cleanName(page.m_128461_("name"), "Page " + (pages.size() + 1)));
            cleanPage.m_128405_("cols", cols);
            cleanPage.m_128405_("rows", rows);

            ListTag boxes = new ListTag();
            List<int[]> kept = new ArrayList<>(); // x, y, w, h
            ListTag inBoxes = page.m_128437_("boxes", 10);
            int[] budget = BUDGET.get();
            // Stops at 64 boxes on this page or when the shared allowance reaches zero.
            for (int b = 0; b < inBoxes.size() && boxes.size() < MAX_BOXES
                    && (budget == null || budget[0] > 0); b++) {
                CompoundTag box = inBoxes.m_128728_(b);
                // A box outside the page is clamped into its bounds.
                int x = clamp(box.m_128451_("x"), 0, cols - 1);
                int y = clamp(box.m_128451_("y"), 0, rows - 1);
                // Width and height are clamped after x and y, so with 12 cols, x 15 becomes 11 and
                // any w becomes 1.
                int w = clamp(box.m_128451_("w"), 1, cols - x);
                int h = clamp(box.m_128451_("h"), 1, rows - y);
                int[] rect = {x, y, w, h};
                // Drop a box that overlaps one already kept.
                if (kept.stream().anyMatch(k -> x < k[0] + k[2] && k[0] < x + w
                        && y < k[1] + k[3] && k[1] < y + h)) continue;
                kept.add(rect);
                // Only kept boxes spend the allowance; dropped overlaps cost nothing.
                if (budget != null) budget[0]--;
                CompoundTag clean = new CompoundTag();
                clean.m_128405_("x", x); clean.m_128405_("y", y);
                clean.m_128405_("w", w); clean.m_128405_("h", h);
                clean.m_128359_("src", cleanSource(box.m_128461_("src")));
                boxes.add(clean);
            }
            cleanPage.m_128365_("boxes", boxes);
            pages.add(cleanPage);
        }
        return pages;
    }

    /**
     * A box source survives only as exactly "map", "all", or "tag:" followed by
     * exactly 8 hex digits; anything else becomes "".
     */
    static String cleanSource(String src) {
        if (src.equals("map") || src.equals("all")) return src;
        // Length 12 is "tag:" plus 8 characters; both upper and lower case hex letters pass.
        if (src.startsWith("tag:") && src.length() == 12
                && src.substring(4).chars().allMatch(c -> Character.digit(c, 16) >= 0)) return src;
        return "";
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
