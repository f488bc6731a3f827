// Stand-in for Minecraft's ClientPacketListener (the client's server connection): never made by the no-op client.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import javax.annotation.Nullable;

/** The client's connection. */
public class ClientPacketListener {

    private ClientPacketListener() {}

    /** send: a packet to the server. */
    public void m_104955_(net.minecraft.network.protocol.Packet<?> packet) {}

    /** getPlayerInfo. */
    @Nullable
    public PlayerInfo m_104949_(UUID id) {
        return null;
    }
}
