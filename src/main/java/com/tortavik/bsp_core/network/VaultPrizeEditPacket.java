package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.vault.VaultPrizeAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** C→S: a request for the Vault prize table, or the table (stacks with their weights) to save. */
public record VaultPrizeEditPacket(Action action, List<ItemStack> stacks, List<Integer> weights) {

  public enum Action {
    /** Ask for the current table. */
    REQUEST,
    /** Save the table sent along. */
    SAVE
  }

  /**
   * The action goes first, so decode knows it before the rows. Empty lists write a count of zero,
   * and decode then returns empty lists.
   */
  public static void encode(VaultPrizeEditPacket msg, FriendlyByteBuf buf) {
    buf.m_130068_(msg.action);
    // Uses VaultPrizeAdminPacket.MAX, so a table the admin packet carries can be sent back whole.
    // Rows beyond the shorter list or the cap are dropped.
    int n = Math.min(VaultPrizeAdminPacket.MAX, Math.min(msg.stacks.size(), msg.weights.size()));
    buf.m_130130_(n);
    for (int i = 0; i < n; i++) {
      buf.m_130055_(msg.stacks.get(i));
      buf.m_130130_(msg.weights.get(i));
    }
  }

  public static VaultPrizeEditPacket decode(FriendlyByteBuf buf) {
    Action action = buf.m_130066_(Action.class);
    int n = Math.min(VaultPrizeAdminPacket.MAX, buf.m_130242_());
    List<ItemStack> stacks = new ArrayList<>(n);
    List<Integer> weights = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      stacks.add(buf.m_130267_());
      weights.add(buf.m_130242_());
    }
    return new VaultPrizeEditPacket(action, stacks, weights);
  }

  public static void handle(VaultPrizeEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
    // The sender is read before the work is queued. A packet with no sender is marked handled and
    // does nothing.
    ServerPlayer sender = ctx.get().getSender();
    // Applied on the game thread, not the network thread.
    ctx.get().enqueueWork(() -> {
      if (sender != null) VaultPrizeAdmin.act(sender, msg);
    });
    ctx.get().setPacketHandled(true);
  }
}
