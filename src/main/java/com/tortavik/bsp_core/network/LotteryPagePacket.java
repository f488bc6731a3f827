/*
 * Wraps a LotteryPageView for the trip from server to client; the view encodes and decodes itself,
 * and LotteryPlayerPage receives it.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.lottery.LotteryPageView;

import net.minecraftforge.network.NetworkEvent;

/** Server → client: the player page. */
public record LotteryPagePacket(LotteryPageView view) {
  /**
   * No bytes of its own, so LotteryPageView's encode and decode must mirror each other.
   */
  public static void encode(LotteryPagePacket p, net.minecraft.network.FriendlyByteBuf b) { p.view.encode(b); }

  public static LotteryPagePacket decode(net.minecraft.network.FriendlyByteBuf b) {
    return new LotteryPagePacket(LotteryPageView.decode(b));
  }

  public static void handle(LotteryPagePacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // Queued on the main thread, then run only on the client dist.
    ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
        net.minecraftforge.api.distmarker.Dist.CLIENT,
        () -> () -> com.tortavik.bsp_core.client.LotteryPlayerPage.receive(p.view)));
    ctx.get().setPacketHandled(true);
  }
}
