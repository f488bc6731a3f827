/*
 * Holds the 27 stacks of one chest half and presents them either alone or, through handler(),
 * joined with the partner half that LeadLinedChestBlock.partner finds. The capability and the menu
 * follow the current layout because joined forwards each call to a fresh handler() result, and the
 * capability is rebuilt when TYPE changes. Open state is counted on the server by startOpen and
 * stopOpen, corrected every fifth game-time tick by serverTick, and sent to clients as a block
 * event that sets openCount. clientTick then eases openness toward open or shut. Saving, loading,
 * clearing and dropping touch only this half's items.
 */
package com.tortavik.bsp_core.shield;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class LeadLinedChestBlockEntity extends BlockEntity implements MenuProvider, Clearable {
    public static final int ROWS = 3;
    /**
     * Equals ROWS times 9; m_142466_, m_6211_ and dropContents loop over exactly this many slots.
     */
    public static final int SLOTS = 27;
    private static final String ITEMS_KEY = "Items";
    private final ItemStackHandler items = new ItemStackHandler(SLOTS) {
        // Marks this entity changed and, when a partner is found, the partner too. The partner
        // lookup needs f_58857_, so before a level is set only this half is marked.
        protected void onContentsChanged(int slot) {
            LeadLinedChestBlockEntity.this.m_6596_();
            LeadLinedChestBlockEntity other = (LeadLinedChestBlockEntity.this.f_58857_ == null) ? null : LeadLinedChestBlock.partner(LeadLinedChestBlockEntity.this.f_58857_, LeadLinedChestBlockEntity.this.f_58858_, LeadLinedChestBlockEntity.this.m_58900_());
            if (other != null)
                other.m_6596_();
        }
    };
    // Always forwards to the current (single or combined) handler
    private final IItemHandlerModifiable joined = new IItemHandlerModifiable() {
        // handler() is called afresh on every use, so a caller holding joined sees getSlots() move
        // from 27 to 54 when the chest pairs, and back again when it unpairs.
        private IItemHandlerModifiable now() {
            return LeadLinedChestBlockEntity.this.handler();
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            now().setStackInSlot(slot, stack);
        }

        public int getSlots() {
            return now().getSlots();
        }

        public ItemStack getStackInSlot(int slot) {
            return now().getStackInSlot(slot);
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return now().insertItem(slot, stack, simulate);
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return now().extractItem(slot, amount, simulate);
        }

        public int getSlotLimit(int slot) {
            return now().getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, ItemStack stack) {
            return now().isItemValid(slot, stack);
        }
    };
    /**
     * Handed out for ITEM_HANDLER. It is replaced by a new LazyOptional after a TYPE change or
     * reviveCaps, and the old one is invalidated so its holders re-query.
     */
    private LazyOptional<IItemHandler> itemCap = LazyOptional.of(() -> this.joined);

    /**
     * Server-side count of players with the menu open. startOpen, stopOpen and serverTick change
     * it, and signal() broadcasts it.
     */
    private int openers;

    /**
     * The last count received through m_7531_; clientTick reads it to choose the target openness.
     */
    private int openCount;

    /**
     * Ranges from 0 to 1, moves in 0.1 steps in clientTick, and is paired with lastOpenness for
     * openness(partial).
     */
    private float openness;

    private float lastOpenness;

    /**
     * The event id shared by signal() and m_7531_; any other id goes to the superclass.
     */
    private static final int OPEN_EVENT = 1;

    public LeadLinedChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LEAD_LINED_CHEST.get(), pos, state);
    }

    public ItemStackHandler items() {
        return this.items;
    }

    /**
     * Returns this half's own items when no partner is found, and otherwise builds a new
     * CombinedInvWrapper on each call with the RIGHT half first. From either half, slots 0 to 26
     * belong to the RIGHT half and 27 to 53 to the LEFT half. Callers tell the two cases apart by
     * comparing the result to items by identity, as m_7208_ does.
     */
    public IItemHandlerModifiable handler() {
        LeadLinedChestBlockEntity other = (this.f_58857_ == null) ? null : LeadLinedChestBlock.partner(this.f_58857_, this.f_58858_, m_58900_());
        if (other == null)
            return this.items;
        return (m_58900_().m_61143_(LeadLinedChestBlock.TYPE) == ChestType.RIGHT) ?
                new CombinedInvWrapper(new IItemHandlerModifiable[]{this.items, other.items}) :
                new CombinedInvWrapper(new IItemHandlerModifiable[]{other.items, this.items});
    }

    public void m_155250_(BlockState state) {
        // Computed before the superclass stores the new state, since afterwards both reads would
        // return the same TYPE. A change only in FACING or WATERLOGGED keeps the existing
        // capability.
        boolean changed = (m_58900_().m_61138_(LeadLinedChestBlock.TYPE) && state.m_61138_(LeadLinedChestBlock.TYPE) && m_58900_().m_61143_(LeadLinedChestBlock.TYPE) != state.m_61143_(LeadLinedChestBlock.TYPE));
        super.m_155250_(state);
        if (changed) {
            this.itemCap.invalidate();
            this.itemCap = LazyOptional.of(() -> this.joined);
        }
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER)
            return this.itemCap.cast();
        return super.getCapability(cap, side);
    }

    /**
     * Pairs with reviveCaps, which must build a new LazyOptional because an invalidated one stays
     * invalid.
     */
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCap.invalidate();
    }

    public void reviveCaps() {
        super.reviveCaps();
        this.itemCap = LazyOptional.of(() -> this.joined);
    }

    /**
     * Writes only this half's stacks under "Items"; the partner saves its own.
     */
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Items", this.items.serializeNBT());
    }

    /**
     * Clears all 27 slots first, so slots absent from the tag end up empty. It then reads the tag
     * into a throwaway handler and copies at most SLOTS stacks, so a larger saved handler is cut
     * off at 27 and a smaller one leaves the rest empty.
     */
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        for (int i = 0; i < SLOTS; i++)
            this.items.setStackInSlot(i, ItemStack.f_41583_);
        if (tag.m_128441_("Items")) {
            ItemStackHandler saved = new ItemStackHandler();
            saved.deserializeNBT(tag.m_128469_("Items"));
            for (int i = 0; i < Math.min(SLOTS, saved.getSlots()); i++)
                this.items.setStackInSlot(i, saved.getStackInSlot(i));
        }
    }

    /**
     * Empties only this half; the partner's stacks are untouched.
     */
    public void m_6211_() {
        for (int i = 0; i < SLOTS; i++)
            this.items.setStackInSlot(i, ItemStack.f_41583_);
    }

    /**
     * Spawns a copy of each non-empty stack at pos and empties its slot, so a second call drops
     * nothing. The partner drops its own items when its block is removed.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = this.items.getStackInSlot(i);
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack.m_41777_());
                this.items.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Ignores players for which m_5833_ holds and entities without a level. The sound plays only
     * on the step from 0 to 1 and only when requested, but signal() runs on every counted call so
     * clients get each new count.
     */
    public void startOpen(Player player, boolean sound) {
        if (player.m_5833_() || this.f_58857_ == null)
            return;
        this.openers++;
        if (this.openers == 1 && sound)
            sound(SoundEvents.f_11749_);
        signal();
    }

    public void stopOpen(Player player, boolean sound) {
        // Also ignores the call when openers is already 0, so an extra stop cannot push the count
        // below zero.
        if (player.m_5833_() || this.f_58857_ == null || this.openers <= 0)
            return;
        this.openers--;
        if (this.openers == 0 && sound)
            sound(SoundEvents.f_11747_);
        signal();
    }

    public int openers() {
        return this.openers;
    }

    public int openCount() {
        return this.openCount;
    }

    /**
     * Both sound and signal dereference f_58857_ without a null check, so each caller tests it
     * first.
     */
    private void sound(SoundEvent event) {
        this.f_58857_.m_5594_(null, this.f_58858_, event, SoundSource.BLOCKS, 0.5F, this.f_58857_.f_46441_
                .m_188501_() * 0.1F + 0.75F);
    }

    private void signal() {
        this.f_58857_.m_7696_(this.f_58858_, m_58900_().m_60734_(), OPEN_EVENT, this.openers);
    }

    /**
     * Stores the broadcast count and returns true to mark the event handled.
     */
    public boolean m_7531_(int id, int count) {
        if (id == OPEN_EVENT) {
            this.openCount = count;
            return true;
        }
        return super.m_7531_(id, count);
    }

    /**
     * Runs only while openers is positive and only when the game time is a multiple of 5. Players
     * in the block's box grown by 5.0 are counted when their open menu is a LeadLinedChestMenu
     * whose shows accepts this position. A mismatch replaces openers, plays the close sound if the
     * count fell to 0, and signals again, so a count left high by a missed stopOpen is corrected.
     */
    void serverTick() {
        if (this.openers <= 0 || this.f_58857_ == null || this.f_58857_.m_46467_() % 5L != 0L)
            return;
        // Recount players nearby that still have this chest open
        int n = 0;
        for (Player p : this.f_58857_.m_45976_(Player.class, new AABB(this.f_58858_).m_82400_(5.0)))
            if (p.f_36096_ instanceof LeadLinedChestMenu && ((LeadLinedChestMenu) p.f_36096_).shows(this.f_58858_))
                n++;
        if (n != this.openers) {
            this.openers = n;
            if (n == 0)
                sound(SoundEvents.f_11747_);
            signal();
        }
    }

    /**
     * Keeps the previous value in lastOpenness, then steps openness by 0.1 toward 1 while
     * openCount is positive and toward 0 otherwise. The step is clamped at the target, so a value
     * of 0.95 while opening becomes 1.0, not 1.05, and a full swing takes 10 ticks.
     */
    void clientTick() {
        this.lastOpenness = this.openness;
        float target = (this.openCount > 0) ? 1.0F : 0.0F;
        this.openness = (this.openness < target) ? Math.min(target, this.openness + 0.1F) : Math.max(target, this.openness - 0.1F);
    }

    public AABB getRenderBoundingBox() {
        return (new AABB(this.f_58858_)).m_82377_(0.25D, 0.0D, 0.25D).m_82363_(0.0D, 0.6D, 0.0D);
    }

    public float openness(float partial) {
        return Mth.m_14179_(partial, this.lastOpenness, this.openness);
    }

    /**
     * Uses the double key only when partner() finds the other half, so a paired half whose partner
     * is unloaded or mismatched shows the single name.
     */
    public Component m_5446_() {
        boolean double_ = (this.f_58857_ != null && LeadLinedChestBlock.partner(this.f_58857_, this.f_58858_, m_58900_()) != null);
        return Component.m_237115_(double_ ?
                "container.bsp_core.lead_lined_chest_double" :
                "block.bsp_core.lead_lined_chest");
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        IItemHandlerModifiable handler = handler();
        // other is null exactly when handler() returned items itself. The menu gets that same
        // handler, its row count of 3 or 6, and the position of the other half.
        BlockPos other = (handler == this.items) ?
                null :
                this.f_58858_.m_121945_(LeadLinedChestBlock.connectedDirection(m_58900_()));
        return new LeadLinedChestMenu(id, inv, handler, handler.getSlots() / 9, this.f_58858_, other);
    }
}
