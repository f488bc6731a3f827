package com.tortavik.bsp_core.shield;

import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/** Menu bound to the chest (or chest pair) it was opened from: BlockPos plus the optional other half. */
public class LeadLinedChestMenu extends AbstractContainerMenu {

    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 18;

    private final int rows;
    private final BlockPos pos;
    @Nullable private final BlockPos other;
    private final ContainerLevelAccess access;
    private final Player viewer;
    @Nullable private final Level level;
    private final List<LeadLinedChestBlockEntity> chests = new ArrayList<>(2);

    /** Client constructor: position and row count come from the buffer. */
    public LeadLinedChestMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The buffer is read as the position first and then the row count, so the server has to
        // write them in that order.
        this(id, inv, buf.m_130135_(), buf.m_130242_());
    }

    private LeadLinedChestMenu(int id, Inventory inv, BlockPos pos, int rows) {
        // The client gets a blank handler of rows * 9 slots, so its slot indices match the
        // server's chest slots.
        this(id, inv, new ItemStackHandler(rows * 9), rows, pos, null);
    }

    /**
     * Full constructor. On the server the menu keeps a {@code ContainerLevelAccess} for the chest and
     * tracks the block entities of both halves so they can be opened, closed and marked changed.
     */
    public LeadLinedChestMenu(int id, Inventory inv, IItemHandler chest, int rows, BlockPos pos, @Nullable BlockPos other) {
        super(ModMenus.LEAD_LINED_CHEST.get(), id);
        this.rows = rows;
        this.pos = pos;
        this.other = other;
        this.access = inv.f_35978_.m_9236_().f_46443_
                ? ContainerLevelAccess.f_39287_
                : ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos);
        this.viewer = inv.f_35978_;
        // On the client the level is null, so the tracking of block entities and the open and
        // close calls below happen only on the server.
        this.level = inv.f_35978_.m_9236_().f_46443_ ? null : inv.f_35978_.m_9236_();

        if (level != null) {
            if (level.m_7702_(pos) instanceof LeadLinedChestBlockEntity be) chests.add(be);
            if (other != null && level.m_7702_(other) instanceof LeadLinedChestBlockEntity be) chests.add(be);
            // Index 0 is always the chest at pos and index 1 the other half. The flag tells each
            // one whether it is the first, and stopOpen uses the same order.
            for (int i = 0; i < chests.size(); i++) chests.get(i).startOpen(inv.f_35978_, i == 0);
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                // Slot index col + row * 9. For example, row 1, col 2 gives 11, at x = 8 + 2 * 18
                // = 44 and y = 18 + 18 = 36.
                m_38897_(new SlotItemHandler(chest, col + row * 9, SLOT_X + col * 18, SLOT_Y + row * 18) {
                    @Override
                    public void m_6654_() {
                        super.m_6654_();
                        // A change in any chest slot marks every tracked half as changed, not only
                        // the half that holds the slot.
                        chests.forEach(BlockEntity::m_6596_);
                    }
                });
            }
        }

        // player inventory + hotbar, below the container rows
        int playerY = inventoryY(rows);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, SLOT_X + col * 18, playerY + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, SLOT_X + col * 18, playerY + 58));
    }

    /** Screen + menu shared y-math: player inventory sits here for {@code rows} container rows. */
    public static int inventoryY(int rows) { return SLOT_Y + rows * 18 + 13; }
    /** Total gui height for {@code rows}. */
    public static int imageHeight(int rows) { return 114 + rows * 18; }
    /** Label y of the player inventory title. */
    public static int inventoryLabelY(int rows) { return imageHeight(rows) - 94; }

    public int rows() { return rows; }

    public BlockPos pos() { return pos; }

    /** True if either half of this chest is at {@code who}. */
    public boolean shows(BlockPos who) { return who.equals(pos) || who.equals(other); }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the player who built this menu closes the chests, which matches the single
        // startOpen in the constructor.
        if (level != null && player == viewer) {
            for (int i = 0; i < chests.size(); i++) chests.get(i).stopOpen(player, i == 0);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Indices below rows * 9 are chest slots. Chest stacks go to the player slots, filled from
        // the end; player stacks go into the chest, filled from slot 0.
        int chestSlots = rows * 9;
        if (index < chestSlots) {
            // Returning an empty stack when nothing moved ends the repeated shift-click.
            if (!this.m_38903_(stack, chestSlots, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, 0, chestSlots, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied slot gets the empty stack. Otherwise the slot is only notified, and for chest
        // slots that marks the halves changed.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (!m_38889_(access, player, ModBlocks.LEAD_LINED_CHEST.get())) return false;
        if (level != null) {
            for (LeadLinedChestBlockEntity be : chests)
                if (be.m_58901_() || level.m_7702_(be.m_58899_()) != be) return false;
            // If fewer halves were found at open time than expected (for example, other is set but
            // only one block entity was found), the menu also expires.
            if (chests.size() != (other == null ? 1 : 2)) return false;
        }
        // a chest may have been broken to a single half while open — the menu must then expire
        // (server-side; on the client the access is NULL and the check below is moot anyway)
        return other == null || access.m_39299_((lvl, p) -> other.equals(partnerPos(lvl, p)), true);
    }

    @Nullable
    private static BlockPos partnerPos(Level level, BlockPos p) {
        // The partner is looked up again from the current block state each time it is checked.
        LeadLinedChestBlockEntity partner = LeadLinedChestBlock.partner(level, p, level.m_8055_(p));
        return partner == null ? null : partner.m_58899_();
    }
}
