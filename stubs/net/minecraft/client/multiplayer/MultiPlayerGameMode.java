// Stand-in for Minecraft's MultiPlayerGameMode (sends the player's actions): a menu button click goes to the server's menu.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's game mode. */
public class MultiPlayerGameMode {

    public MultiPlayerGameMode() {}

    /**
     * handleInventoryButtonClick: what the server does with the button-click packet, as the player the host
     * says this client is: the open menu of that id gets the press while it is still valid, and sends its
     * changes when the press did something.
     */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = standin.Host.clientPlayer();
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != containerId || !menu.m_6875_(player)) return;
        if (menu.m_6366_(player, buttonId)) menu.m_38946_();
    }
}
