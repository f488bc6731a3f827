/*
 * Carries a looks station's position, its record tag, an optional look tag and a wait in
 * milliseconds from server to client, where ClientLooks.accept receives the whole packet.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientLooks;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a looks station's record, an optional look and a wait in milliseconds. */
public record LookDataPacket(BlockPos pos, CompoundTag record, @Nullable CompoundTag look, long waitMs) {
  public static void encode(LookDataPacket m, net.minecraft.network.FriendlyByteBuf buf) {
    buf.m_130064_(m.pos);
    buf.m_130079_(m.record);
    buf.m_130079_(m.look);
    buf.m_130103_(m.waitMs);
  }

  public static LookDataPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    // The two tag reads come in encode's order, record before look, because the arguments are
    // evaluated left to right.
    return new LookDataPacket(buf.m_130135_(), buf.m_130260_(), buf.m_130260_(), buf.m_130258_());
  }

  public static void handle(LookDataPacket m, Supplier<NetworkEvent.Context> ctx) {
    // ClientLooks.accept is called from the handler itself, without enqueueWork, and only on the
    // client dist.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientLooks.accept(m));
    ctx.get().setPacketHandled(true);
  }
}
