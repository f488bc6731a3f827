// Stand-in for Minecraft's Style (colour, text styles, click and hover of a chat component): only the members bsp_core calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {
    static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
    /** EMPTY. */
    public static final Style f_131099_ = EMPTY;

    /** The colour: a ChatFormatting name like "gold" or "#RRGGBB"; null when unset. */
    final String color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    final ClickEvent clickEvent;
    final HoverEvent hoverEvent;

    Style(String color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** With a colour. */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color != null && color.m_126664_() ? color.m_126666_() : null, bold, italic, underlined, strikethrough,
                obfuscated, clickEvent, hoverEvent);
    }

    /** With an RGB colour. */
    public Style m_178520_(int rgb) {
        return new Style(String.format("#%06X", rgb & 0xFFFFFF), bold, italic, underlined, strikethrough, obfuscated,
                clickEvent, hoverEvent);
    }

    /** Underlined or not. */
    public Style m_131162_(Boolean on) {
        return new Style(color, bold, italic, on, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With a click action. */
    public Style m_131142_(ClickEvent click) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hoverEvent);
    }

    /** With a hover action. */
    public Style m_131144_(HoverEvent hover) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hover);
    }

    /** withFont: the font is the client's to draw with; the stand-in keeps none. */
    public Style m_131150_(net.minecraft.resources.ResourceLocation font) {
        return this;
    }

    /** This style with one formatting code applied (stand-in helper). */
    Style apply(ChatFormatting f) {
        switch (f) {
            case RESET: return EMPTY;
            case BOLD: return new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case ITALIC: return new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE: return m_131162_(true);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            default: return m_131140_(f);
        }
    }

    /** This style's set parts laid over base (stand-in helper). */
    Style over(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold,
                italic != null ? italic : base.italic, underlined != null ? underlined : base.underlined,
                strikethrough != null ? strikethrough : base.strikethrough,
                obfuscated != null ? obfuscated : base.obfuscated,
                clickEvent != null ? clickEvent : base.clickEvent, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    boolean isEmpty() {
        return equals(EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
                && Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough)
                && Objects.equals(s.obfuscated, obfuscated) && Objects.equals(s.clickEvent, clickEvent)
                && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }
}
