// Stand-in for Minecraft's Tooltip (a widget's tooltip): keeps its text; nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's tooltip. */
public class Tooltip {

    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create. */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }
}
