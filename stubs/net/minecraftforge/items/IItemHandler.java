// Stand-in for Forge's IItemHandler: an inventory of slots that items are inserted into and extracted from.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items. {@code simulate} only reports what would happen. */
public interface IItemHandler {

    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what is left over (empty when everything went in). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what came out (empty when nothing did). */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
