// Stand-in for Minecraft's EditBox (a text field): keeps its text and settings; nothing is drawn or typed.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field. */
public class EditBox extends AbstractWidget {

    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** setValue: kept when the filter allows it (cut to the max length); the responder hears of it. */
    public void m_94144_(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!filter.test(cut)) return;
        value = cut;
        if (responder != null) responder.accept(cut);
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setResponder. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setMaxLength. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    /** setHint. */
    public void m_257771_(Component hint) {
    }

    /** setBordered. */
    public void m_94182_(boolean bordered) {
    }

    /** setEditable. */
    public void m_94186_(boolean editable) {
    }

    /** setVisible. */
    public void m_94194_(boolean visible) {
        f_93624_ = visible;
    }

    /** setTextColor. */
    public void m_94202_(int colour) {
    }

    /** tick. */
    public void m_94120_() {
    }

    /** canConsumeInput. */
    public boolean m_94204_() {
        return f_93624_ && m_93696_();
    }
}
