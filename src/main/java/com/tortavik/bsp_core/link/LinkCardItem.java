package com.tortavik.bsp_core.link;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A link card. A written card remembers one position (a GlobalPos, stored by value under the
 * {@code Link} tag) and glints; a blank card remembers nothing.
 */
public class LinkCardItem extends Item {
    public static final String TAG = "Link";

    public LinkCardItem() {
        // Stacks to 16.
        super(new Item.Properties().m_41487_(16));
    }

    public static boolean isWritten(ItemStack stack) {
        // Any stack that is not a link card, or that lacks the Link compound, counts as blank.
        return stack.m_41720_() instanceof LinkCardItem && stack.m_41782_() && stack.m_41783_().m_128441_(TAG);
    }

    /** What this card remembers, if it has been written to anything. */
    @Nullable
    public static GlobalPos target(ItemStack stack) {
        // Also null when the stored dimension id does not parse, so such a card reads as blank in
        // the tooltip.
        return isWritten(stack) ? Links.load(stack.m_41783_().m_128469_(TAG), "At") : null;
    }

    public static void write(ItemStack stack, GlobalPos at) {
        CompoundTag t = new CompoundTag();
        Links.save(t, "At", at);
        // Replaces any earlier Link compound; other tags on the stack are kept.
        stack.m_41784_().m_128365_(TAG, t);
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return isWritten(stack); }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        GlobalPos at = target(stack);
        if (at == null) {
            tip.add(Component.m_237115_("tooltip.bsp_core.link_card.blank").m_130940_(ChatFormatting.GRAY));
        } else {
            tip.add(Component.m_237110_("tooltip.bsp_core.link_card.written", Links.describe(at))
                    .m_130940_(ChatFormatting.AQUA));
            tip.add(Component.m_237115_("tooltip.bsp_core.link_card.use").m_130940_(ChatFormatting.GRAY));
        }
    }
}
