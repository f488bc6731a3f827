package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The upgrade tree of a totem, shared by the placed totem's screen and a held totem's: the owner, the tier
 * and each power's level, the tree laid out by {@link TreeLayout}. A click on the core presses the menu's
 * button 0 (raise the tier), a click on a node its button {@code ordinal + 1} (buy that power's next level).
 */
public abstract class TotemTreeScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M>
        implements ScreenFit.Fitted {

    static final int W = 326, H = 262;
    /** The tree canvas's top-left corner on the panel. */
    static final int TREE_X = 8, TREE_Y = 24;
    /** The power list: two columns of 13 rows right of the tree. */
    private static final int LIST_X = 190, LIST_Y = 24, LIST_W = 66, ROWS = 13;
    static final int BG = 0xF010151C, TQ = 0xFF19D3B0, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A;
    static final int TEXT = 0xE8EAF0, MUTED = 0x9AA3B5;

    protected TotemTreeScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    @Override public int panelWidth() { return W; }

    @Override public int panelHeight() { return H; }

    /** The totem's tier, 0 (Tier I) to {@link TotemUpgrades#MAX_TIER}. */
    protected abstract int tier();

    protected abstract int level(TotemUpgrades.Buff b);

    /** The owner's name; empty for nobody. */
    protected abstract String owner();

    /** Whether the tree is on show (the placed totem's screen may show its Looks tab instead). */
    protected boolean treeShown() {
        return true;
    }

    /** Presses a button of the menu, as the game's client does. */
    protected void press(int id) {
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    /** A key: a framed box, lit or dim. */
    static void key(GuiGraphics g, int x, int y, int w, int h, boolean lit) {
        g.m_280509_(x, y, x + w, y + h, lit ? TQ : DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, SLOT);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    /** The panel: framed, on the dark background. */
    static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, TQ);
        g.m_280509_(x, y, x + w, y + h, BG);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        frame(g, f_97735_, f_97736_, W, H);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, 10, 8, TQ & 0xFFFFFF, false);
        if (!treeShown()) return;
        int half = TreeLayout.NODE / 2;
        // The core is the tier and its key: a click raises it.
        int cx = TREE_X + TreeLayout.CX, cy = TREE_Y + TreeLayout.CY;
        key(g, cx - half, cy - half, TreeLayout.NODE, TreeLayout.NODE, tier() < TotemUpgrades.MAX_TIER);
        String tierText = TotemUpgrades.roman(tier() + 1);
        g.m_280056_(f_96547_, tierText, cx - f_96547_.m_92895_(tierText) / 2, cy - 3, TEXT, false);
        // A node per power, lit once a level is bought.
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) {
            int[] at = TreeLayout.at(b);
            key(g, TREE_X + at[0] - half, TREE_Y + at[1] - half, TreeLayout.NODE, TreeLayout.NODE, level(b) > 0);
            g.m_280056_(f_96547_, TreeLayout.abbr(b), TREE_X + at[0] - half + 1, TREE_Y + at[1] - 3,
                    level(b) > 0 ? TEXT : MUTED, false);
        }
        // Each power's level, in the tree's own order.
        List<TotemUpgrades.Buff> buffs = TotemUpgrades.TOTEM_BUFFS;
        for (int i = 0; i < buffs.size(); i++) {
            TotemUpgrades.Buff b = buffs.get(i);
            g.m_280056_(f_96547_, TreeLayout.abbr(b) + " " + level(b) + "/" + b.maxLevel(),
                    LIST_X + i / ROWS * LIST_W, LIST_Y + i % ROWS * 10, level(b) > 0 ? TEXT : MUTED, false);
        }
        g.m_280614_(f_96547_, Component.m_237110_("gui.bsp_core.tree.owner", owner()), 10, 204, MUTED, false);
        TotemUpgrades.Price gate = TotemUpgrades.gatePrice(tier());
        g.m_280614_(f_96547_, gate == null
                ? Component.m_237110_("gui.bsp_core.tree.tier", tierText)
                : Component.m_237110_("gui.bsp_core.tree.tier_next", tierText, gate.coins(),
                        Component.m_237115_("item.bsp_core." + gate.coin().key + "_coin"), gate.xp()),
                10, 214, TEXT, false);
    }

    /** The node under the mouse: its name and level. */
    @Override
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        TotemUpgrades.Buff b = treeShown() ? TreeLayout.nodeAt(mouseX - f_97735_ - TREE_X, mouseY - f_97736_ - TREE_Y) : null;
        if (b != null) {
            g.m_280666_(f_96547_, List.of(Component.m_237115_(b.translationKey()),
                    Component.m_237113_(level(b) + "/" + b.maxLevel())), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (treeShown()) {
            double tx = mx - f_97735_ - TREE_X, ty = my - f_97736_ - TREE_Y;
            TotemUpgrades.Buff node = TreeLayout.nodeAt(tx, ty);
            if (node != null) {
                press(node.ordinal() + 1);
                return true;
            }
            int half = TreeLayout.NODE / 2;
            if (Math.abs(tx - TreeLayout.CX) <= half && Math.abs(ty - TreeLayout.CY) <= half) {
                press(0);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }
}
