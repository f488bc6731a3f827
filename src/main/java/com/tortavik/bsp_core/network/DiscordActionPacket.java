/*
 * Client-to-server request that runs one DiscordLinks action for the sending player; the packet
 * carries only the enum value.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.discord.DiscordLinks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DiscordActionPacket(DiscordLinks.Action action) {

    public static void encode(DiscordActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
    }

    public static DiscordActionPacket decode(FriendlyByteBuf buf) {
        return new DiscordActionPacket(buf.m_130066_(DiscordLinks.Action.class));
    }

    public static void handle(DiscordActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // This runs directly in the handler rather than through enqueueWork. A null sender is
        // ignored, and the false argument is passed unchanged to DiscordLinks.act.
        if (sender != null) DiscordLinks.act(sender, msg.action, false);
        ctx.get().setPacketHandled(true);
    }
}
