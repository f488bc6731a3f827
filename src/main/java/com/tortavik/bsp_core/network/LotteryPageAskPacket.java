package com.tortavik.bsp_core.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: asks for the player's lottery page. */
public record LotteryPageAskPacket() {
  /**
   * There is no payload, and decode reads nothing back.
   */
  public static void encode(LotteryPageAskPacket p, net.minecraft.network.FriendlyByteBuf b) {
  }

  public static LotteryPageAskPacket decode(net.minecraft.network.FriendlyByteBuf b) {
    return new LotteryPageAskPacket();
  }

  public static void handle(LotteryPageAskPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // The sender and menu check runs on receipt; only the page lookup is queued.
    ServerPlayer player = ctx.get().getSender();
    // Only answered while the player has a trade post open.
    if (player != null && player.f_36096_ instanceof com.tortavik.bsp_core.trade.TradePostMenu) {
      ctx.get().enqueueWork(() -> com.tortavik.bsp_core.lottery.LotteryPage.asked(player));
    }
    ctx.get().setPacketHandled(true);
  }
}
