/*
 * Carries the trackable ids a client wants watched to the server, which passes them to
 * WatchService for the sending player. Encoding caps the list at 32 ids and cuts each to 16
 * characters. Decoding refuses any count outside 0 to 32, so both sides keep the same bounds.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.tracking.WatchService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the trackable ids the player wants to watch (at most 32, each at most 16 chars).
 * The server hands them to {@link WatchService}.
 */
public record TrackerWatchPacket(List<String> ids) {

    public static void encode(TrackerWatchPacket msg, FriendlyByteBuf buf) {
        // A longer list is truncated, not refused: with 40 ids only the first 32 are sent.
        int n = Math.min(32, msg.ids.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(BSPNetwork.cut(msg.ids.get(i), 16), 16);
    }

    public static TrackerWatchPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > 32) throw new IllegalArgumentException("watch list of " + n);
        List<String> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ids.add(buf.m_130136_(16));
        return new TrackerWatchPacket(ids);
    }

    public static void handle(TrackerWatchPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp != null) WatchService.watch(sp, msg.ids);
        ctx.get().setPacketHandled(true);
    }
}
