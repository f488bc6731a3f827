// Stand-in for Minecraft's ServerData (a server in the multiplayer list): never made by the no-op client.
package net.minecraft.client.multiplayer;

/** A server entry. */
public class ServerData {

    private ServerData() {}
}
