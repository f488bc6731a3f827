/*
 * Wraps a LotteryAdminView for the trip from server to client. The view encodes and decodes
 * itself, and the client admin page receives it.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.lottery.LotteryAdminView;

import net.minecraftforge.network.NetworkEvent;

/** Server → client: everything the admin page shows. */
public record LotteryAdminPacket(LotteryAdminView view) {
  /**
   * The packet adds no bytes of its own, so LotteryAdminView's encode and decode alone must mirror
   * each other.
   */
  public static void encode(LotteryAdminPacket p, net.minecraft.network.FriendlyByteBuf b) { p.view.encode(b); }

  public static LotteryAdminPacket decode(net.minecraft.network.FriendlyByteBuf b) {
    return new LotteryAdminPacket(LotteryAdminView.decode(b));
  }

  public static void handle(LotteryAdminPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // Queued on the main thread, then run only on the client dist, handing the view to
    // LotteryAdminPage.receive.
    ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
        net.minecraftforge.api.distmarker.Dist.CLIENT,
        () -> () -> com.tortavik.bsp_core.client.LotteryAdminPage.receive(p.view)));
    ctx.get().setPacketHandled(true);
  }
}
