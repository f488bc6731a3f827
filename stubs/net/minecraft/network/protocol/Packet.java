// Stand-in for Minecraft's Packet (a message between client and server): only the members bsp_core calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
