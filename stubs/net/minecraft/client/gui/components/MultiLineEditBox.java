// Stand-in for Minecraft's MultiLineEditBox (a text area): keeps its text; nothing is drawn or typed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A multi-line text field. */
public class MultiLineEditBox extends AbstractWidget {

    private String value = "";
    private int limit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    /** setCharacterLimit. */
    public void m_239313_(int limit) {
        this.limit = limit;
    }

    /** setValue. */
    public void m_240159_(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
    }

    /** tick. */
    public void m_239213_() {
    }

    /** getValue. */
    public String m_239249_() {
        return value;
    }
}
