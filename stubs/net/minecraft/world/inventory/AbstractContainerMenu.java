// Stand-in for Minecraft's AbstractContainerMenu (the server side of an open container screen): only the members bsp_core calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {

    /** slots: in the order they were added. */
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** containerId. */
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType: the menu's registered type (null for the inventory menu). */
    @Nullable
    public MenuType<?> m_6772_() { return menuType; }

    /** addSlot: gives the slot its index in this menu. */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** dataSlots: the numbers synced to the client's copy of the menu (kept, not sent, here). */
    private final List<DataSlot> f_38842_ = new ArrayList<>();

    /** setData: sets data slot {@code id} to {@code value}. */
    public void m_7511_(int id, int value) { f_38842_.get(id).m_6422_(value); }

    /** addDataSlots: one data slot for each number of the data. */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) f_38842_.add(DataSlot.m_39406_(data, i));
    }

    /** quickMoveStack: shift-click on slot {@code index}; returns what moved, or empty. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid: the block is still there and the player within 8 blocks of it. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    /** getSlot. */
    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** stillValid: whether the player may keep the menu open. */
    public abstract boolean m_6875_(Player player);

    /** removed: the menu closed; a stack still on the cursor goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /** broadcastChanges: sends changed slots to the client; there is no client to tell here. */
    public void m_38946_() {}

    /** sendAllDataToRemote: resends every slot to the client; there is no client to tell here. */
    public void m_150429_() {}

    /** getCarried: the stack on the cursor. */
    public ItemStack m_142621_() { return carried; }

    /** clickMenuButton: the client pressed button {@code id} of the screen; nothing by default. */
    public boolean m_6366_(Player player, int id) { return false; }

    /** setCarried. */
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** canTakeItemForPickAll (double-click gathering). */
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; }

    /**
     * moveItemStackTo: moves {@code stack} into slots {@code from} (inclusive) to {@code to}
     * (exclusive), last first when {@code reverse}: equal stacks are topped up, then empty slots
     * that accept it are filled. {@code stack} shrinks by what moved; true when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int from, int to, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < to - from && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? to - 1 - k : from + k);
                ItemStack here = slot.m_7993_();
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int n = Math.min(stack.m_41613_(), slot.maxStackSize(here) - here.m_41613_());
                    if (n > 0) {
                        here.m_41769_(n);
                        stack.m_41774_(n);
                        slot.m_6654_();
                        moved = true;
                    }
                } else if (pass == 1 && here.m_41619_() && slot.m_5857_(stack)) {
                    int n = Math.min(stack.m_41613_(), slot.maxStackSize(stack));
                    slot.m_5852_(stack.m_41620_(n));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
