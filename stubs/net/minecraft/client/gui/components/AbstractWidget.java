// Stand-in for Minecraft's AbstractWidget (a GUI widget): position, size and flags only; nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget on a screen. */
public abstract class AbstractWidget implements GuiEventListener {

    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setY. */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** setWidth. */
    public void m_93674_(int width) {
        this.width = width;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }
}
