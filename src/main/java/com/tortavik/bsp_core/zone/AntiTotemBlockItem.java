/*
 * Wraps a block in an item of epic rarity whose placement check rejects server-side players who
 * are not admins. A rejected player gets a red translated message and an inventory resync before
 * placement is refused.
 */
package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.admin.Admins;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item form of the Anti-Totem; only admins may place it.
 */
public class AntiTotemBlockItem extends BlockItem {

    public AntiTotemBlockItem(Block block) {
        super(block, new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        // Only a server player who fails the admin check is refused; contexts with no server
        // player fall through to the normal placement check.
        if (ctx.m_43723_() instanceof ServerPlayer player && !Admins.isAdmin(player)) {
            player.m_5661_(Component.m_237115_("message.bsp_core.admin.denied").m_130940_(ChatFormatting.RED), true);
            player.f_36095_.m_150429_(); // resync the inventory so the client keeps the item
            // Returning false cancels the placement before the block state is set.
            return false;
        }
        return super.m_40610_(ctx, state);
    }
}
