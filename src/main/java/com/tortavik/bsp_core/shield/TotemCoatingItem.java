/*
 * Handles using the coating item on a block, with failures checked in order: a block TotemCoating
 * rejects fails first, then one already coated, and each failure shows a status-bar message to a
 * present player on the server only. Otherwise the server coats the block and, if that succeeds,
 * shrinks the stack and fires a level event at the position.
 */
package com.tortavik.bsp_core.shield;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Coats a coatable block once via {@link TotemCoating}, using up one item unless in creative. */
public class TotemCoatingItem extends Item {

    public TotemCoatingItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockState state = level.m_8055_(ctx.m_8083_());
        Player player = ctx.m_43723_();
        if (!TotemCoating.coatable(state)) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.bsp_core.coating.only_shielding").m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        if (TotemCoating.coated(state)) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.bsp_core.coating.already").m_130940_(ChatFormatting.YELLOW), true);
            }
            return InteractionResult.FAIL;
        }
        // The client never reaches the coat call and only returns the side-dependent result; on
        // the server the stack shrinks only when coat reports success.
        if (!level.f_46443_ && TotemCoating.coat(level, ctx.m_8083_())) {
            // Without a player the item is still consumed; with one, the abilities flag decides.
            if (player == null || !player.m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
            level.m_5898_(null, 3003, ctx.m_8083_(), 0);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The same tooltip line is added whatever the stack, level or flag.
        tooltip.add(Component.m_237115_("tooltip.bsp_core.coating").m_130940_(ChatFormatting.GRAY));
    }
}
