/*
 * Sends a looks station action from client to server, with a slot, a hat text and an optional look
 * tag, and passes it to LookActions.handle for the sending player.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.looks.LookActions;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a looks action, named by {@link #action}. */
public record LookActionPacket(BlockPos pos, LookActions.Action action, int slot, String hat,
    @Nullable CompoundTag look) {

  public static void encode(LookActionPacket m, net.minecraft.network.FriendlyByteBuf buf) {
    buf.m_130064_(m.pos);
    buf.m_130068_(m.action);
    buf.m_130130_(m.slot);
    // The hat text goes through BSPNetwork.cut with 32, the same number used by the write and by
    // decode's read.
    buf.m_130072_(BSPNetwork.cut(m.hat, 32), 32);
    buf.m_130079_(m.look);
  }

  public static LookActionPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    return new LookActionPacket(buf.m_130135_(), buf.m_130066_(LookActions.Action.class),
        buf.m_130242_(), buf.m_130136_(32), buf.m_130260_());
  }

  public static void handle(LookActionPacket m, Supplier<NetworkEvent.Context> ctx) {
    // There is no enqueueWork here: LookActions.handle is called from the handler itself, and only
    // when the packet has a sending player.
    ServerPlayer p = ctx.get().getSender();
    if (p != null) {
      LookActions.handle(p, m.pos, m.action, m.slot, m.hat, m.look);
    }
    ctx.get().setPacketHandled(true);
  }
}
