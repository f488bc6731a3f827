/*
 * Sends one action from the lottery admin page, with a text, an amount and a flag, from client to
 * server, where LotteryAdmin.act carries it out for the sending player.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.lottery.LotteryAdmin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: an action from the lottery admin page. */
public record LotteryAdminActionPacket(LotteryAdmin.Action action, String text, long amount, boolean flag) {
  public static void encode(LotteryAdminActionPacket p, net.minecraft.network.FriendlyByteBuf b) {
    b.m_130068_(p.action);
    // The text goes through BSPNetwork.cut with 64, the same number decode reads with.
    b.m_130072_(BSPNetwork.cut(p.text, 64), 64);
    b.writeLong(p.amount);
    b.writeBoolean(p.flag);
  }

  public static LotteryAdminActionPacket decode(net.minecraft.network.FriendlyByteBuf b) {
    return new LotteryAdminActionPacket(b.m_130066_(LotteryAdmin.Action.class), b.m_130136_(64), b.readLong(),
        b.readBoolean());
  }

  public static void handle(LotteryAdminActionPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    ServerPlayer player = ctx.get().getSender();
    // The sender is taken before queuing and captured by the lambda; a packet without a sender is
    // marked handled and nothing is run.
    if (player != null) {
      ctx.get().enqueueWork(() -> com.tortavik.bsp_core.lottery.LotteryAdmin.act(player, p.action, p.text,
          p.amount, p.flag));
    }
    ctx.get().setPacketHandled(true);
  }
}
