// Stand-in for Minecraft's AbstractWidget (a GUI widget): position, size and flags only; nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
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

    /** getX, getY. */
    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    /** setX. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setPosition. */
    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** getWidth, getHeight. */
    public int m_5711_() {
        return width;
    }

    public int m_93694_() {
        return height;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** isHoveredOrFocused: never hovered, as there is no mouse. */
    public boolean m_198029_() {
        return focused;
    }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) {
    }

    /** renderWidget. */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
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
