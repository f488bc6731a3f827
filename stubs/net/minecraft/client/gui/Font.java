// Stand-in for Minecraft's Font (text measuring and drawing): plain fixed-width metrics, nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text metrics: every character is 6 pixels wide. */
public class Font {

    private static final int GLYPH = 6;

    /** How text in the world is drawn. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** A wrapped line of plain text. */
    private record Line(String text) implements FormattedCharSequence {}

    /** width of a string. */
    public int m_92895_(String text) {
        return text.length() * GLYPH;
    }

    /** plainSubstrByWidth: the longest start of the text that fits in {@code width}. */
    public String m_92834_(String text, int width) {
        return text.length() * GLYPH <= width ? text : text.substring(0, Math.max(0, width / GLYPH));
    }

    /** width of a component's text. */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width of a wrapped line. */
    public int m_92724_(FormattedCharSequence line) {
        return line instanceof Line l ? m_92895_(l.text()) : 0;
    }

    /** split: the text wrapped at spaces into lines no wider than {@code maxWidth}. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / GLYPH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(new Line(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(new Line(line.toString()));
        return lines;
    }

    /** drawInBatch of a wrapped line: draws nothing; returns where the line would end. */
    public int m_272191_(FormattedCharSequence line, float x, float y, int colour, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(line);
    }

    /** drawInBatch: draws nothing; returns where the text would end. */
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    /** drawInBatch: draws nothing; returns where the text would end. */
    public int m_272077_(Component text, float x, float y, int colour, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }
}
