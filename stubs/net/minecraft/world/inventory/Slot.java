// Stand-in for Minecraft's Slot (one container slot shown in a menu): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {

    /** The container slot this menu slot shows. */
    private final int slot;
    /** container. */
    public final Container f_40218_;
    /** index: the slot's place in its menu, set when the menu adds it. */
    public int f_40219_;
    /** x, y: the slot's place on the screen. */
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getContainerSlot: the container slot this menu slot shows. */
    public int m_150661_() { return slot; }

    /** getItem. */
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }

    /** hasItem. */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    /** set: puts {@code stack} here and marks the slot changed. */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setChanged. */
    public void m_6654_() { f_40218_.m_6596_(); }

    /** mayPlace. */
    public boolean m_5857_(ItemStack stack) { return true; }

    /** mayPickup. */
    public boolean m_8010_(Player player) { return true; }

    /** isActive. */
    public boolean m_6659_() { return true; }

    /** Stand-in-only: the most of {@code stack} this slot holds. */
    public int maxStackSize(ItemStack stack) { return Math.min(64, stack.m_41741_()); }

    /** remove: takes up to {@code count} items out of the slot. */
    public ItemStack m_6201_(int count) {
        ItemStack st = m_7993_();
        if (st.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = st.m_41620_(count);
        if (st.m_41619_()) f_40218_.m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }
}
