/*
 * Sends the market listings and a server time from server to client, where ClientMarket.accept
 * takes both. Each entry travels as an item, a stack count, a price, a listing time in
 * milliseconds and a seller name, in that order in both encode and decode.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientMarket;
import com.tortavik.bsp_core.market.MarketSummary;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the market listings. */
public record MarketSummaryPacket(long now, java.util.List<MarketSummary.Entry> entries) {
  public static void encode(MarketSummaryPacket p, net.minecraft.network.FriendlyByteBuf buf) {
    // now goes first, ahead of the entry count, because decode reads it before the count.
    buf.writeLong(p.now);
    buf.m_130130_(p.entries.size());
    for (MarketSummary.Entry e : p.entries) {
      buf.m_130055_(e.first());
      buf.m_130130_(e.stacks());
      buf.writeLong(e.price());
      buf.writeLong(e.listedMs());
      buf.m_130072_(e.seller(), 32);
    }
  }

  public static MarketSummaryPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    long now = buf.readLong();
    int n = Math.min(buf.m_130242_(), 60); // caps how many entries are read
    java.util.List<MarketSummary.Entry> entries = new java.util.ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      // Java evaluates the arguments left to right, so the reads match encode's order: item,
      // stacks, price, listedMs, seller.
      entries.add(new MarketSummary.Entry(buf.m_130267_(), buf.m_130242_(), buf.readLong(),
          buf.readLong(), buf.m_130136_(32)));
    }
    return new MarketSummaryPacket(now, entries);
  }

  public static void handle(MarketSummaryPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // Called from the handler without enqueueWork, and only on the client dist.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMarket.accept(p.now, p.entries));
    ctx.get().setPacketHandled(true);
  }
}
