// Stand-in for Minecraft's CreativeModeInventoryScreen (the creative inventory screen): a plain no-op, never shown.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The creative inventory screen. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {

    public CreativeModeInventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), player.m_7755_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
