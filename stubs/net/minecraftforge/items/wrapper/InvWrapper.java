// Stand-in for Forge's InvWrapper: an IItemHandler over a vanilla Container.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/** A container seen as an item handler. */
public class InvWrapper implements IItemHandlerModifiable {

    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    public Container getInv() {
        return inv;
    }

    @Override
    public int getSlots() {
        return inv.m_6643_();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.m_8020_(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.m_6836_(slot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = inv.m_8020_(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            if (existing.m_41619_()) inv.m_6836_(slot, ItemHandlerHelper.copyStackWithSize(stack, moved));
            else existing.m_41769_(moved);
            inv.m_6596_();
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_
            : ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = inv.m_8020_(slot);
        if (amount == 0 || existing.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, existing.m_41613_());
        if (!simulate) {
            inv.m_6836_(slot, ItemHandlerHelper.copyStackWithSize(existing, existing.m_41613_() - taken));
            inv.m_6596_();
        }
        return ItemHandlerHelper.copyStackWithSize(existing, taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        // This is fixed at 64 here, whereas Forge's wrapper returns the container's own maximum
        // stack size.
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // This always accepts here, whereas Forge's wrapper asks the container's canPlaceItem for
        // the slot.
        return true;
    }
}
