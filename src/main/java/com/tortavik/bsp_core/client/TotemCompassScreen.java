/*
 * Draws the held totem compass's panel and turns clicks into menu button presses. The background
 * draws the frame, the held compass and the coin and start keys, and the labels layer writes the
 * menu's synced figures over it. Drawing and click testing share the same panel-relative
 * constants, so moving a key means changing only those constants. A click is only forwarded to the
 * server's menu; all loading and starting happens there.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.compass.TotemCompassMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The held totem compass's screen: what the menu syncs (loaded seconds, tracking, cooldown, levels, tune,
 * ranges), the held compass with its range pips, the coin slot (a key per coin tier: a click loads one coin
 * of it, menu button {@code ordinal}) and the start key ({@link TotemCompassMenu#BTN_START}).
 */
public class TotemCompassScreen extends AbstractContainerScreen<TotemCompassMenu> implements ScreenFit.Fitted {

    private static final int W = 200, H = 150;
    /** The coin slot's keys, one per tier, and the start key after them. */
    static final int COIN_X = 10, COIN_Y = 104, COIN_W = 22, START_X = 140, START_W = 50, KEY_H = 22;
    /**
     * Colours come from the tree screen so both totem panels share one palette.
     */
    private static final int TQ = TotemTreeScreen.TQ, TEXT = TotemTreeScreen.TEXT, MUTED = TotemTreeScreen.MUTED;

    private final Player player;

    public TotemCompassScreen(TotemCompassMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Kept so each frame can read the compass from the menu's hand.
        this.player = inventory.f_35978_;
        // Set here because the screen centres its panel from these sizes when it opens.
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    /**
     * The same size is reported through Fitted, so fitting and centring agree.
     */
    @Override public int panelWidth() { return W; }

    @Override public int panelHeight() { return H; }

    private void press(int id) {
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    /**
     * Keys sit 4 pixels apart: ordinal 0 at x 10, 1 at 36, 2 at 62.
     */
    private static int coinX(CoinTier tier) {
        return COIN_X + tier.ordinal() * (COIN_W + 4);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        TotemTreeScreen.frame(g, x, y, W, H);
        // The held compass, its range pips drawn over it as in the inventory.
        ItemStack compass = player.m_21120_(f_97732_.hand());
        // The item comes first, then its decorations, so the range pips sit on top of it.
        g.m_280480_(compass, x + W - 26, y + 6);
        g.m_280370_(f_96547_, compass, x + W - 26, y + 6);
        for (CoinTier tier : CoinTier.values()) {
            TotemTreeScreen.key(g, x + coinX(tier), y + COIN_Y, COIN_W, KEY_H, true);
            g.m_280480_(new ItemStack(tier.coin()), x + coinX(tier) + 3, y + COIN_Y + 3);
        }
        // Lit only when coins are loaded and no tracking is running; this is just a cue, since a
        // click presses the button either way.
        TotemTreeScreen.key(g, x + START_X, y + COIN_Y, START_W, KEY_H, f_97732_.stored() > 0 && f_97732_.trackingLeft() == 0);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        TotemCompassMenu m = f_97732_;
        g.m_280614_(f_96547_, f_96539_, 10, 8, TQ & 0xFFFFFF, false);
        // Tracking outranks cooldown, which outranks ready.
        Component state = m.trackingLeft() > 0
                ? Component.m_237110_("gui.bsp_core.compass.tracking", m.trackingLeft())
                : m.cooldownLeft() > 0 ? Component.m_237110_("gui.bsp_core.compass.cooldown", m.cooldownLeft())
                : Component.m_237115_("gui.bsp_core.compass.ready");
        // Order matters: index 1, the state line, is the one drawn in TEXT, and the third line is
        // empty when neither warning applies.
        Component[] lines = {
            Component.m_237110_("gui.bsp_core.compass.stored", m.stored()),
            state,
            m.radiationDetected() ? Component.m_237115_("gui.bsp_core.compass.radiation")
                    : m.noneInReach() ? Component.m_237115_("gui.bsp_core.compass.none_in_reach") : Component.m_237119_(),
            Component.m_237110_("gui.bsp_core.compass.level", m.level(), m.cooldownSeconds()),
            Component.m_237115_("gui.bsp_core.compass.tune." + m.tuneState()),
            Component.m_237110_("gui.bsp_core.compass.across",
                    TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, m.rangeLevel(TotemCompassItem.Range.ACROSS))),
            Component.m_237110_("gui.bsp_core.compass.up_down",
                    TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, m.rangeLevel(TotemCompassItem.Range.DEPTH))),
        };
        // Rows are 10 pixels apart from y 24, so the state line sits at 34.
        for (int i = 0; i < lines.length; i++) g.m_280614_(f_96547_, lines[i], 10, 24 + i * 10, i == 1 ? TEXT : MUTED, false);
        // Under each coin key, the seconds one coin of it loads.
        for (CoinTier tier : CoinTier.values()) {
            // A coin's seconds are its value times the seconds per copper; positions here are
            // panel-relative because labels are drawn in panel space.
            g.m_280056_(f_96547_, tier.value() * TotemCompassItem.SECONDS_PER_COPPER + "s", coinX(tier) + 1,
                    COIN_Y + KEY_H + 3, MUTED, false);
        }
        g.m_280614_(f_96547_, Component.m_237115_("gui.bsp_core.compass.start"), START_X + 5, COIN_Y + 7, TEXT, false);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Converts to panel coordinates so the click test uses the same constants as the drawing;
        // each range includes its left edge and excludes its right.
        double px = mx - f_97735_, py = my - f_97736_;
        if (py >= COIN_Y && py < COIN_Y + KEY_H) {
            for (CoinTier tier : CoinTier.values()) {
                if (px >= coinX(tier) && px < coinX(tier) + COIN_W) {
                    press(tier.ordinal());
                    return true;
                }
            }
            if (px >= START_X && px < START_X + START_W) {
                press(TotemCompassMenu.BTN_START);
                return true;
            }
        }
        // Clicks outside the keys fall through to the default container handling.
        return super.m_6375_(mx, my, button);
    }
}
