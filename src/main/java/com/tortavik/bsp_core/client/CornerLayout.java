package com.tortavik.bsp_core.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One placement rule for the status tiles in a screen corner: tiles are laid
 * left to right from the margin, skipping past any obstacle, and wrap to a new
 * row below once a row would run past half the screen width.
 */
public final class CornerLayout {
    private CornerLayout() {}

    /**
     * The {@code slot}-th tile's top-left, after placing the tiles before it.
     * If the rows run off the bottom of the screen the tile falls back to the
     * margin corner — legibility over off-screen.
     */
    public static int[] place(List<int[]> obstacles, int screenWidth, int screenHeight,
                              int slot, int w, int h, int gap, int margin) {
        // A copy, so the caller's list is untouched; each placed tile joins it as an obstacle.
        List<int[]> blocked = new ArrayList<>(obstacles);
        int x = margin, y = margin;
        // A row may not run past half the screen, but always fits at least one tile.
        int limit = Math.max(margin + w, screenWidth / 2);
        for (int i = 0; ; ) {
            int[] hit = overlap(blocked, x, y, w, h);
            if (hit != null) {
                // Rectangles are {x, y, w, h}; jumping past the obstacle's right edge means x
                // strictly grows until the row wraps.
                x = hit[0] + hit[2] + gap;
            } else if (i == slot) {
                return new int[]{x, y};
            } else {
                blocked.add(new int[]{x, y, w, h});
                i++;
                x += w + gap;
            }
            // Example: width 320, margin 4, w 20 and gap 2 give limit 160 and seven tiles per row,
            // the last at x = 136.
            if (x + w > limit) {
                x = margin;
                y += h + gap;
                // This fallback corner may overlap an obstacle or an earlier tile.
                if (y + h > screenHeight) return new int[]{margin, margin};
            }
        }
    }

    private static int[] overlap(List<int[]> blocked, int x, int y, int w, int h) {
        for (int[] b : blocked) {
            if (x < b[0] + b[2] && x + w > b[0] && y < b[1] + b[3] && y + h > b[1]) return b;
        }
        return null;
    }
}
