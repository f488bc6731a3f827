package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BankDataPacket;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Menu of a safety deposit box: the bought box slots while the rental is open,
 * the player inventory, and a take-only drawer of won prizes.
 */
public class DepositBoxMenu extends AbstractContainerMenu implements BankClientMenu {

    public static final int WIDTH = 300;
    public static final int SLOT_X = 24;
    public static final int SLOT_Y = 48;
    public static final int INV_X = 24;
    public static final int INV_Y = 132;
    public static final int HEIGHT = 214;
    /** Height of a closed box with no drawer. */
    public static final int LOCKED_HEIGHT = 150;
    /**
     * Heights of the screen area. The drawer starts at 10 + this + 8, which is 134 for an open
     * box.
     */
    public static final int SCREEN_OPEN = 116;
    public static final int SCREEN_LOCKED = 118;
    public static final int PRIZE_COLS = 9;
    public static final int PRIZE_ROWS = 3;
    /** Most prizes the drawer shows at once. */
    public static final int PRIZES_MAX = PRIZE_COLS * PRIZE_ROWS;
    /** Space above the drawer rows for its title. */
    public static final int DRAWER_TITLE = 18;

    /**
     * Prizes waiting in the player's drawer.
     *
     * <p>Only the places, seasons and the number of prizes not shown cross the
     * network; the client side gets empty stacks and zero ids.
     */
    public record Prizes(List<ItemStack> stacks, long[] ids, int[] places, int[] seasons, int more) {

        /**
         * Shared empty value for a drawer with no prizes.
         */
        public static final Prizes NONE = new Prizes(List.of(), new long[0], new int[0], new int[0], 0);

        /** The first prizes of a list, with the rest counted as not shown. */
        public static Prizes of(List<PrizeBox.Entry> entries) {
            if (entries == null || entries.isEmpty()) return NONE;
            // Only the first 27 are kept and the rest are counted. For 30 entries, 27 are shown
            // and more is 3.
            int count = Math.min(PRIZES_MAX, entries.size());
            List<ItemStack> stacks = new ArrayList<>();
            long[] ids = new long[count];
            int[] places = new int[count], seasons = new int[count];
            for (int i = 0; i < count; i++) {
                PrizeBox.Entry e = entries.get(i);
                // Copied so changes in the menu do not reach the entry list.
                stacks.add(e.stack().m_41777_());
                ids[i] = e.id();
                places[i] = e.place();
                seasons[i] = e.season();
            }
            return new Prizes(stacks, ids, places, seasons, entries.size() - count);
        }

        public int count() { return places.length; }

        public void write(FriendlyByteBuf buf) {
            // Count, then a place and season per prize, then more: the same order read() uses.
            buf.m_130130_(count());
            for (int i = 0; i < count(); i++) {
                buf.m_130130_(places[i]);
                buf.m_130130_(seasons[i]);
            }
            buf.m_130130_(more);
        }

        public static Prizes read(FriendlyByteBuf buf) {
            // Capped on read. of() never yields more than PRIZES_MAX, so the cap does not change
            // what a matching writer sent.
            int count = Math.min(PRIZES_MAX, buf.m_130242_());
            int[] places = new int[count], seasons = new int[count];
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                places[i] = buf.m_130242_();
                seasons[i] = buf.m_130242_();
                // The client side holds only empty stacks and zero ids.
                stacks.add(ItemStack.f_41583_);
            }
            return new Prizes(stacks, new long[count], places, seasons, buf.m_130242_());
        }
    }

    public final BlockPos pos;
    public final boolean open;
    /** Prizes waiting in the drawer. */
    public final Prizes prizes;
    public final int drawerY;
    public final int drawerRows;
    public final int invY;
    public final int height;
    public final int prizeStart;

    private final SimpleContainer prizeItems;
    /** Last contents reported for each prize slot. */
    private final ItemStack[] written;
    @Nullable
    private final ServerPlayer owner;

    /**
     * Local copy whose boxSlots gates the box slots. On the client it is refreshed by receive().
     */
    public final BankAccount account = new BankAccount();
    public final List<BankTransaction> log = new ArrayList<>();
    public String messageKey = "";
    public String[] messageArgs = new String[0];
    public int messageSerial;

    private final IItemHandler items;
    /** The slots the screen was opened with. */
    private final int slotsAtOpen;

    /** From the block. */
    public DepositBoxMenu(int id, Inventory inv, BlockPos pos, boolean open, int slots, Prizes prizes) {
        // Client side: a fresh handler with all SLOTS_MAX slots stands in for the box contents.
        this(id, inv, pos, open, slots, new ItemStackHandler(DepositBox.SLOTS_MAX), prizes);
    }

    public DepositBoxMenu(int id, Inventory inv, BlockPos pos, boolean open, int slots, IItemHandler items, Prizes prizes) {
        super(ModMenus.DEPOSIT_BOX.get(), id);
        this.pos = pos;
        this.open = open;
        this.items = items;
        this.slotsAtOpen = slots;
        this.account.boxSlots = slots;
        this.prizes = prizes;
        // Set only when the inventory belongs to a ServerPlayer, so prize reports happen only on
        // the server.
        this.owner = inv.f_35978_ instanceof ServerPlayer sp ? sp : null;

        int n = prizes.count();
        // Rows rounded up: 10 prizes fill 2 rows.
        this.drawerRows = n == 0 ? 0 : (n + PRIZE_COLS - 1) / PRIZE_COLS;
        // The drawer sits under the screen area, and the inventory moves down below it.
        this.drawerY = 10 + (open ? SCREEN_OPEN : SCREEN_LOCKED) + 8;
        int drawerHeight = drawerHeight(drawerRows);
        // Example: an open box with 10 prizes has drawerY 134 and drawer height 62, giving invY
        // 216 and height 298.
        this.invY = n == 0 ? INV_Y : drawerY + drawerHeight + 20;
        this.height = n == 0 ? (open ? HEIGHT : LOCKED_HEIGHT) : invY + 82;

        // Prize stacks, plus copies of what was last reported for each.
        this.prizeItems = new SimpleContainer(Math.max(1, n));
        this.written = new ItemStack[n];
        for (int i = 0; i < n; i++) {
            prizeItems.m_6836_(i, prizes.stacks().get(i).m_41777_());
            // written starts equal to each prize, so an untouched prize is never reported.
            written[i] = prizes.stacks().get(i).m_41777_();
        }

        // Box slots exist only while the rental is open.
        if (open) {
            // All 18 slots are always added, so slot indices stay fixed. Unbought ones take
            // nothing, give nothing and are inactive.
            for (int i = 0; i < DepositBox.SLOTS_MAX; i++) {
                int index = i;
                this.m_38897_(new SlotItemHandler(items, i,
                        25 + (i % 9) * 18, 49 + (i / 9) * 18) {
                    @Override
                    public boolean m_5857_(@Nonnull ItemStack stack) {
                        // Slots the holder has not bought yet cannot be used, and a forbidden item is refused here rather than by a warning.
                        return index < account.boxSlots && DepositBox.allowed(stack)
                                && super.m_5857_(stack);
                    }
                    @Override
                    public boolean m_8010_(Player player) {
                        return index < account.boxSlots && super.m_8010_(player);
                    }
                    @Override
                    public boolean m_6659_() { return index < account.boxSlots; }
                });
            }
        }
        // Player inventory and hotbar.
        if (open || n > 0) {
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 9; col++)
                    this.m_38897_(new Slot(inv, col + row * 9 + 9, 25 + col * 18, invY + row * 18));
            for (int col = 0; col < 9; col++)
                this.m_38897_(new Slot(inv, col, 25 + col * 18, invY + 58));
        }
        // The drawer: take-only. Slots after this point are prizes for shift-click purposes.
        this.prizeStart = this.f_38839_.size();
        for (int i = 0; i < n; i++) {
            int cell = i;
            this.m_38897_(new Slot(prizeItems, i, 25 + (i % PRIZE_COLS) * 18, drawerY + DRAWER_TITLE + (i / PRIZE_COLS) * 18) {
                @Override public boolean m_5857_(ItemStack stack) { return false; }
                // Every change to a prize slot is reported at once.
                @Override public void m_6654_() { super.m_6654_(); prizeChanged(cell); }
            });
        }
    }

    public static int drawerHeight(int rows) {
        // Example: 2 rows give 18 + 36 + 8 = 62; no rows give 0.
        return rows == 0 ? 0 : DRAWER_TITLE + rows * 18 + 8;
    }

    public boolean isPrize(int index) { return index >= prizeStart && index < prizeStart + prizes.count(); }

    /** Reports a prize slot whose contents changed since they were last reported. */
    private void prizeChanged(int index) {
        if (owner == null) return;
        ItemStack now = prizeItems.m_8020_(index);
        // Unchanged slots are skipped, so the pass on close reports only real differences.
        if (ItemStack.m_41728_(now, written[index])) return;
        written[index] = now.m_41777_();
        // Reports what is left of that prize, keyed by its id; an emptied slot reports an empty
        // stack.
        PrizeBox.taken(owner.f_8924_, owner.m_20148_(), Map.of(prizes.ids()[index], now.m_41777_()));
    }

    @Override
    public void receive(BankAccount a, List<BankTransaction> log, List<String> unknownCards,
                        String messageKey, String[] messageArgs) {
        this.account.copyFrom(a);
        // Never below the slots the screen was opened with.
        this.account.boxSlots = Math.max(this.account.boxSlots, slotsAtOpen);
        this.log.clear();
        this.log.addAll(log);
        // An empty key carries no new message. The serial lets the screen tell a repeated message
        // apart.
        if (!messageKey.isEmpty()) {
            this.messageKey = messageKey;
            this.messageArgs = messageArgs;
            this.messageSerial++;
        }
    }

    // Shift-click: box and prize slots go to the player inventory, inventory
    // slots go into the bought box slots.
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Box slots occupy indices 0 to 17 only while the box is open.
        int n = open ? DepositBox.SLOTS_MAX : 0;
        int invEnd = prizeStart;
        boolean moved;
        // Box and prize items go into the inventory range, filled from the end.
        if (isPrize(index) || index < n) moved = this.m_38903_(stack, n, invEnd, true);
        else if (!open || !DepositBox.allowed(stack)) moved = false;
        else moved = this.m_38903_(stack, 0, account.boxSlots, false);

        // Returning empty stops the shift-click from repeating.
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < 64;
    }

    /** On close, any unreported prize changes are reported and the box is saved. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (player instanceof ServerPlayer sp) {
            // Pending prize changes are reported before the box is saved.
            for (int i = 0; i < prizes.count(); i++) prizeChanged(i);
            DepositBox.saved(sp.f_8924_, sp.m_20148_());
        }
    }

    public static void sync(ServerPlayer player, String messageKey,
                            @Nullable String[] messageArgs) {
        // Sent only while a deposit box menu is open. The log and card lists go out empty. The open
        // menu takes the slots bought since it opened, as the client's does from the data.
        if (player.f_36096_ instanceof DepositBoxMenu menu) {
            menu.account.boxSlots = Math.max(menu.account.boxSlots, Bank.account(player.f_8924_, player.m_20148_()).boxSlots);
            BSPNetwork.sendTo(player, new BankDataPacket(
                    Bank.account(player.f_8924_, player.m_20148_()), List.of(), messageKey,
                    messageArgs == null ? new String[0] : messageArgs, List.of()));
        }
    }
}
