// Stand-in for Minecraft's MenuProvider (a title and a factory for a menu): only the members bsp_core calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {

    /** getDisplayName: the menu's title. */
    Component m_5446_();

    /** createMenu. */
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
