// Stand-in for Forge's SlotItemHandler: a menu slot showing one slot of an IItemHandler.
package net.minecraftforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot over an item handler's slot (the slot's own container is an empty stand-in). */
public class SlotItemHandler extends Slot {

    private final IItemHandler itemHandler;
    private final int handlerSlot;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(new SimpleContainer(0), index, x, y);
        this.itemHandler = itemHandler;
        this.handlerSlot = index;
    }

    @Override
    public ItemStack m_7993_() {
        return itemHandler.getStackInSlot(handlerSlot);
    }

    @Override
    public void m_5852_(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(handlerSlot, stack);
        m_6654_();
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && itemHandler.isItemValid(handlerSlot, stack);
    }

    @Override
    public boolean m_8010_(Player player) {
        return !itemHandler.extractItem(handlerSlot, 1, true).m_41619_();
    }

    /**
     * getMaxStackSize(stack), as Forge's: what the handler's own insertItem takes of a full stack into this
     * slot emptied (a slot whose handler caps a stack below its slot limit caps shift-clicks too).
     */
    @Override
    public int maxStackSize(ItemStack stack) {
        IItemHandlerModifiable handler = (IItemHandlerModifiable) itemHandler;
        ItemStack here = handler.getStackInSlot(handlerSlot);
        handler.setStackInSlot(handlerSlot, ItemStack.f_41583_);
        int max = stack.m_41741_() - handler.insertItem(handlerSlot, stack.m_255036_(stack.m_41741_()), true).m_41613_();
        handler.setStackInSlot(handlerSlot, here);
        return max;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }
}
