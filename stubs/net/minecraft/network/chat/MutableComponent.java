// Stand-in for Minecraft's MutableComponent (a chat component that can be appended to and styled): only the members bsp_core calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    final List<Component> siblings = new ArrayList<>();
    Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    /** Appends a component. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Appends a literal text. */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** Applies a colour or text style. */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.apply(format);
        return this;
    }

    /** Applies several colours or text styles. */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) m_130940_(f);
        return this;
    }

    /** Changes the style with a function. */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** Lays a style's set parts over this one's. */
    public MutableComponent m_130948_(Style over) {
        style = over.over(style);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(contents);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(contents.plain());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.siblings.equals(siblings)
                && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, siblings, style);
    }

    @Override
    public String toString() {
        return getString();
    }
}
