/*
 * Builds the item forms of the shielding blocks, a plain block item and a two-cell-tall door item,
 * and gives both an overridden tooltip hook that defers to one shared helper. That helper reads
 * the coated flag stored in the stack, so an item shows the aqua line exactly when its stored
 * block-state flag is true.
 */
package com.tortavik.bsp_core.shield;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Item factories for the shielding block family — appends the "tooltip.bsp_core.coating.coated"
 *  line to coated stacks (the {@link TotemCoating#COATED} block-state property travels in the item
 *  as a {@code BlockStateTag} entry). */
public final class ShieldItems {
    private ShieldItems() {}

    /**
     * Only appends, so any lines already in the list are kept; stacks with no stored flag, or one
     * not equal to true, get nothing added.
     */
    private static void coatedLine(ItemStack stack, List<Component> tooltip) {
        if (TotemCoating.coated(stack)) {
            tooltip.add(Component.m_237115_("tooltip.bsp_core.coating.coated")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Each call returns a new anonymous item instance bound to the given block.
     */
    public static Item block(Block block) {
        return new BlockItem(block, new Item.Properties()) {
            @Override
            public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
                coatedLine(stack, tooltip);
            }
        };
    }

    /**
     * Same tooltip behaviour as block, but on a door item that places both halves.
     */
    public static Item door(Block block) {
        return new DoubleHighBlockItem(block, new Item.Properties()) {
            @Override
            public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
                coatedLine(stack, tooltip);
            }
        };
    }
}
