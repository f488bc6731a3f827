package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.tank.TankPartBlockEntity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Feeds the chamber's own stored drops back into its tank: each fed item converts an amount of
 * the plain pool into the item's power (values come from MobPowers).
 */
public final class ChamberFeeder {
    private ChamberFeeder() {}

    /** Count of the given item held in the chamber's loot slots. */
    public static int stocked(TankPartBlockEntity tank, Item item) {
        int n = 0;
        for (int i = 0; i < tank.loot().getSlots(); i++) {
            ItemStack s = tank.loot().getStackInSlot(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    /**
     * Feed up to maxItems stored drops of the tank's feed item, limited by stock and by how
     * much plain fluid is available to tag. Returns items fed.
     */
    public static int feed(TankPartBlockEntity tank, int maxItems) {
        Item item = tank.feedItem();
        MobPowers.Entry e = item == null ? null : MobPowers.of(item);
        if (e == null || maxItems <= 0) return 0;
        int per = tank.feedLevel();
        long perMb = MobPowers.mbTagged(e, per);
        // A zero cost would make the division below throw, and a negative one would feed for
        // nothing, so feeding stops.
        if (perMb <= 0) return 0;
        // Takes the smallest of the stock, the whole items the plain pool can pay for, and
        // maxItems. For example, plain 250, perMb 100, stock 5 and maxItems 4 give 2.
        int n = (int) Math.min(Math.min(stocked(tank, item), tank.pools().plain() / perMb),
                maxItems);
        if (n <= 0) return 0;

        // consume the items first, then tag only for what was actually extracted
        int left = n;
        for (int i = 0; i < tank.loot().getSlots() && left > 0; i++) {
            if (!tank.loot().getStackInSlot(i).m_150930_(item)) continue;
            // Extraction may return fewer than asked, so left tracks what is still owed.
            left -= tank.loot().extractItem(i, left, false).m_41613_();
        }
        int fed = n - left;
        tank.tagFromPlain(e.power(), per, fed * perMb);
        return fed;
    }
}
