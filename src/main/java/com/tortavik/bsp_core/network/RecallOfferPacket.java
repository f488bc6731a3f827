/*
 * Sends recall information (position, dimension, seconds, distance, radius) to the client, where
 * RecallHud.receive takes it, with the dimension limited to 128 characters each way.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.RecallHud;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: recall state for the HUD. */
public record RecallOfferPacket(BlockPos pos, String dimension, int seconds, int distance, int radius) {

    /**
     * Builds an offer with an empty dimension and zero seconds, distance and radius; its distance
     * of 0 is sent as 1.
     */
    public static RecallOfferPacket clear() {
        return new RecallOfferPacket(BlockPos.f_121853_, "", 0, 0, 0);
    }

    public static void encode(RecallOfferPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130072_(msg.dimension, 128);
        buf.m_130130_(msg.seconds);
        buf.m_130130_(msg.distance + 1); // shifted so a distance of -1 is sent as 0
        buf.m_130130_(msg.radius);
    }

    public static RecallOfferPacket decode(FriendlyByteBuf buf) {
        // Fields are read in encode's order; subtracting 1 undoes the shift, so a distance of 7
        // sent as 8 comes back as 7 and a sent 0 as -1.
        return new RecallOfferPacket(buf.m_130135_(), buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_());
    }

    public static void handle(RecallOfferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RecallHud.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
