package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.client.tracking.Hud;
import com.tortavik.bsp_core.vault.CoinVaultMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The coin vault's screen: its coin slots, and beside them the interest tab (where the vault stands
 * in its group, how full the bar is, the day's rates, what is owed, the prize rolls) with the
 * collect key, which a locked vault does not show.
 */
public class CoinVaultScreen extends TextMenuScreen<CoinVaultMenu> {

    /** The words of {@code VaultLedger.prizeState}, in its order. */
    private static final String[] PRIZE_STATES = {"earning", "under_minimum", "waiting", "full"};
    /** The interest tab's column, and the collect key at its foot. */
    private static final int TAB_X = 180, KEY_Y = 124, KEY_W = 110, KEY_H = 16;

    public CoinVaultScreen(CoinVaultMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = TAB_X + KEY_W + 8;
    }

    /** A figure sent in tenths, as one decimal. */
    private String tenths(int i) {
        return String.format(Locale.ROOT, "%.1f", f_97732_.data().m_6413_(i) / 10.0);
    }

    @Override
    protected void figures(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int tx = x + TAB_X, d = CoinVaultMenu.D_RATES, o = CoinVaultMenu.D_OWED;
        line(g, "coin_vault.group", tx, y + 6, Hud.MUTED, f_97732_.index() + 1, f_97732_.groupSize());
        if (f_97732_.locked()) line(g, "coin_vault.locked", tx, y + 16, Hud.BAD);
        line(g, "coin_vault.fill", tx, y + 30, Hud.GOLD, f_97732_.data().m_6413_(CoinVaultMenu.D_FILL));
        line(g, "coin_vault.rates", tx, y + 42, Hud.FG, tenths(d), tenths(d + 1), tenths(d + 2));
        line(g, "coin_vault.owed", tx, y + 54, Hud.FG, tenths(o), tenths(o + 1), tenths(o + 2));
        line(g, "coin_vault.rolls", tx, y + 66, Hud.FG, tenths(o + 3));
        int state = f_97732_.data().m_6413_(CoinVaultMenu.D_PRIZE_STATE);
        line(g, "coin_vault.prize." + PRIZE_STATES[Math.max(0, Math.min(PRIZE_STATES.length - 1, state))],
            tx, y + 78, Hud.MUTED, f_97732_.data().m_6413_(CoinVaultMenu.D_MINUTES));
        if (!f_97732_.locked()) {
            Hud.key(g, tx, y + KEY_Y, KEY_W, KEY_H, Component.m_237115_("gui.bsp_core.coin_vault.collect").getString(),
                false, over(mouseX, mouseY, tx, y + KEY_Y, KEY_W, KEY_H), Hud.GOLD);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0 && !f_97732_.locked() && over(mx, my, f_97735_ + TAB_X, f_97736_ + KEY_Y, KEY_W, KEY_H)) {
            press(CoinVaultMenu.BTN_COLLECT);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }
}
