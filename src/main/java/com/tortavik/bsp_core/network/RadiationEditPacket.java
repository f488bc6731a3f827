/*
 * Carries a radiation-tab edit, or a plain request, from client to server, where
 * RadiationAdmin.act applies it for the sending player. encode and decode walk the same thirteen
 * fields in record order. handle runs the action on the main thread.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.totem.RadiationAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: a radiation-tab edit. {@link #request()} builds a plain request with
 * {@code save} and {@code setProtection} both off.
 */
public record RadiationEditPacket(boolean save, boolean setProtection, int mode, String rank,
                                  int hours, boolean enabled, int fullLevel, int maxSeen,
                                  int blurPct, int cutPct, int maxLayers, int radius, int seconds) {
    public static RadiationEditPacket request() {
        // Apart from enabled, which is true, every value is zero or the empty string.
        return new RadiationEditPacket(false, false, 0, "", 0, true, 0, 0, 0, 0, 0, 0, 0);
    }

    public static void encode(RadiationEditPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.save);
        buf.writeBoolean(p.setProtection);
        buf.m_130130_(p.mode);
        buf.m_130072_(p.rank, 64);
        buf.m_130130_(p.hours);
        buf.writeBoolean(p.enabled);
        buf.m_130130_(p.fullLevel);
        buf.m_130130_(p.maxSeen);
        buf.m_130130_(p.blurPct);
        buf.m_130130_(p.cutPct);
        buf.m_130130_(p.maxLayers);
        buf.m_130130_(p.radius);
        buf.m_130130_(p.seconds);
    }

    public static RadiationEditPacket decode(FriendlyByteBuf buf) {
        return new RadiationEditPacket(buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                buf.m_130136_(64), buf.m_130242_(), buf.readBoolean(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(RadiationEditPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queueing. A packet with no sender is dropped inside the queued
        // task rather than acted on.
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (player != null) RadiationAdmin.act(player, p);
        });
        // Marked handled whether or not a sender was present.
        ctx.get().setPacketHandled(true);
    }
}
