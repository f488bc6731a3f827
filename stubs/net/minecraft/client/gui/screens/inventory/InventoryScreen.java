// Stand-in for Minecraft's InventoryScreen (the player's inventory screen): a plain no-op, never shown.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The inventory screen. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {

    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), player.m_7755_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
