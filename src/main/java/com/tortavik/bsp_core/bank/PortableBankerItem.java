/*
 * Item that, when used on the server, hands the player to BankAtmBlock.open with no block position
 * and shows four gray tooltip lines. It stacks to one and has rare rarity.
 */
package com.tortavik.bsp_core.bank;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Hand-held item that opens the bank screen from anywhere.
 */
public class PortableBankerItem extends Item {

    public PortableBankerItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server side opens the screen; on the client the use just reports its result.
        if (player instanceof ServerPlayer serverPlayer) {
            BankAtmBlock.open(serverPlayer, null);
        }
        // The held stack is returned as it is, so using the item never uses it up.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Tooltip keys run from tip.0 to tip.3, each shown as gray translated text.
        for (int i = 0; i < 4; i++) {
            tooltip.add(Component.m_237115_("item.bsp_core.portable_banker.tip." + i)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
