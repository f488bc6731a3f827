/*
 * Reads the tier, levels and owner from the menu's totem stack each time the tree screen asks, so
 * the drawing follows the stack as the menu updates it. Below the tree's tier line it adds one
 * line for the synced surcharge.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.menu.TotemUpgradeMenu;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The upgrade tree of the totem held in the menu's hand ({@link TotemTreeScreen}), with the team surcharge the menu syncs. */
public class TotemUpgradeScreen extends TotemTreeScreen<TotemUpgradeMenu> {

    public TotemUpgradeScreen(TotemUpgradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected int tier() {
        return TotemUpgrades.getTier(f_97732_.getTotem());
    }

    @Override
    protected int level(TotemUpgrades.Buff b) {
        return TotemUpgrades.getLevel(f_97732_.getTotem(), b);
    }

    @Override
    protected String owner() {
        // A totem with no owner yields an empty name, which the tree screen takes as nobody.
        return TotemOwner.fromStack(f_97732_.getTotem()).map(TotemOwner::name).orElse("");
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        // The line appears only when the surcharge is above zero.
        if (f_97732_.surchargePercent() > 0) {
            g.m_280614_(f_96547_, Component.m_237110_("gui.bsp_core.tree.surcharge", f_97732_.surchargePercent()),
                    10, 224, MUTED, false);
        }
    }
}
