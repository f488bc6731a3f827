/*
 * Adds a tooltip to the Link Expander that shows the accelerator's base link count and the
 * expander maximum.
 */
package com.tortavik.bsp_core.link;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Link Expander. Its tooltip shows the accelerator's base link count and the expander maximum.
 */
public class LinkExpanderItem extends Item {
    public LinkExpanderItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // Both numbers are fetched from AcceleratorBlockEntity each time the tooltip is built;
        // nothing is cached on the item.
        tip.add(Component.m_237110_("tooltip.bsp_core.link_expander", AcceleratorBlockEntity.baseLinks(),
                AcceleratorBlockEntity.expanderMax()).m_130940_(ChatFormatting.GRAY));
    }
}
