package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: step the tripwire range of the totem at {@code pos}. The server only acts if the sender is
 * within 8 blocks and a totem block entity is there.
 */
public record TripwireRangePacket(BlockPos pos) {

  public static void encode(TripwireRangePacket msg, FriendlyByteBuf buf) {
    buf.m_130064_(msg.pos);
  }

  public static TripwireRangePacket decode(FriendlyByteBuf buf) {
    return new TripwireRangePacket(buf.m_130135_());
  }

  public static void handle(TripwireRangePacket msg, Supplier<NetworkEvent.Context> ctx) {
    ServerPlayer sender = ctx.get().getSender();
    // 64.0 is 8 squared, measured to the block's centre through the +0.5 offsets. Without a
    // sender, or without a ShatterTotemBlockEntity at pos, nothing happens.
    if (sender != null
        && sender.m_20275_(
                msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5, msg.pos.m_123343_() + 0.5) <= 64.0
        && sender.m_9236_().m_7702_(msg.pos) instanceof ShatterTotemBlockEntity be) {
      be.stepTripwireRange(sender);
    }
    // Marked handled whether or not the range was stepped.
    ctx.get().setPacketHandled(true);
  }
}
