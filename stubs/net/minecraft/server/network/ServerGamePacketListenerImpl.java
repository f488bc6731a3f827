// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection): only the members bsp_core calls.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection,
                                        ServerPlayer player) {
        this(player);
    }

    /**
     * disconnect: the reason reaches the player (kept with their messages), and they leave the
     * server on its next tick, as a closed connection does.
     */
    public void m_9942_(Component reason) {
        player.m_213846_(reason);
        String name = player.m_36316_().getName();
        standin.Host.execute(() -> {
            if (!player.m_9232_()) standin.Host.current().logout(name);
        });
    }

    /** send: the packet reaches the player (kept in the stand-in's packet list). */
    public void m_9829_(Packet<?> packet) {
        player.packets.add(packet);
    }
}
