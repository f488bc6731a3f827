package com.tortavik.bsp_core.shop;

import net.minecraft.util.StringRepresentable;

/**
 * A vendor stall's visual skin, selected through a block-state property.
 *
 * <p>{@code stockLamp}/{@code openLamp}: the lamp box per state;
 * {@code item} and {@code displayItem}: item placements in model pixels
 * (x, y, z).</p>
 */
public enum StallSkin implements StringRepresentable {
    /**
     * Block entities save the ordinal and menus send it. Reordering or inserting constants
     * therefore changes every saved skin, so new skins go at the end.
     */
    FANTASY("fantasy",
            new float[] {0, 13.25f, 2, 15.25f, -0.5f},      // stockLamp
            new float[] {14, 13.25f, 16, 15.25f, -0.5f},    // openLamp
            new float[] {8, 16.25f, 6}, 0.40f, false,
            new float[] {8, 17, 8}, 0.875f),
    SCIFI("scifi",
            new float[] {3, 8.5f, 5, 10.5f, 1},
            new float[] {6, 8.5f, 8, 10.5f, 1},
            new float[] {8, 17.25f, 8}, 0.45f, true,
            new float[] {8, 17.5f, 8}, 0.875f),
    STEAMPUNK("steampunk",
            new float[] {1.5f, 8.25f, 3.5f, 10.25f, 1.25f},
            new float[] {6, 8.25f, 8, 10.25f, 1.25f},
            new float[] {5.5f, 16.25f, 6.25f}, 0.375f, true,
            new float[] {8, 12.25f, 8}, 0.688f),
    VANILLA("vanilla",
            new float[] {0, 14, 2, 16, 0.5f},
            new float[] {14, 14, 16, 16, 0.5f},
            new float[] {8, 16.5f, 7}, 0.45f, false,
            new float[] {8, 18.5f, 8}, 0.875f),
    NETHER("nether",
            new float[] {0.25f, 13, 2.25f, 15, 1.5f},
            new float[] {13.75f, 13, 15.75f, 15, 1.5f},
            new float[] {8, 16.75f, 8.5f}, 0.45f, true,
            new float[] {8, 16.5f, 7.5f}, 0.812f),
    YATAI("yatai",
            new float[] {0.5f, 13, 2, 15, 1.25f},
            new float[] {14, 13, 15.5f, 15, 1.25f},
            new float[] {8, 16, 8}, 0.40f, true,
            new float[] {8, 12.5f, 7}, 0.688f),
    NAUTICAL("nautical",
            new float[] {3, 8, 5, 10, 4.25f},
            new float[] {11, 8, 13, 10, 4.25f},
            new float[] {8, 16.25f, 7}, 0.45f, true,
            new float[] {8, 16, 7}, 0.875f),
    ARCANE("arcane",
            new float[] {2, 8, 4, 10, 2},
            new float[] {12, 8, 14, 10, 2},
            new float[] {8, 17.75f, 8.5f}, 0.45f, true,
            new float[] {8, 16.5f, 8}, 0.75f);

    public final String id;
    public final float[] stockLamp;
    public final float[] openLamp;
    /**
     * x, y, z in model pixels, 16 per block.
     */
    public final float[] item;
    /** The stall item's render scale, tuned per skin. */
    public final float itemScale;
    public final boolean lit;
    /** The stall display's item placement for this skin; y sets the
     *  display's default height. */
    public final float[] displayItem;
    /** The display item's baseline size as a fraction of a vanilla item. */
    public final float displayScale;

    StallSkin(String id, float[] stockLamp, float[] openLamp, float[] item, float itemScale, boolean lit, float[] displayItem, float displayScale) {
        this.id = id;
        this.stockLamp = stockLamp;
        this.openLamp = openLamp;
        this.item = item;
        this.itemScale = itemScale;
        this.lit = lit;
        this.displayItem = displayItem;
        this.displayScale = displayScale;
    }

    public StallSkin next() {
        StallSkin[] all = values();
        // Wraps around, so ARCANE goes to FANTASY.
        return all[(ordinal() + 1) % all.length];
    }

    public static StallSkin byId(String id) {
        for (StallSkin s : values()) if (s.id.equals(id)) return s;
        // An unknown id falls back to VANILLA rather than failing.
        return VANILLA;
    }

    @Override
    public String m_7912_() {
        // This is the block-state value, so ids must be unique and lowercase.
        return id;
    }
}
