/*
 * Builds the screen's slot list in a fixed order and moves stacks between its two halves. Indexes
 * 0 up to one less than the layout size are the machine's handler slots, followed by 27
 * main-inventory slots and then 9 hotbar slots. Upgrade and RF slots ignore their layout
 * coordinates and are placed in one row. Stack moves and the validity check both rely on that
 * index split.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.tracking.RemoteOperate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The screen of a machine: its slots where its layout puts them, the upgrade and RF slots in one row, the player's
 * inventory below, and the machine's synced values.
 */
public class MachineMenu extends AbstractContainerMenu {

    public static final int INV_X = 48, INV_Y = 166;
    /** The upgrade row: upgrades 18 apart from its start, the RF slot a gap after them. */
    public static final int ROW_X = 196, ROW_Y = 124, RF_GAP = 30;

    private final MachineBlockEntity machine;
    private final ContainerData data;

    /** The client's menu: the machine at the position the opener wrote. */
    public static MachineMenu read(int id, Inventory inv, FriendlyByteBuf buf) {
        // On the client, the machine is looked up at the position read from the buffer, in the
        // player's level; the values start as a blank array of DATA entries and are filled by
        // syncing.
        return new MachineMenu(id, inv, (MachineBlockEntity) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_()),
                new SimpleContainerData(MachineBlockEntity.DATA));
    }

    public MachineMenu(int id, Inventory inv, MachineBlockEntity machine, ContainerData data) {
        super(ModMenus.MACHINE.get(), id);
        this.machine = machine;
        this.data = data;
        // Upgrades are counted first so the RF slot can be placed after the last of them.
        int upgrades = 0;
        for (MachineBlockEntity.Slot s : machine.layout())
            if (s.role() == MachineBlockEntity.Role.UPGRADE) upgrades++;
        int nextUpgrade = 0;
        for (int i = 0; i < machine.layout().size(); i++) {
            MachineBlockEntity.Slot s = machine.layout().get(i);
            int x = s.x(), y = s.y();
            if (s.role() == MachineBlockEntity.Role.UPGRADE) {
                x = ROW_X + 18 * nextUpgrade++;
                y = ROW_Y;
            } else if (s.role() == MachineBlockEntity.Role.RF) {
                // With two upgrades, the upgrades sit at x 196 and 214 and the RF slot at 196 + 18
                // + 30 = 244, which is 30 past the start of the last upgrade; with none, it takes
                // the row's start.
                x = upgrades == 0 ? ROW_X : ROW_X + 18 * (upgrades - 1) + RF_GAP;
                y = ROW_Y;
            }
            // Menu index i is handler slot i, which is what the quick move relies on when it
            // treats indexes below the layout size as the machine's.
            m_38897_(new SlotItemHandler(machine.getItems(), i, x, y));
        }
        // Main inventory slots 9 to 35, three rows 18 apart.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        // Hotbar slots 0 to 8, 58 below the first row: the three rows take 54, which leaves a
        // 4-pixel gap.
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));
        m_38884_(data);
    }

    public MachineBlockEntity machine() { return machine; }

    public ContainerData data() { return data; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        int own = machine.layout().size();
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < own) {
            // A machine slot empties into the player slots, and the true flag searches them from
            // the end, so the hotbar is tried first; if nothing moves, the click does nothing.
            if (!m_38903_(stack, own, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            // Through the machine's own handler, so each slot keeps to its limit.
            for (int i = 0; i < own && !stack.m_41619_(); i++) stack = machine.getItems().insertItem(i, stack, false);
            // If no machine slot took anything, empty is returned.
            if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        }
        // The source slot keeps only what was not moved, and the copy taken before the move is
        // returned.
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // A non-null answer from RemoteOperate decides; null falls back to the distance check.
        Boolean remote = RemoteOperate.stillValid(player, this);
        if (remote != null) return remote;
        var p = machine.m_58899_();
        // The limit of 64 is a squared distance, so the player must be within 8 blocks of the
        // block's centre and the block entity must not be removed.
        return !machine.m_58901_() && player.m_20275_(p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5) <= 64;
    }
}
