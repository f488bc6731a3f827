/*
 * Sends the Vault prize table (stacks paired with weights by index), an int, a status message and
 * an ok flag from server to client. encode and decode both cap the rows at MAX, and handle queues
 * AdminScreen.receiveVaultPrizes to run only on the client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the Vault prize table (stacks with their weights), a count, and a status message with an
 *  ok flag, handed to {@link AdminScreen}. */
public record VaultPrizeAdminPacket(
    List<ItemStack> stacks, List<Integer> weights, int unknown, String message, boolean ok) {

  /** Most prize rows sent in one packet. */
  public static final int MAX = 24;

  /**
   * n is the shorter list's size, capped at 24: 30 stacks with 28 weights send 24 rows, and 5
   * stacks with 3 weights send 3 rows, leaving out the two extra stacks.
   */
  public static void encode(VaultPrizeAdminPacket m, FriendlyByteBuf buf) {
    int n = Math.min(MAX, Math.min(m.stacks.size(), m.weights.size()));
    buf.m_130130_(n);
    for (int i = 0; i < n; i++) {
      buf.m_130055_(m.stacks.get(i));
      buf.m_130130_(m.weights.get(i));
    }
    buf.m_130130_(m.unknown);
    buf.m_130072_(BSPNetwork.cut(m.message, 256), 256);
    buf.writeBoolean(m.ok);
  }

  public static VaultPrizeAdminPacket decode(FriendlyByteBuf buf) {
    int n = Math.min(MAX, buf.m_130242_());
    List<ItemStack> stacks = new ArrayList<>(n);
    List<Integer> weights = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      stacks.add(buf.m_130267_());
      weights.add(buf.m_130242_());
    }
    // The int, message (limit 256) and flag are read as constructor arguments, which Java
    // evaluates left to right, so they match encode's write order.
    return new VaultPrizeAdminPacket(
        stacks, weights, buf.m_130242_(), buf.m_130136_(256), buf.readBoolean());
  }

  /**
   * The update runs on the game thread, and only on the client dist.
   */
  public static void handle(VaultPrizeAdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get()
        .enqueueWork(
            () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminScreen.receiveVaultPrizes(msg)));
    ctx.get().setPacketHandled(true);
  }
}
