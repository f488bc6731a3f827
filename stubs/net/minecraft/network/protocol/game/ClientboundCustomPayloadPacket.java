// Stand-in for Minecraft's ClientboundCustomPayloadPacket (bytes on a named channel to the client): only the members bsp_core calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {

    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ClientboundCustomPayloadPacket[" + identifier + ", " + data.readableBytes() + " bytes]";
    }
}
