/*
 * Sends a projector's position and an int array of ids from server to client. decode accepts at
 * most 256 ids, and handle passes the packet to WireframeClient.receive only on the client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.WireframeClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: a projector's position and its list of ids, handed to {@link WireframeClient}. */
public record WireframePacket(BlockPos projector, int[] ids) {

  /**
   * The ids are written with no cap, so a server sending more than 256 makes the client's decode
   * read fail.
   */
  public static void encode(WireframePacket msg, FriendlyByteBuf buf) {
    buf.m_130064_(msg.projector);
    buf.m_130089_(msg.ids);
  }

  public static WireframePacket decode(FriendlyByteBuf buf) {
    // At most 256 ids are accepted.
    return new WireframePacket(buf.m_130135_(), buf.m_130116_(256));
  }

  public static void handle(WireframePacket msg, Supplier<NetworkEvent.Context> ctx) {
    // No enqueueWork here, so receive runs on the thread that handle is called on.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WireframeClient.receive(msg));
    ctx.get().setPacketHandled(true);
  }
}
