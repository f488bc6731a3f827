/*
 * Sends a credit HUD notice to the client, and encode and decode use the order end flag, name,
 * colour, mark, pieces, end time. handle queues CreditNoticeHud.show with the whole packet on the
 * client only, so the same method receives both the show form and the clear form.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.CreditNoticeHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the credit HUD notice — {@code end == false} shows one
 *  ({@code pieces} still to go, {@code endsMs} wall-clock end),
 *  {@code end == true} clears it. */
public record CreditNoticePacket(boolean end, String name, String colour,
                                 String mark, long pieces, long endsMs) {

    public static void encode(CreditNoticePacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.end);
        buf.m_130072_(m.name, 64);
        buf.m_130072_(m.colour, 16);
        // The mark is written and read with a limit of 1.
        buf.m_130072_(m.mark, 1);
        // Negative piece counts are sent as 0; for example, -5 arrives as 0.
        buf.m_130103_(Math.max(0, m.pieces));
        buf.writeLong(m.endsMs);
    }

    public static CreditNoticePacket decode(FriendlyByteBuf buf) {
        return new CreditNoticePacket(buf.readBoolean(), buf.m_130136_(64),
                buf.m_130136_(16), buf.m_130136_(1), buf.m_130258_(),
                buf.readLong());
    }

    public static void handle(CreditNoticePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CreditNoticeHud.show(msg)));
        ctx.get().setPacketHandled(true);
    }
}
