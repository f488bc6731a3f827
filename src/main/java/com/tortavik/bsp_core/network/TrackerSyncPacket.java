/*
 * Sends the client's whole tracker view as one NBT compound. decode turns a missing compound into
 * an empty one, and handle gives it to ClientTracking.accept.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.tracking.ClientTracking;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: your tracker's whole view. */
public record TrackerSyncPacket(CompoundTag view) {

    public static void encode(TrackerSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.view);
    }

    public static TrackerSyncPacket decode(FriendlyByteBuf buf) {
        CompoundTag t = buf.m_130260_();
        return new TrackerSyncPacket(t == null ? new CompoundTag() : t);
    }

    public static void handle(TrackerSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs within the handler itself and only on the client dist; the packet is marked handled
        // either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTracking.accept(msg.view));
        ctx.get().setPacketHandled(true);
    }
}
