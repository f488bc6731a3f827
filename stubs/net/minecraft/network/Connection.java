// Stand-in for Minecraft's Connection (a client's network connection; none exists in process): only the members bsp_core calls.
package net.minecraft.network;

public class Connection {
}
