/*
 * Sends the lottery summary from server to client. LotterySummary.Summary does its own encoding
 * and decoding, and ClientLottery.accept receives the result.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientLottery;
import com.tortavik.bsp_core.lottery.LotterySummary;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the lottery summary. */
public record LotterySummaryPacket(LotterySummary.Summary summary) {
  public static void encode(LotterySummaryPacket p, net.minecraft.network.FriendlyByteBuf b) {
    // Nothing else is written, so Summary's encode and decode must match byte for byte.
    p.summary.encode(b);
  }

  public static LotterySummaryPacket decode(net.minecraft.network.FriendlyByteBuf b) {
    return new LotterySummaryPacket(LotterySummary.Summary.decode(b));
  }

  public static void handle(LotterySummaryPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // ClientLottery.accept is called from the handler itself, without enqueueWork, and only on the
    // client dist.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientLottery.accept(p.summary));
    ctx.get().setPacketHandled(true);
  }
}
