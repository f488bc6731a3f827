package com.tortavik.bsp_core.admin;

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
 * The item form of one Admin Control Block. Only admins may place it: a
 * non-admin sees the denied message, has the place refused, and gets their
 * inventory resynced.
 */
public class AdminBlockItem extends BlockItem {

    public AdminBlockItem(Block block) {
        super(block, new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        // Only a ServerPlayer is checked. On the client, or with no player, the base rule decides,
        // so the server's refusal is what stops a non-admin.
        if (ctx.m_43723_() instanceof ServerPlayer player && !Admins.isAdmin(player)) {
            player.m_5661_(
                    Component.m_237115_("message.bsp_core.admin.denied").m_130940_(ChatFormatting.RED),
                    true);
            // Resync the inventory so the client still shows the item.
            player.f_36095_.m_150429_();
            // Returning false refuses the place. The message and the resync have to happen before
            // this return.
            return false;
        }
        return super.m_40610_(ctx, state);
    }
}
