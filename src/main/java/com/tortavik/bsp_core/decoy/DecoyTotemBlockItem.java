/*
 * Block item for the decoy totem that refuses placement once the placing player's entry count in
 * the server's DecoyLedger reaches the configured DECOY_MAX, and otherwise defers to normal
 * BlockItem placement; it also adds one gray translated tooltip line.
 */
package com.tortavik.bsp_core.decoy;

import com.tortavik.bsp_core.BSPConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DecoyTotemBlockItem extends BlockItem {

    public DecoyTotemBlockItem(Block block) {
        super(block, new Item.Properties());
    }

    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        // Enforce the per-player decoy cap before placement.
        if (ctx.m_43723_() instanceof ServerPlayer player) {
            int max = BSPConfig.DECOY_MAX.get();
            // The cap is inclusive: with max 3, a player already at 3 entries is refused, while 2
            // lets placement proceed.
            if (DecoyLedger.get(player.f_8924_).count(player.m_20148_()) >= max) {
                player.m_5661_(Component.m_237110_("message.bsp_core.decoy.limit", max)
                        .m_130940_(ChatFormatting.RED), true);
                player.f_36095_.m_150429_(); // re-sync the inventory with the client
                // Returning here skips the superclass call, so nothing is placed for this attempt.
                return false;
            }
        }
        return super.m_40610_(ctx, state);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds the same line whatever the stack, level or flag; level may be null.
        tooltip.add(Component.m_237115_("tooltip.bsp_core.decoy_totem").m_130940_(ChatFormatting.GRAY));
    }
}
