// Stand-in for Minecraft's player Inventory (36 main slots, 4 armour, 1 off-hand): only the members bsp_core calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Container slots: 0-8 hotbar, 9-35 the rest of the main grid, 36-39 armour, 40 the off-hand. */
public class Inventory implements Container {

    /** items: the 36 main slots. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor: the 4 armour slots. */
    public final List<ItemStack> f_35975_ = slots(4);
    /** offhand: the off-hand slot. */
    public final List<ItemStack> f_35976_ = slots(1);
    /** selected: the hotbar slot in the main hand. */
    public int f_35977_;
    /** player: the owner. */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return Arrays.asList(a);
    }

    @Override
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    private List<ItemStack> part(int slot) {
        if (slot < f_35974_.size()) return f_35974_;
        return slot < f_35974_.size() + f_35975_.size() ? f_35975_ : f_35976_;
    }

    private int offset(int slot) {
        if (slot < f_35974_.size()) return slot;
        return slot < f_35974_.size() + f_35975_.size() ? slot - f_35974_.size() : slot - f_35974_.size() - f_35975_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < m_6643_() ? part(slot).get(offset(slot)) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) { part(slot).set(offset(slot), stack); }

    @Override
    public void m_6596_() {}

    @Override
    public void m_6211_() {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
    }

    /**
     * add: puts {@code stack} into the main slots, topping up equal stacks first, then empty slots.
     * What fits is taken off {@code stack}; true only when all of it fitted.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(move));
                stack.m_41774_(move);
            }
        }
        return stack.m_41619_();
    }

    /** removeItem: takes up to {@code count} items out of the slot. */
    public ItemStack m_7407_(int slot, int count) {
        ItemStack st = m_8020_(slot);
        return st.m_41619_() || count <= 0 ? ItemStack.f_41583_ : st.m_41620_(count);
    }

    /** removeItemNoUpdate: takes the whole stack out of the slot. */
    public ItemStack m_8016_(int slot) {
        ItemStack st = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return st;
    }

    /** placeItemBackInInventory: into the inventory, what does not fit is dropped at the player. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** countItem: how many of {@code item} all slots hold. */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) n += m_8020_(i).m_41613_();
        return n;
    }

    /**
     * clearOrCountMatchingItems: removes up to {@code max} items matching {@code match}, from this
     * inventory first and then from {@code craftSlots}; returns how many went.
     */
    public int m_36022_(Predicate<ItemStack> match, int max, Container craftSlots) {
        int taken = take(this, match, max);
        return taken + take(craftSlots, match, max - taken);
    }

    private static int take(Container c, Predicate<ItemStack> match, int max) {
        int taken = 0;
        for (int i = 0; i < c.m_6643_() && taken < max; i++) {
            ItemStack st = c.m_8020_(i);
            if (st.m_41619_() || !match.test(st)) continue;
            int n = Math.min(max - taken, st.m_41613_());
            st.m_41774_(n);
            if (st.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
            taken += n;
        }
        return taken;
    }

    /** Stand-in-only: every non-empty slot of {@code c} as {Slot, id, Count, tag}. */
    public static ListTag saveSlots(Container c) {
        ListTag out = new ListTag();
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128405_("Slot", i);
            out.add(c.m_8020_(i).m_41739_(t));
        }
        return out;
    }

    /** Stand-in-only: empties {@code c}, then reads back {@link #saveSlots}. */
    public static void loadSlots(Container c, ListTag list) {
        c.m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128451_("Slot");
            if (slot >= 0 && slot < c.m_6643_()) c.m_6836_(slot, ItemStack.m_41712_(t));
        }
    }
}
