package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.client.tracking.Hud;
import com.tortavik.bsp_core.coin.CoinFactoryMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The coin factory's screen: each slice's lane and tray, under them what the slice is doing and how
 * far its press is, and the owner's slices against their cap and team size.
 */
public class CoinFactoryScreen extends TextMenuScreen<CoinFactoryMenu> {

    /** The words of {@code CoinFactoryBlockEntity.stateCode}, in the codes' order. */
    private static final String[] STATES = {"idle", "pressing", "no_power", "not_formed", "tray_full", "over_cap",
        "tray_other_stamp", "needs_no_repress"};

    private final int slices;

    public CoinFactoryScreen(CoinFactoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.slices = (menu.data().m_6499_() - CoinFactoryMenu.D_SLICES) / 2;
        // A slice takes 40 px, lane and tray; a group wider than the inventory widens the panel.
        this.f_97726_ = Math.max(f_97726_, 2 * CoinFactoryMenu.SLICE_X + 40 * slices);
    }

    @Override
    protected void figures(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        for (int i = 0; i < slices; i++) {
            int state = f_97732_.data().m_6413_(CoinFactoryMenu.D_SLICES + 2 * i);
            int progress = f_97732_.data().m_6413_(CoinFactoryMenu.D_SLICES + 2 * i + 1);
            int sx = x + CoinFactoryMenu.SLICE_X + 40 * i;
            String word = Component.m_237115_("gui.bsp_core.coin_factory.state."
                + STATES[Math.max(0, Math.min(STATES.length - 1, state))]).getString();
            Hud.small(g, Hud.fitSmall(word, 38), sx, y + 38, state == 1 ? Hud.GREEN : Hud.MUTED);
            Hud.small(g, progress / 10 + "%", sx, y + 46, Hud.FG);
        }
        line(g, "coin_factory.owned", x + 8, y + 58, Hud.GOLD, f_97732_.data().m_6413_(CoinFactoryMenu.D_OWNED),
            f_97732_.data().m_6413_(CoinFactoryMenu.D_CAP), f_97732_.data().m_6413_(CoinFactoryMenu.D_TEAM));
    }
}
