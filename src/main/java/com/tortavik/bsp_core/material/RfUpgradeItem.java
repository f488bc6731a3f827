package com.tortavik.bsp_core.material;

import com.tortavik.bsp_core.BSPConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** An RF upgrade of one mark; its bonus is read from the config. */
public class RfUpgradeItem extends Item {
    public final int mark;

    public RfUpgradeItem(int mark) {
        super(new Item.Properties().m_41487_(1));
        this.mark = mark;
    }

    /** This mark's bonus as a fraction, from the RF_BONUS config list
     *  (0 when the list has no value for this mark). */
    public double bonus() {
        // The bonus is read from the config on every call, not cached, so a changed config alters
        // both the bonus and the tooltip.
        return BSPConfig.levelValue(
                BSPConfig.getOr(
                        BSPConfig.RF_BONUS, java.util.List.of()), mark, 0.0).doubleValue();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // A bonus of 0.25 shows as 25; Math.round returns a long.
        tooltip.add(net.minecraft.network.chat.Component.m_237110_("tooltip.bsp_core.rf_upgrade",
                Math.round(bonus() * 100)).m_130940_(net.minecraft.ChatFormatting.YELLOW));
    }
}
