/*
 * Extends the upgrade-tree screen with two tabs in its top-right corner and a Tripwire key,
 * reading tier, buff levels and owner name from the menu's totem and falling back to 0 or an empty
 * name when the menu has none. One flag, looksShown, steers the rest: while it is set the tree and
 * the Tripwire key are hidden, and background, tooltips, clicks, drags and releases go to the
 * LooksTab first. Clicks are tested in order: tabs, then the Looks tab or the Tripwire key, then
 * the parent screen.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TripwireRangePacket;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * A placed totem's screen: its upgrade tree ({@link TotemTreeScreen}), the Tripwire range (each press sends
 * {@link TripwireRangePacket}, which steps it), and the Looks tab, hosted as {@link DemoTotemScreen} hosts it.
 */
public class ShatterTotemScreen extends TotemTreeScreen<ShatterTotemMenu> {

    private static final int TAB_W = 40, TAB_Y = 3, TAB_H = 13;
    /** The Tripwire key, under the power list. */
    static final int TRIP_X = 190, TRIP_Y = 160, TRIP_W = 126, TRIP_H = 14;

    private final Player player;
    private LooksTab looks;
    private boolean looksShown;

    public ShatterTotemScreen(ShatterTotemMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.player = inventory.f_35978_;
    }

    @Override
    protected int tier() {
        ShatterTotemBlockEntity t = f_97732_.getTotem();
        return t == null ? 0 : t.getTier();
    }

    @Override
    protected int level(TotemUpgrades.Buff b) {
        ShatterTotemBlockEntity t = f_97732_.getTotem();
        return t == null ? 0 : t.getUpgradeLevel(b);
    }

    @Override
    protected String owner() {
        ShatterTotemBlockEntity t = f_97732_.getTotem();
        return t == null ? "" : t.getOwner().map(TotemOwner::name).orElse("");
    }

    @Override
    protected boolean treeShown() {
        return !looksShown;
    }

    /** The x of the upgrades tab (0) or the Looks tab (1), in the top-right corner. */
    private static int tabX(int tab) {
        // Tabs are 40 wide with a gap of 4 between them: tab 0 spans W - 94 to W - 54 and tab 1
        // spans W - 50 to W - 10.
        return W - 10 - (2 - tab) * TAB_W - (1 - tab) * 4;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Made once; only the owner dresses the totem (the server checks it too).
        if (looks == null) {
            looks = new LooksTab(f_96547_);
            ShatterTotemBlockEntity t = f_97732_.getTotem();
            // Read-only when the menu has no totem or the viewer is not its owner.
            looks.setReadOnly(t == null || !t.isOwner(player.m_20148_()));
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(g, partialTick, mouseX, mouseY);
        if (looksShown) looks.renderBg(g, f_97735_, f_97736_, mouseX, mouseY, partialTick, null);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        String[] tabs = {"gui.bsp_core.tree.tab.upgrades", "gui.bsp_core.tree.tab.looks"};
        for (int i = 0; i < 2; i++) {
            key(g, tabX(i), TAB_Y, TAB_W, TAB_H, looksShown == (i == 1));
            g.m_280614_(f_96547_, Component.m_237115_(tabs[i]), tabX(i) + 3, TAB_Y + 3, TEXT, false);
        }
        ShatterTotemBlockEntity t = f_97732_.getTotem();
        // The key is only drawn when a Tripwire level has been bought. This is the same level test
        // the click handler uses, so the key can only be pressed where it is drawn.
        if (looksShown || t == null || level(TotemUpgrades.Buff.TRIPWIRE) <= 0) return;
        // The range in use, and the key that steps it: off, each range bought, then following the top.
        int range = t.tripwireLevel();
        key(g, TRIP_X, TRIP_Y, TRIP_W, TRIP_H, true);
        // A range of 0 or below reads as off; otherwise the label shows that range's reach.
        g.m_280614_(f_96547_, range <= 0 ? Component.m_237115_("gui.bsp_core.tree.tripwire.off")
                : Component.m_237110_("gui.bsp_core.tree.tripwire", TotemUpgrades.Buff.TRIPWIRE.reach(range)),
                TRIP_X + 4, TRIP_Y + 3, TEXT, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (looksShown) looks.renderTooltips(g, mouseX, mouseY, f_97735_, f_97736_);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Screen-relative coordinates, so hit tests use the same frame as the tabs and key drawn
        // in the labels pass.
        double px = mx - f_97735_, py = my - f_97736_;
        for (int i = 0; i < 2; i++) {
            if (px >= tabX(i) && px < tabX(i) + TAB_W && py >= TAB_Y && py < TAB_Y + TAB_H) {
                // The Looks tab asks the server what the totem wears as it is shown.
                if (i == 1 && !looksShown) looks.open(f_97732_.getPos());
                looksShown = i == 1;
                return true;
            }
        }
        if (looksShown) {
            // The Looks tab gets first refusal. A click it does not take falls to the parent
            // screen, for example the slots.
            return looks.mouseClicked(mx, my, button, f_97735_, f_97736_, null) || super.m_6375_(mx, my, button);
        }
        if (level(TotemUpgrades.Buff.TRIPWIRE) > 0
                && px >= TRIP_X && px < TRIP_X + TRIP_W && py >= TRIP_Y && py < TRIP_Y + TRIP_H) {
            BSPNetwork.CHANNEL.sendToServer(new TripwireRangePacket(f_97732_.getPos()));
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // && binds tighter than ||, so the drag reaches the LooksTab only while it is shown. If
        // the tab declines it, the parent screen handles it.
        return looksShown && looks.mouseDragged(mx, my, dx, f_97735_, f_97736_) || super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The release follows the same rule: the LooksTab gets it first, only while shown.
        return looksShown && looks.mouseReleased() || super.m_6348_(mx, my, button);
    }
}
