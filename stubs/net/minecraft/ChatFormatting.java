// Stand-in for Minecraft's ChatFormatting (chat colours and styles): only the members bsp_core calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK(0, 0x000000),
    DARK_BLUE(1, 0x0000AA),
    DARK_GREEN(2, 0x00AA00),
    DARK_AQUA(3, 0x00AAAA),
    DARK_RED(4, 0xAA0000),
    DARK_PURPLE(5, 0xAA00AA),
    GOLD(6, 0xFFAA00),
    GRAY(7, 0xAAAAAA),
    DARK_GRAY(8, 0x555555),
    BLUE(9, 0x5555FF),
    GREEN(10, 0x55FF55),
    AQUA(11, 0x55FFFF),
    RED(12, 0xFF5555),
    LIGHT_PURPLE(13, 0xFF55FF),
    YELLOW(14, 0xFFFF55),
    WHITE(15, 0xFFFFFF),
    OBFUSCATED(-1, null),
    BOLD(-1, null),
    STRIKETHROUGH(-1, null),
    UNDERLINE(-1, null),
    ITALIC(-1, null),
    RESET(-1, null);

    private final int id;
    private final Integer color;

    ChatFormatting(int id, Integer color) {
        this.id = id;
        this.color = color;
    }

    /** The colour with that id (0-15), or null. */
    public static ChatFormatting m_126647_(int id) {
        for (ChatFormatting f : values()) if (f.id == id && id >= 0) return f;
        return null;
    }

    /** The entry with that name ("dark_aqua", any case), or null. */
    public static ChatFormatting m_126657_(String name) {
        if (name == null) return null;
        for (ChatFormatting f : values()) if (f.m_126666_().equalsIgnoreCase(name.trim())) return f;
        return null;
    }

    /** The id: 0-15 for colours, -1 otherwise. */
    public int m_126656_() {
        return id;
    }

    /** True for the sixteen colours. */
    public boolean m_126664_() {
        return color != null;
    }

    /** The RGB value of a colour, or null. */
    public Integer m_126665_() {
        return color;
    }

    /** The lower-case name, e.g. "dark_aqua". */
    public String m_126666_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** True for the text styles (bold, italic ...), false for colours and reset (stand-in helper). */
    public boolean isFormat() {
        return color == null && this != RESET;
    }
}
