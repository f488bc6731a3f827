// Stand-in for Minecraft's MultiPlayerGameMode (sends the player's actions): never made by the no-op client.
package net.minecraft.client.multiplayer;

/** The client's game mode. */
public class MultiPlayerGameMode {

    private MultiPlayerGameMode() {}

    /** handleInventoryButtonClick. */
    public void m_105208_(int containerId, int buttonId) {
    }
}
