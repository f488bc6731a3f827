/*
 * Sends the VIP list from server to client. of trims the list to MAX and copies it, encode writes
 * a count and then each id with its name cut to NAME_MAX, and decode rejects out-of-range counts.
 * handle passes the decoded list to ClientVips.accept on the client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientVips;
import com.tortavik.bsp_core.score.VipList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the VIP list, handed to {@link ClientVips}. */
public record VipListPacket(List<VipList.Vip> vips) {

  /** Most VIPs sent in one packet; larger counts are rejected on decode. */
  public static final int MAX = 1000;

  private static final int NAME_MAX = 32;

  /**
   * Keeps the first MAX entries and copies them with List.copyOf, so later changes to the caller's
   * list don't reach the packet; that copy throws on null entries.
   */
  public static VipListPacket of(List<VipList.Vip> vips) {
    return new VipListPacket(List.copyOf(vips.subList(0, Math.min(MAX, vips.size()))));
  }

  public static void encode(VipListPacket msg, FriendlyByteBuf buf) {
    // The cap is repeated here because the record constructor can be called directly, without
    // going through of.
    int n = Math.min(MAX, msg.vips.size());
    buf.m_130130_(n);
    for (int i = 0; i < n; i++) {
      VipList.Vip vip = msg.vips.get(i);
      buf.m_130077_(vip.id());
      buf.m_130072_(BSPNetwork.cut(vip.name(), NAME_MAX), NAME_MAX);
    }
  }

  public static VipListPacket decode(FriendlyByteBuf buf) {
    int n = buf.m_130242_();
    // Reject counts outside 0..MAX before allocating.
    if (n < 0 || n > MAX) throw new IllegalArgumentException("VIP list of " + n);
    List<VipList.Vip> vips = new ArrayList<>(n);
    // Each entry is read as id, then name with limit NAME_MAX, the order encode writes them in.
    for (int i = 0; i < n; i++) vips.add(new VipList.Vip(buf.m_130259_(), buf.m_130136_(NAME_MAX)));
    return new VipListPacket(vips);
  }

  public static void handle(VipListPacket msg, Supplier<NetworkEvent.Context> ctx) {
    // Unlike the trade and prize packets, this has no enqueueWork and calls ClientVips.accept on
    // whatever thread handle runs on.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientVips.accept(msg.vips));
    ctx.get().setPacketHandled(true);
  }
}
