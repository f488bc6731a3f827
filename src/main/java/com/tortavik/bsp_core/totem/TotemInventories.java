package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Where a player can carry a totem: their own inventory, the cursor, and their crafting grid.
 */
public final class TotemInventories {

    private TotemInventories() {}

    /** A living totem, not a spent one. */
    public static boolean isTotem(ItemStack stack) {
        // Empty is checked first. Spent totems do not count, so removeAll leaves them where they
        // are.
        return !stack.m_41619_()
                && stack.m_150930_(ModItems.SHATTER_TOTEM.get())
                && !TotemIdentity.isSpent(stack);
    }

    /**
     * Takes every living totem out of the player's own inventory, the cursor and their
     * crafting grid, returning copies of what it took.
     */
    public static List<ItemStack> removeAll(Player player) {
        List<ItemStack> removed = new java.util.ArrayList<>();
        Inventory inv = player.m_150109_();
        // The main inventory, including the hotbar and the armour and offhand slots all of
        // which Inventory counts among its slots.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (isTotem(stack)) {
                // Copied, so the returned stacks are separate from whatever stays in the
                // inventory.
                removed.add(stack.m_41777_());
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // What the player is holding on the cursor.
        ItemStack carried = player.f_36096_.m_142621_();
        if (isTotem(carried)) {
            removed.add(carried.m_41777_());
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        // And the player's own crafting grid.
        CraftingContainer grid = player.f_36095_.m_39730_();
        for (int i = 0; i < grid.m_6643_(); i++) {
            if (isTotem(grid.m_8020_(i))) {
                removed.add(grid.m_8020_(i).m_41777_());
                grid.m_6836_(i, ItemStack.f_41583_);
            }
        }
        return removed;
    }

    /** Gives the player their totem back, preferring the selected slot; the ledger sees it held by them. */
    public static void giveBack(Player player, ItemStack totem) {
        if (player instanceof ServerPlayer sp && isTotem(totem)) {
            TotemIdentity.seen(sp.f_8924_, totem, sp.m_20148_(), TotemLedger.HELD);
        }
        Inventory inv = player.m_150109_();
        // An empty selected slot takes the totem directly.
        if (inv.m_8020_(inv.f_35977_).m_41619_()) {
            inv.m_6836_(inv.f_35977_, totem);
            return;
        }
        if (inv.m_36054_(totem)) return;
        // No room. A totem in the selected slot is never displaced; the first slot without
        // one is used instead, and the cursor if every slot holds a totem.
        int slot = isTotem(inv.m_8020_(inv.f_35977_)) ? firstNonTotemSlot(inv) : inv.f_35977_;
        // -1 means every slot firstNonTotemSlot looks at holds a totem.
        if (slot < 0) {
            ItemStack held = player.f_36096_.m_142621_();
            player.f_36096_.m_142503_(totem);
            // Whatever was on the cursor is dropped.
            if (!held.m_41619_()) player.m_7197_(held, false, false);
            return;
        }
        // Read before the slot is overwritten, so it can still be dropped.
        ItemStack displaced = inv.m_8020_(slot);
        inv.m_6836_(slot, totem);
        // What was in that slot is dropped.
        player.m_7197_(displaced, false, false);
    }

    private static int firstNonTotemSlot(Inventory inv) {
        // Scans only f_35974_, in order, and returns -1 when each of its slots holds a totem.
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            if (!isTotem(inv.f_35974_.get(i))) return i;
        }
        return -1;
    }
}
