// Stand-in for Minecraft's Connection (a client's network connection; none exists in process): only the members bsp_core calls.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    public Connection(PacketFlow receiving) {}
}
