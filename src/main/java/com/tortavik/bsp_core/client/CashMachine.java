package com.tortavik.bsp_core.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared drawing helpers: cached text layout, keys with labels scaled
 * down to fit, and single-line text squeezed to a width.
 */
final class CashMachine {
    private CashMachine() {}

    /** Most entries each layout cache keeps before dropping the least recently used. */
    private static final int CACHE = 256;

    /** Process-wide LRU caches; a layout depends only on its arguments. */
    private static final Map<Object, List<FormattedCharSequence>> LINES =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Object, List<FormattedCharSequence>> eldest) {
                    // The access-order flag (true) makes the eldest entry the one least recently
                    // read. Each cache therefore drops its least recently used layout once it
                    // holds a 257th.
                    return this.size() > CACHE;
                }
            };

    /**
     * The wrapped label lines, and the scale they were wrapped for and are drawn at.
     */
    private record KeyLayout(List<FormattedCharSequence> lines, float scale) {}

    /**
     * Evicts the same way as LINES. Neither cache key includes the font, so a layout cached under
     * one font is returned for any other.
     */
    private static final Map<Object, KeyLayout> KEYS =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Object, KeyLayout> eldest) {
                    return this.size() > CACHE;
                }
            };

    /** Wrapped lines of {@code text} at {@code maxW}, recomputed only when either changes. */
    static List<FormattedCharSequence> lines(Font font, Component text, int maxW) {
        // Keyed by the text and the width together.
        return LINES.computeIfAbsent(List.<Object>of(text, maxW), k -> font.m_92923_(text, maxW));
    }

    // --- key row ---

    static final int KEY = 0xFFEAE4D5;       // key face
    static final int KEY_HOVER = 0xFFF5F0E4; // hovered key face
    static final int KEY_EDGE = 0xFF9A9183;  // bottom shade of a key
    static final int KEY_TEXT = 0x2B2823;    // label of an enabled key
    static final int KEY_LOCKED = 0x8F877A;  // label of a disabled key
    static final int KEY_ON = 0xFF58F29A;    // selected key face
    static final int KEY_ON_HOVER = 0xFF7CF7B3;
    static final int KEY_ON_EDGE = 0xFF2E8B57;

    /** Line height in pixels. */
    static final int LINE = 9;

    static void key(GuiGraphics g, Font font, int x, int y, int w, int h, String label,
                    boolean enabled, boolean hover) {
        key(g, font, x, y, w, h, label, enabled, hover, false);
    }

    /**
     * A key with a 2px bottom shade, a hover colour, and an upper-cased
     * label that is wrapped and, if needed, scaled down to fit.
     * {@code selected} paints the key green.
     */
    static void key(GuiGraphics g, Font font, int x, int y, int w, int h, String label,
                    boolean enabled, boolean hover, boolean selected) {
        // Shade first, then the face over it, leaving the shade showing below.
        g.m_280509_(x, y, x + w, y + h + 2, selected ? KEY_ON_EDGE : KEY_EDGE);
        g.m_280509_(x, y, x + w, y + h,
                selected ? (hover ? KEY_ON_HOVER : KEY_ON) : (hover ? KEY_HOVER : KEY));
        // Leaves 3px of padding on each side of the label.
        int maxW = w - 6;
        // As many lines as the key's height holds, at least one.
        int maxLines = Math.max(1, Math.round(h / (float) LINE));
        // The key holds the label as given, so "ok" and "OK" are cached apart even though both lay
        // out the same upper-cased text.
        KeyLayout k = KEYS.computeIfAbsent(List.<Object>of(label, w, h), kk -> layOut(font, label.toUpperCase(Locale.ROOT), maxW, maxLines));
        List<FormattedCharSequence> ls = k.lines();
        float scale = k.scale();
        // The line pitch shrinks with the text: at scale 0.75 it is round(6.75) = 7px.
        int lh = Math.round(LINE * scale);
        // Centres the block vertically, then moves it 1px lower. For example, h 20 with two 9px
        // lines starts at y + 1 + 1.
        int ty = y + (h - ls.size() * lh) / 2 + 1;
        int colour = enabled ? KEY_TEXT : KEY_LOCKED;
        for (FormattedCharSequence line : ls) {
            // Each line is centred on its own scaled width, so lines of different length stay
            // centred.
            float lw = font.m_92724_(line) * scale;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2f - lw / 2, ty, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280649_(font, line, 0, 0, colour, false);
            g.m_280168_().m_85849_();
            ty += lh;
        }
    }

    /**
     * Starts at the scale that lets the longest word fit maxW, then shrinks by 0.05 until the
     * label fits maxLines. Once the scale is 0.5 or below it stops and keeps whatever line count
     * it has.
     */
    private static KeyLayout layOut(Font font, String label, int maxW, int maxLines) {
        float scale = 1f;
        int longest = 0;
        // Splits on single spaces only. An empty label gives longest 0 and keeps scale 1.
        for (String word : label.split(" ")) longest = Math.max(longest, font.m_92895_(word));
        // For example, a 60px word in 40px starts at scale 0.667.
        if (longest > maxW) scale = maxW / (float) longest;
        for (;;) {
            // Wraps at maxW / scale because the lines are drawn scaled. At maxW 40 and scale 0.8
            // it wraps at 50.
            List<FormattedCharSequence> ls = font.m_92923_(Component.m_237113_(label), (int) (maxW / scale));
            if (ls.size() <= maxLines || scale <= 0.5f) return new KeyLayout(ls, scale);
            scale -= 0.05f;
        }
    }

    // --- wrapped text ---

    /** Height of a wrapped block, 0 for empty text. */
    static int height(Font font, Component text, int maxW) {
        // Checked before wrapping, so empty text always counts as 0.
        return text.getString().isEmpty() ? 0 : lines(font, text, maxW).size() * LINE;
    }

    /** Draws {@code text} wrapped at {@code maxW}, returns the height used. */
    static int wrap(GuiGraphics g, Font font, Component text, int x, int y, int maxW, int colour) {
        int ty = y;
        for (FormattedCharSequence line : lines(font, text, maxW)) {
            g.m_280649_(font, line, x, ty, colour, false);
            ty += LINE;
        }
        return ty - y;
    }

    /** Draws {@code text} wrapped so that its block ends at {@code bottom}; returns the block's top. */
    static int wrapUp(GuiGraphics g, Font font, Component text, int x, int bottom, int maxW, int colour) {
        int h = height(font, text, maxW);
        // Nothing is drawn for empty text, and the top returned is then bottom itself.
        if (h > 0) wrap(g, font, text, x, bottom - h, maxW, colour);
        return bottom - h;
    }

    /** Draws {@code text} on one line, scaled down when wider than {@code maxW}. */
    static void fit(GuiGraphics g, Font font, String text, int x, int y, int maxW, int colour) {
        int w = font.m_92895_(text);
        if (w <= maxW) {
            g.m_280056_(font, text, x, y, colour, false);
            return;
        }
        float scale = maxW / (float) w;
        g.m_280168_().m_85836_();
        // Keeps the shrunken text centred in the 9px line: at scale 0.5 it moves down 2.25px.
        g.m_280168_().m_252880_(x, y + (LINE - LINE * scale) / 2, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Like {@link #fit}, but with the text ending at {@code right}. */
    static void fitRight(GuiGraphics g, Font font, String text, int right, int y, int maxW, int colour) {
        // Capped at maxW because fit shrinks wider text to exactly maxW, so the text still ends at
        // right.
        int w = Math.min(font.m_92895_(text), maxW);
        fit(g, font, text, right - w, y, maxW, colour);
    }

    /** Text wrapped at {@code maxW} and drawn at 0.75 scale; returns the height used. */
    static int smallWrap(GuiGraphics g, Font font, Component text, int x, int y, int maxW, int colour) {
        int ty = y;
        // Wraps at the unscaled width that fills maxW once drawn at 0.75. For example, 150 becomes
        // 200.
        for (FormattedCharSequence line : lines(font, text, Math.round(maxW / 0.75f))) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, ty, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1);
            g.m_280649_(font, line, 0, 0, colour, false);
            g.m_280168_().m_85849_();
            // 7 is the 9px line at 0.75 (6.75), rounded.
            ty += 7;
        }
        return ty - y;
    }

    /** {@code text} cut to {@code maxW} (ending in "...") when it is wider. */
    static String cut(Font font, String text, int maxW) {
        if (font.m_92895_(text) <= maxW) return text;
        // Leaves room for the three dots, and never asks for a negative width.
        return font.m_92834_(text, Math.max(0, maxW - font.m_92895_("..."))) + "...";
    }

    /** Scissors a rect given relative to the origin {@code (left, top)}. */
    static void clip(GuiGraphics g, int left, int top, int x, int y, int w, int h) {
        ScreenFit.scissor(g, left + x, top + y, left + x + w, top + y + h);
    }
}
