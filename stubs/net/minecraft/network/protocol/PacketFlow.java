// Stand-in for Minecraft's PacketFlow: which way a connection's packets go.
package net.minecraft.network.protocol;

/** Which way packets go on a connection. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
