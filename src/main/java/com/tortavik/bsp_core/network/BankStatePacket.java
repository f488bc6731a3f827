/*
 * Carries a player's bank state from server to client: encode writes the three fields, decode
 * reads them back in the same order, and handle passes them to ClientBank.set on the client only,
 * then marks the packet handled.
 */
package com.tortavik.bsp_core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the player's bank state (box slots, box expiry and
 * whether remote shops are unlocked).
 */
public record BankStatePacket(int boxSlots, long boxUntilMs, boolean remoteShops) {

    /**
     * Write order must match decode exactly, or every later field is read from the wrong bytes.
     */
    public static void encode(BankStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.boxSlots);
        buf.writeLong(msg.boxUntilMs);
        buf.writeBoolean(msg.remoteShops);
    }

    public static BankStatePacket decode(FriendlyByteBuf buf) {
        return new BankStatePacket(buf.m_130242_(), buf.readLong(), buf.readBoolean());
    }

    public static void handle(BankStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the client-only class from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.tortavik.bsp_core.client.ClientBank.set(msg.boxSlots, msg.boxUntilMs,
                        msg.remoteShops));
        // Marked handled on either side, even when the client branch did not run.
        ctx.get().setPacketHandled(true);
    }
}
