/*
 * Sends buy order summaries from server to client, where ClientOrders.accept takes them. Each
 * entry travels as an item, the amount still to go, the amount wanted, a price each and a buyer
 * name, in the same order in encode and decode.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientOrders;
import com.tortavik.bsp_core.market.OrderSummary;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: buy order summaries. */
public record OrderSummaryPacket(java.util.List<OrderSummary.Entry> entries) {
  public static void encode(OrderSummaryPacket p, net.minecraft.network.FriendlyByteBuf buf) {
    buf.m_130130_(p.entries.size());
    for (OrderSummary.Entry e : p.entries) {
      buf.m_130055_(e.item());
      buf.m_130130_(e.toGo());
      buf.m_130130_(e.wanted());
      buf.writeLong(e.each());
      // The buyer name goes through BSPNetwork.cut with 32, the same number decode reads with.
      buf.m_130072_(BSPNetwork.cut(e.buyer(), 32), 32);
    }
  }

  public static OrderSummaryPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    int n = Math.min(buf.m_130242_(), 60); // caps how many entries are read
    java.util.List<OrderSummary.Entry> entries = new java.util.ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      // Java evaluates the arguments left to right, so the reads follow encode's order; toGo is
      // read before wanted, and the two must not be swapped.
      entries.add(new OrderSummary.Entry(buf.m_130267_(), buf.m_130242_(), buf.m_130242_(),
          buf.readLong(), buf.m_130136_(32)));
    }
    return new OrderSummaryPacket(entries);
  }

  public static void handle(OrderSummaryPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // Called from the handler without enqueueWork, and only on the client dist.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOrders.accept(p.entries));
    ctx.get().setPacketHandled(true);
  }
}
