/*
 * A plasma power cell that stacks to one and keeps its charge on the stack through PlasmaItems.
 * The item bar is always shown in a fixed colour, its width follows stored over capacity, and the
 * tooltip lines come from PlasmaItems.
 */
package com.tortavik.bsp_core.plasma;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A plasma power cell. Its charge is stored on the item and shown in the
 *  item bar and tooltip. */
public class PowerCellItem extends Item {
    public final int tier;

    public PowerCellItem(int tier) { super(new Item.Properties().m_41487_(1)); this.tier = tier; }

    @Override
    public boolean m_142522_(ItemStack stack) { return true; }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales to the 0–13 bar width; e.g. 500 stored of 1000 gives 6.5, which rounds to 7. The
        // max guard keeps a zero capacity from dividing by zero.
        return Math.round(13f * PlasmaItems.stored(stack) / Math.max(1, PlasmaItems.capacity(stack)));
    }

    @Override
    public int m_142159_(ItemStack stack) { return 0x4FB8FF; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        PlasmaItems.tooltip(stack, tooltip);
    }
}
