/*
 * Tells the client that a container was opened through a remote link and whether it is locked, and
 * passes both to LinkCover. The id is written and read first, then the flag.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.tracking.LinkCover;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: a container was opened through a remote link, with its locked state. */
public record RemoteLinkPacket(int containerId, boolean locked) {
    public static void encode(RemoteLinkPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.containerId);
        buf.writeBoolean(p.locked);
    }

    public static RemoteLinkPacket decode(FriendlyByteBuf buf) {
        return new RemoteLinkPacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(RemoteLinkPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client distribution, so a server never loads LinkCover.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LinkCover.opened(p.containerId, p.locked));
        ctx.get().setPacketHandled(true);
    }
}
