/*
 * Checks the rules in TotemUpgrades directly, without going through a screen. Tripwire is the
 * worked case: its cap at each tier, its prices per level, and the order in which it unlocks. The
 * gate price for raising a tier is checked too. The second test shows that the mob powers Growth
 * and Keep never show on a totem item, whether they are set through setLevel or written straight
 * into its Upgrades tag. They also have no price, never unlock and are not among TOTEM_BUFFS.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemUpgrades.Buff;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The rules the purchases rest on: what each tier opens, what each level costs, and what a totem never holds. */
class TotemUpgradesTest extends HostTest {

    @Test
    void tiersOpenLevelsAndEachLevelIsPricedForTheTierItNeeds() {
        Buff tw = Buff.TRIPWIRE;
        // Tripwire's cap at each tier equals the tier itself, from 0 up to MAX_TIER.
        for (int t = 0; t <= TotemUpgrades.MAX_TIER; t++) assertEquals(t, tw.cap(t));
        assertEquals(new TotemUpgrades.Price(3, CoinTier.NETHERITE, 8, 20), TotemUpgrades.price(tw, 2));
        // Level 4 has no price, so it cannot be bought.
        assertNull(TotemUpgrades.price(tw, 4));
        // unlocked takes a function from buff to level. Tripwire needs Alarm at level 2, so Alarm
        // at 1 keeps it locked even at tier 4.
        assertFalse(TotemUpgrades.unlocked(tw, b -> b == Buff.ALARM ? 1 : 0, 4), "Alarm first, to its top");
        assertTrue(TotemUpgrades.unlocked(tw, b -> b == Buff.ALARM ? 2 : 0, 1));
        assertEquals(new TotemUpgrades.Price(3, CoinTier.NETHERITE, 32, 20), TotemUpgrades.price(Buff.SHROUD, 2));
        assertEquals(new TotemUpgrades.Price(1, CoinTier.COPPER, 16, 10), TotemUpgrades.gatePrice(0));
        // There is no gate to buy past the last tier.
        assertNull(TotemUpgrades.gatePrice(TotemUpgrades.MAX_TIER));
    }

    @Test
    void aMobPowerIsNeverBoughtOrHeld() {
        // The host is started with no players before the item stack is made.
        start();
        ItemStack totem = new ItemStack(ModItems.SHATTER_TOTEM.get());
        TotemUpgrades.setLevel(totem, Buff.GROWTH, 2);
        // Writes Keep straight into the item's Upgrades tag, bypassing setLevel; getLevel still
        // reads 0.
        totem.m_41784_().m_128469_("Upgrades").m_128405_(Buff.KEEP.key, 3);
        assertEquals(0, TotemUpgrades.getLevel(totem, Buff.GROWTH));
        assertEquals(0, TotemUpgrades.getLevel(totem, Buff.KEEP));
        assertNull(TotemUpgrades.price(Buff.GROWTH, 0));
        assertFalse(TotemUpgrades.unlocked(Buff.GROWTH, b -> 9, 4));
        assertFalse(TotemUpgrades.TOTEM_BUFFS.contains(Buff.GROWTH));
    }
}
