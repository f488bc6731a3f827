// Stand-in for Minecraft's SimpleContainer (a plain list of item slots): only the members bsp_core calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {

    private final ItemStack[] items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    /** addListener: told on every {@link #m_6596_()}. */
    public void m_19164_(ContainerListener listener) { listeners.add(listener); }

    @Override
    public int m_6643_() { return items.length; }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Unlike Minecraft's SimpleContainer, which cuts a stack larger than the container's limit
        // of 64 down to 64 before marking the change, this stub stores the stack at whatever count
        // it has.
        items[slot] = stack;
        m_6596_();
    }

    @Override
    public void m_6596_() {
        for (ContainerListener l : List.copyOf(listeners)) l.m_5757_(this);
    }

    @Override
    public void m_6211_() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    /** isEmpty: every slot is empty. */
    public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    /** addItem: merges into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack left = stack.m_41777_();
        for (int i = 0; i < items.length && !left.m_41619_(); i++) {
            ItemStack here = items[i];
            if (!here.m_41619_() && ItemStack.m_150942_(here, left)) {
                int move = Math.min(left.m_41613_(), Math.min(here.m_41741_(), 64) - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    left.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < items.length && !left.m_41619_(); i++) {
            if (items[i].m_41619_()) {
                items[i] = left;
                left = ItemStack.f_41583_;
            }
        }
        if (left.m_41613_() != stack.m_41613_()) m_6596_();
        return left.m_41619_() ? ItemStack.f_41583_ : left;
    }
}
