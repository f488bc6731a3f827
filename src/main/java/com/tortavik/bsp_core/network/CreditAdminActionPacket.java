/*
 * Carries one admin action, an id string and a tag from a client to the server, and encode and
 * decode keep the order action, id, tag. handle captures the sender on the network thread and runs
 * CreditAdmin.act as queued work, skipping it when there is no sender.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.credit.CreditAdmin;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Admin-Settings in → server: one administrative action, carried out by
 *  {@link CreditAdmin}. The kind rides as a tag. */
public record CreditAdminActionPacket(Action action, String id, CompoundTag kind) {

    public enum Action { REQUEST, SAVE, DELETE, TICKETS, VOID }

    public static void encode(CreditAdminActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130072_(m.id, 64);
        buf.m_130079_(m.kind);
    }

    public static CreditAdminActionPacket decode(FriendlyByteBuf buf) {
        Action a = buf.m_130066_(Action.class);
        String id = buf.m_130136_(64);
        CompoundTag t = buf.m_130260_();
        // A null tag from the buffer becomes an empty CompoundTag, so kind is never null after
        // decode.
        return new CreditAdminActionPacket(a, id, t == null ? new CompoundTag() : t);
    }

    public static void handle(CreditAdminActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The sender is read before queueing, and the work that runs later only tests that
        // captured value.
        ctx.get().enqueueWork(() -> {
            if (player != null) {
                CreditAdmin.act(player, msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
