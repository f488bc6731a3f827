// Stand-in for Forge's CombinedInvWrapper: several item handlers seen as one, slots in order.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** The handlers' slots one after the other. */
public class CombinedInvWrapper implements IItemHandlerModifiable {

    private final IItemHandlerModifiable[] handlers;

    public CombinedInvWrapper(IItemHandlerModifiable... handlers) {
        this.handlers = handlers;
    }

    /** The handler holding the combined slot, and the slot within it. */
    private IItemHandlerModifiable handler(int[] slot) {
        // Forge's wrapper sends a negative or too-large slot to an empty handler, which gives an
        // empty stack, hands inserts back and reports limit 0. Here a negative slot reaches the
        // first handler and a too-large one throws.
        for (IItemHandlerModifiable h : handlers) {
            if (slot[0] < h.getSlots()) return h;
            slot[0] -= h.getSlots();
        }
        throw new IndexOutOfBoundsException("slot");
    }

    @Override
    public int getSlots() {
        int n = 0;
        for (IItemHandlerModifiable h : handlers) n += h.getSlots();
        return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int[] s = {slot};
        return handler(s).getStackInSlot(s[0]);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int[] s = {slot};
        handler(s).setStackInSlot(s[0], stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int[] s = {slot};
        return handler(s).insertItem(s[0], stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int[] s = {slot};
        return handler(s).extractItem(s[0], amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int[] s = {slot};
        return handler(s).getSlotLimit(s[0]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int[] s = {slot};
        return handler(s).isItemValid(s[0], stack);
    }
}
