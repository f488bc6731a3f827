package com.tortavik.bsp_core.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The operators' demo key on machine screens: it shows whether the machine is a demo (working for show, doing
 * nothing) and, pressed, asks the server to switch it.
 */
public final class OperatorDemo {

    /** The key's size. */
    public static final int W = 56, H = 12;

    private OperatorDemo() {}

    /** Draws the key at x, y, lit while the machine is a demo, brighter under the mouse. */
    public static void draw(GuiGraphics g, Font font, int x, int y, boolean on, int mouseX, int mouseY) {
        boolean hover = over(mouseX, mouseY, x, y);
        g.m_280509_(x, y, x + W, y + H, hover ? 0xFF5A6070 : 0xFF3A3F4B);
        g.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, on ? 0xFF2F6B3A : 0xFF262A33);
        g.m_280614_(font, Component.m_237115_(on ? "gui.bsp_core.demo.on" : "gui.bsp_core.demo.off"),
                x + 4, y + 2, on ? 0xFF9CF0A8 : 0xFFB8BCC8, false);
    }

    /** Whether the mouse is over the key drawn at x, y. */
    public static boolean over(double mouseX, double mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + W && mouseY >= y && mouseY < y + H;
    }
}
