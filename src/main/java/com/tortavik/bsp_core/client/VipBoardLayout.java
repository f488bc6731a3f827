/*
 * Computes the positions and font sizes of a VIP board's parts (banner text, optional dots row,
 * tile grid and footer with an optional link key) for a panel w by h, scaling every size by u. The
 * banner is measured first to fix where content starts, then the footer to fix where it ends, and
 * the tile rows fill the band between them. Text is wrapped with the same font used to draw it and
 * shrinks in 10% steps to fit its line limit before being cut. The record carries the results to
 * the drawing code, and onKey hit-tests the key rectangle.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Where the VIP board's widgets sit inside the panel. Measured with the same font,
 * and the same wrapping, that draws them; all sizes scale with {@code u}.
 */
public record VipBoardLayout(float bannerBottom, List<FormattedCharSequence> topLines, float topPx, float dotsY,
        float footTop, List<FormattedCharSequence> bottomLines, float bottomPx,
        float[] key, Component keyText, float keyPx,
        float tilesTop, float tilesBottom, int rows, float tile, float rowH) {

    /**
     * Matches an ampersand followed by one colour or format character, in either case.
     */
    private static final Pattern CODES = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    public static final float LEADING = 1.15f;

    /** Turns {@code &} colour and format codes into section-sign codes. */
    public static String colours(String s) {
        // "&a" becomes "§a" and "&L" becomes "§l".
        return CODES.matcher(s).replaceAll(m -> "\u00a7" + m.group(1).toLowerCase(Locale.ROOT));
    }

    public static boolean hasLink(ScoreScreenBlockEntity.VipTexts texts) {
        return !texts.link().isEmpty() && ScoreScreenBlockEntity.validLink(texts.link());
    }

    public static VipBoardLayout of(Font font, Style style, ScoreScreenBlockEntity.VipTexts texts,
            Component title, float w, float h, float u, boolean dots) {
        boolean message = !texts.top().isEmpty();

        // Banner; the text shrinks to fit its line limit before it is cut.
        Component top = message ? Component.m_237113_(colours(texts.top())).m_130948_(style)
                : title.m_6881_().m_130948_(style);
        // A custom message uses 10u text on up to two lines; the title uses 13u on one line.
        float topPx = message ? 10 * u : 13 * u;
        var banner = wrap(font, top, topPx, w - 16 * u, message ? 2 : 1, 5 * u);

        // With u = 1 and a single 13-pixel title line: 2 + 4 + 13 * 1.15 + 3 = 23.95.
        float bannerBottom = 2 + 4 * u + banner.lines.size() * banner.px * LEADING + 3 * u;
        float dotsY = dots ? bannerBottom + 2 * u : -1;
        // A value of -1 in dotsY means no dots row, and content then starts 3u below the banner
        // instead of 6u below the dots.
        float contentTop = dots ? dotsY + 6 * u : bannerBottom + 3 * u;

        // Tiles stop above the footer, which holds the link key and the bottom message.
        float[] key = null;
        Component keyText = Component.m_237119_();
        float keyPx = 9 * u;
        float kw = 0;
        float kh = 14 * u;
        if (hasLink(texts)) {
            Component label = texts.label().isEmpty() ? Component.m_237115_("screen.bsp_core.vips.support")
                    : Component.m_237113_(colours(texts.label()));
            keyText = Component.m_237119_().m_7220_(label).m_130946_(" \u25b8").m_130948_(style);
            // Text is measured at 8 units, so its width is scaled by keyPx / 8 before 10u padding
            // is added, then held between 40u and 45% of the panel. A 60-unit label at u = 1 on a
            // 200-wide panel gives 60 * 9 / 8 + 10 = 77.5.
            kw = Math.max(40 * u, Math.min(w * 0.45f, font.m_92852_(keyText) * keyPx / 8f + 10 * u));
        }
        var bottom = texts.bottom().isEmpty()
                ? new Wrapped(List.of(), 8 * u)
                : wrap(font, Component.m_237113_(colours(texts.bottom())).m_130948_(style), 8 * u,
                        kw > 0 ? w - 6 * u - kw - 12 * u : w - 12 * u, 2, 5 * u);
        float footH = 0;
        if (kw > 0 || !bottom.lines.isEmpty())
            footH = Math.max(kw > 0 ? kh + 8 * u : 0, bottom.lines.size() * bottom.px * LEADING + 8 * u);
        float footTop = h - 2 - footH;
        if (kw > 0) {
            float x1 = w - 6 * u;
            float y0 = footTop + (footH - kh) / 2;
            // The key's right edge sits 6u from the panel's right side, centred vertically in the
            // footer; the array holds x0, y0, x1, y1.
            key = new float[] {x1 - kw, y0, x1, y0 + kh};
        }

        float tilesTop = contentTop;
        float tilesBottom = footTop - 3 * u;
        float band = tilesBottom - tilesTop;
        float tile = 24 * u;
        float rowH = tile + 12 * u;
        // Large tiles take 36u per row, so an 80-pixel band at u = 1 fits 2 rows.
        int rows = (int) Math.floor(band / rowH);
        // If no large row fits, smaller 16u tiles with 26u rows are tried; a 30-pixel band then
        // fits 1 row, and a band under 26u leaves 0.
        if (rows < 1) {
            tile = 16 * u;
            rowH = tile + 10 * u;
            rows = Math.max(0, (int) Math.floor(band / rowH));
        }

        return new VipBoardLayout(bannerBottom, banner.lines, banner.px, dotsY, footTop,
                bottom.lines, bottom.px, key, keyText, keyPx,
                tilesTop, tilesBottom, rows, tile, rowH);
    }

    /** Footer line width, clear of the key when one is shown. */
    public static float messageWidth(float w, float[] key, float u) {
        // Matches the width used for the bottom message in of, so lines drawn here fit what was
        // measured.
        return key != null ? key[0] - 12 * u : w - 12 * u;
    }

    public boolean onKey(float x, float y) {
        // Bounds are inclusive, and the check is always false when no link key is laid out.
        return key != null && x >= key[0] && x <= key[2] && y >= key[1] && y <= key[3];
    }

    /**
     * Wrapped lines and the pixel size they were wrapped at.
     */
    private record Wrapped(List<FormattedCharSequence> lines, float px) {}

    private static Wrapped wrap(Font font, Component text, float px, float maxWidth, int maxLines, float minPx) {
        float size = px;
        // The line limit in font units is maxWidth * 8 / size, floored to at least 1 so a tiny or
        // zero width still wraps.
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(1, (int) (maxWidth * 8 / size)));
        // Size shrinks by 10% only while the result stays at or above minPx: from 10 with a
        // minimum of 5 it goes 9, 8.1, 7.29, 6.56, 5.9, 5.31 and stops.
        while (lines.size() > maxLines && size * 0.9f >= minPx) {
            size *= 0.9f;
            lines = font.m_92923_(text, Math.max(1, (int) (maxWidth * 8 / size)));
        }
        // If the smallest allowed size still overflows, the extra lines are dropped.
        if (lines.size() > maxLines) lines = lines.subList(0, maxLines);
        return new Wrapped(List.copyOf(lines), size);
    }
}
