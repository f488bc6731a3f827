package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.client.tracking.Hud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The plainest screen of a menu: a panel, a well under each of the menu's slots, the title and
 * inventory labels, and the figures its subclass writes as text. Its keys press the menu's buttons
 * as the game's client does.
 */
abstract class TextMenuScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    TextMenuScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** Writes the menu's figures on the panel, whose top-left corner is at {@code x}, {@code y}. */
    protected abstract void figures(GuiGraphics g, int x, int y, int mouseX, int mouseY);

    /** A line of text: {@code gui.bsp_core.<key>} with its arguments. */
    protected void line(GuiGraphics g, String key, int x, int y, int colour, Object... args) {
        g.m_280614_(f_96547_, Component.m_237110_("gui.bsp_core." + key, args), x, y, colour & 0xFFFFFF, false);
    }

    protected static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Presses button {@code id} of the menu: the client sends it, and the server's menu acts on it. */
    protected void press(int id) {
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        Hud.rect(g, f_97735_, f_97736_, f_97726_, f_97727_, Hud.BG);
        for (Slot s : f_97732_.f_38839_) Hud.well(g, f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1, 18, 18, Hud.GLASS);
        figures(g, f_97735_, f_97736_, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, Hud.FG & 0xFFFFFF, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, Hud.MUTED & 0xFFFFFF, false);
    }
}
