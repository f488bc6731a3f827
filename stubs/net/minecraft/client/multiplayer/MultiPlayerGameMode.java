// Stand-in for Minecraft's MultiPlayerGameMode (sends the player's actions): a menu button click goes to the server's menu.
package net.minecraft.client.multiplayer;

/** The client's game mode. */
public class MultiPlayerGameMode {

    public MultiPlayerGameMode() {}

    /** handleInventoryButtonClick: the button-click packet, handled by the server as the player the host says this client is. */
    public void m_105208_(int containerId, int buttonId) {
        standin.Host.pressButton(standin.Host.clientPlayer(), containerId, buttonId);
    }
}
