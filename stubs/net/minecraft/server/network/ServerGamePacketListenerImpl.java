// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection): only the members bsp_core calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send: the packet reaches the player (kept in the stand-in's packet list). */
    public void m_9829_(Packet<?> packet) {
        player.packets.add(packet);
    }
}
