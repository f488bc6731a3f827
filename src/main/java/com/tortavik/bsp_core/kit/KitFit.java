package com.tortavik.bsp_core.kit;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Whether a kit fits an inventory, counting partial stacks (not just free slots). */
public final class KitFit {

    private KitFit() {}

    /** Extra slots needed to take every kit stack — merge-aware simulation. */
    public static int slotsShort(Inventory inventory, List<ItemStack> kit) {
        // Only the slots in inventory.f_35974_ are considered.
        return slotsShort(inventory.f_35974_, kit);
    }

    /** Simulation core over a raw slot list. */
    public static int slotsShort(NonNullList<ItemStack> slots, List<ItemStack> kit) {
        // All placement happens on copies, so the real inventory is never changed.
        NonNullList<ItemStack> copy = NonNullList.m_122780_(slots.size(), ItemStack.f_41583_);
        for (int i = 0; i < slots.size(); i++) {
            copy.set(i, slots.get(i).m_41777_());
        }
        int short_ = 0;
        // Kit stacks are placed in order, so earlier stacks can take slots that later ones would
        // have merged into.
        for (ItemStack given : kit) {
            if (given.m_41619_()) continue;
            ItemStack left = given.m_41777_();
            // First pass: top up compatible partial stacks (same item and tags).
            for (int i = 0; i < copy.size() && !left.m_41619_(); i++) {
                ItemStack have = copy.get(i);
                // Merges only into occupied stacks that match item and tags and still have room.
                if (!have.m_41619_() && ItemStack.m_150942_(have, left)
                        && have.m_41613_() < have.m_41741_()) {
                    int move = Math.min(left.m_41613_(), have.m_41741_() - have.m_41613_());
                    have.m_41769_(move);
                    left.m_41774_(move);
                }
            }
            // Second pass: whole free slots, then count the leftovers.
            for (int i = 0; i < copy.size() && !left.m_41619_(); i++) {
                if (copy.get(i).m_41619_()) {
                    // A free slot takes at most one full stack of the item.
                    int move = Math.min(left.m_41613_(), left.m_41741_());
                    ItemStack placed = left.m_41777_();
                    placed.m_41764_(move);
                    copy.set(i, placed);
                    left.m_41774_(move);
                }
            }
            if (!left.m_41619_()) {
                // Rounds leftovers up to whole slots. For example, 70 left with a max of 64 gives
                // (70+63)/64 = 2.
                short_ += (left.m_41613_() + left.m_41741_() - 1) / left.m_41741_();
            }
        }
        return short_;
    }

    public static int freeSlots(Inventory inventory) {
        int n = 0;
        // Counts empty slots only and ignores room in partial stacks, unlike slotsShort.
        for (ItemStack s : inventory.f_35974_) {
            if (s.m_41619_()) n++;
        }
        return n;
    }
}
