/*
 * Delivers one tracked block's reading, keyed by a short id, to ClientTracking.reading on the
 * client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.tracking.ClientTracking;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one tracked block's current reading. */
public record TrackerSnapshotPacket(String id, CompoundTag reading) {

    public static void encode(TrackerSnapshotPacket msg, FriendlyByteBuf buf) {
        // id passes through BSPNetwork.cut with 16, the same limit decode reads with.
        buf.m_130072_(BSPNetwork.cut(msg.id, 16), 16);
        buf.m_130079_(msg.reading);
    }

    public static TrackerSnapshotPacket decode(FriendlyByteBuf buf) {
        String id = buf.m_130136_(16);
        CompoundTag t = buf.m_130260_();
        // A missing reading decodes as an empty CompoundTag.
        return new TrackerSnapshotPacket(id, t == null ? new CompoundTag() : t);
    }

    public static void handle(TrackerSnapshotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Calls ClientTracking only on the client dist, directly within the handler; the packet is
        // marked handled in any case.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTracking.reading(msg.id, msg.reading));
        ctx.get().setPacketHandled(true);
    }
}
