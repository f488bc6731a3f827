package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Enforces the factory cap at placement: once a player is at their cap, placing a factory is refused. */
public class CoinFactoryBlockItem extends BlockItem {

  public CoinFactoryBlockItem(Block block) {
    super(block, new Item.Properties());
  }

  @Override
  public InteractionResult m_40576_(BlockPlaceContext ctx) {
    if (ctx.m_43723_() instanceof ServerPlayer player) {
      int limit = FactoryCap.cap(player.f_8924_, player.m_20148_());
      // The first check uses only this server's ledger and refuses at or above the cap; factories
      // on other servers are counted after placement.
      if (FactoryLedger.get(player.f_8924_).count(player.m_20148_()) >= limit) {
        player.m_5661_(limitMessage(player, limit), true);
        player.f_36095_.m_150429_();
        return InteractionResult.FAIL;
      }
    }
    InteractionResult result = super.m_40576_(ctx);
    // Recheck against the factories counted elsewhere on the network; if this one pushes the total over the cap, remove it
    // and give the item back.
    if (result.m_19077_() && ctx.m_43723_() instanceof ServerPlayer player && NetworkStorage.enabled()) {
      BlockPos pos = ctx.m_8083_();
      ServerLevel level = player.m_284548_();
      int limit = FactoryCap.cap(player.f_8924_, player.m_20148_());
      // The callback may run after placement, so it first confirms the block is still a factory
      // owned by this player. A block placed there since by someone else is left alone.
      NetworkStorage.countSlicesElsewhere(player.m_20148_(), elsewhere -> {
        // This factory is already counted, so only a total strictly above the cap removes it.
        // Example: cap 3, local 2 including this one, elsewhere 2, total 4 > 3, removed.
        int total = FactoryLedger.get(player.f_8924_).localCount(player.m_20148_()) + elsewhere;
        if (total > limit && level.m_7702_(pos) instanceof CoinFactoryBlockEntity factory
            && player.m_20148_().equals(factory.getOwner())) {
          level.m_7471_(pos, false);
          if (!player.m_7500_()) {
            ItemStack back = new ItemStack(this);
            // If the inventory call reports it couldn't take the item, the second call is used
            // instead.
            if (!player.m_150109_().m_36054_(back)) player.m_36176_(back, false);
          }
          player.m_5661_(limitMessage(player, limit), false);
        }
      });
    }
    return result;
  }

  /** The over-cap message; names the team size when the player's team has more than one member. */
  static Component limitMessage(ServerPlayer player, int limit) {
    // A team of one gets the plain limit message.
    int size = FactoryCap.teamSize(player.f_8924_, player.m_20148_());
    return (size > 1
        ? Component.m_237110_("message.bsp_core.factory.team_limit", size, limit)
        : Component.m_237110_("message.bsp_core.factory.limit", limit))
            .m_130940_(ChatFormatting.RED);
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    tooltip.add(Component.m_237115_("tooltip.bsp_core.factory").m_130940_(ChatFormatting.GRAY));
  }
}
