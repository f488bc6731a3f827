// Stand-in for Minecraft's ClientGamePacketListener (the client's handler of game packets): only the members bsp_core calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
