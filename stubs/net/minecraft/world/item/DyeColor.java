// Stand-in for Minecraft's DyeColor (the sixteen dye colours): only the members bsp_core calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

public enum DyeColor {
    WHITE("white", 0xFFFFFF),
    ORANGE("orange", 0xFF8800),
    MAGENTA("magenta", 0xDD44DD),
    LIGHT_BLUE("light_blue", 0x66AAFF),
    YELLOW("yellow", 0xFFEE22),
    LIME("lime", 0x88DD22),
    PINK("pink", 0xFF99BB),
    GRAY("gray", 0x555555),
    LIGHT_GRAY("light_gray", 0xAAAAAA),
    CYAN("cyan", 0x22AAAA),
    PURPLE("purple", 0x8833BB),
    BLUE("blue", 0x3344AA),
    BROWN("brown", 0x885533),
    GREEN("green", 0x558822),
    RED("red", 0xBB3333),
    BLACK("black", 0x222222);

    private final String name;
    private final int rgb;

    DyeColor(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    /** getName: the lower-case name ("light_blue"). */
    public String m_41065_() { return name; }

    /** The colour as red, green, blue in 0..1 (a plain tint; only drawing uses it). */
    public float[] m_41068_() {
        return new float[] {(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f};
    }

    /** byName: the colour called {@code name}, or {@code fallback}. */
    @Nullable
    public static DyeColor m_41057_(String name, @Nullable DyeColor fallback) {
        for (DyeColor c : values()) if (c.name.equals(name)) return c;
        return fallback;
    }
}
