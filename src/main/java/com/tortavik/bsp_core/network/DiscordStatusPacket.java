/*
 * Server-to-client link status for Discord: a state, a code of at most 8 characters and a count of
 * seconds left. decode reads the fields in the order encode writes them.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.DiscordClient;
import com.tortavik.bsp_core.discord.DiscordLinks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DiscordStatusPacket(DiscordLinks.State state, String code, int secondsLeft) {

    public static void encode(DiscordStatusPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.state);
        buf.m_130072_(msg.code, 8);
        buf.m_130130_(msg.secondsLeft);
    }

    public static DiscordStatusPacket decode(FriendlyByteBuf buf) {
        return new DiscordStatusPacket(buf.m_130066_(DiscordLinks.State.class),
                buf.m_130136_(8), buf.m_130242_());
    }

    public static void handle(DiscordStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DiscordClient.receive is called here directly, not through enqueueWork, and only on the
        // client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DiscordClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
