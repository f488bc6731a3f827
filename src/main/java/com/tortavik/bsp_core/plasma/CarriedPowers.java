package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The powers a player carries: those of the Shatter Totems in their hands. A power that works only
 * on a placed totem, or a mob power, is never carried.
 */
public final class CarriedPowers {

    private CarriedPowers() {}

    /** The highest level of {@code buff} on a totem in either of the player's hands. */
    public static int level(Player player, TotemUpgrades.Buff buff) {
        if (!buff.onTotem() || buff.placedOnly) return 0;
        return Math.max(held(player.m_21205_(), buff), held(player.m_21206_(), buff));
    }

    private static int held(ItemStack stack, TotemUpgrades.Buff buff) {
        return TotemInventories.isTotem(stack) ? TotemUpgrades.getLevel(stack, buff) : 0;
    }
}
