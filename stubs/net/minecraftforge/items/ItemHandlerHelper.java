// Stand-in for Forge's ItemHandlerHelper: stack comparison and copying helpers for item handlers.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Item handler helpers. */
public final class ItemHandlerHelper {

    private ItemHandlerHelper() {}

    /** Same item with the same tags. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return false;
        return ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }

    /** Inserts into slots already holding the same item first, then into empty slots; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
                boolean empty = inventory.getStackInSlot(i).m_41619_();
                if (pass == 0 ? !empty && canItemStacksStack(stack, inventory.getStackInSlot(i)) : empty) {
                    stack = inventory.insertItem(i, stack, simulate);
                }
            }
        }
        return stack;
    }

    /** The comparator signal of an inventory: 0 when empty, up to 15 by how full its slots are. */
    public static int calcRedstoneFromInventory(IItemHandler inventory) {
        if (inventory == null) return 0;
        int found = 0;
        float fill = 0;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.m_41619_()) continue;
            fill += stack.m_41613_() / (float) Math.min(inventory.getSlotLimit(i), stack.m_41741_());
            found++;
        }
        fill /= inventory.getSlots();
        return (int) Math.floor(fill * 14.0F) + (found > 0 ? 1 : 0);
    }
}
