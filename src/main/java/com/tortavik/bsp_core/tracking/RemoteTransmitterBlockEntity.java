package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The placed transmitter. It holds its owner, three range-card slots that widen its cubic range,
 * and an FE buffer that {@link #operate} draws from each tick it is used.
 */
public class RemoteTransmitterBlockEntity extends BlockEntity {

    /**
     * Fixed slot count; loading forces the stored card inventory back to this size.
     */
    public static final int SLOTS = 3;

    @Nullable private UUID owner;
    private String ownerName = "";
    private long operatedTick = -1;
    /** Whether the transmitter was operated in the current or previous tick; synced to the client. */
    private boolean operatedLastTick;
    /** Inventory link toggle; off by default and only saved while on. */
    private boolean inventoryLink;

    /**
     * Only range cards are accepted here, and every content change goes through changed().
     */
    private final ItemStackHandler cards = new ItemStackHandler(SLOTS) {
        @Override public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            return stack.m_150930_(ModItems.RANGE_CARD.get());
        }
        @Override protected void onContentsChanged(int slot) { changed(); }
    };
    /** Item handler exposed as a capability: range cards may be inserted, nothing can be extracted. */
    private final IItemHandler piped = new IItemHandler() {
        @Override public int getSlots() { return SLOTS; }
        @Override public ItemStack getStackInSlot(int slot) { return cards.getStackInSlot(slot); }
        // Insertion goes through the card handler, so its range-card check and slot limit still
        // apply.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return cards.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is always refused, so no outside handler can pull cards out.
            return ItemStack.f_41583_;
        }
        @Override public int getSlotLimit(int slot) { return cards.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            return cards.isItemValid(slot, stack);
        }
    };
    private final LazyOptional<IItemHandler> cardCap = LazyOptional.of(() -> piped);

    /** FE buffer filled over Forge Energy; only {@link #operate} draws from it. Its capacity follows
     *  the config. */
    private final class Buffer extends EnergyStorage {
        /**
         * Receive is effectively unlimited until sync() runs, and extract is 0, so energy can only
         * leave through draw().
         */
        Buffer() { super(BSPConfig.getOr(BSPConfig.TRANSMITTER_FE_BUFFER, 100_000), Integer.MAX_VALUE, 0); }
        /** Re-reads the configured capacity and clamps the stored energy to it. */
        void sync() {
            // Picks up a changed config. If the capacity shrank, stored energy is cut down to the
            // new capacity.
            capacity = BSPConfig.getOr(BSPConfig.TRANSMITTER_FE_BUFFER, 100_000);
            maxReceive = capacity;
            energy = Math.min(energy, capacity);
        }
        /** Draw {@code fe} if fully available. */
        boolean draw(int fe) {
            // All or nothing: a partial draw never happens, and the buffer stays unchanged on
            // failure.
            if (energy < fe) return false;
            energy -= fe;
            return true;
        }
        @Override public int receiveEnergy(int max, boolean simulate) {
            // Syncs first so a fill never exceeds the current configured capacity.
            sync();
            int got = super.receiveEnergy(max, simulate);
            if (got > 0 && !simulate) RemoteTransmitterBlockEntity.this.m_6596_();
            return got;
        }
    }
    private final Buffer energy = new Buffer();
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public RemoteTransmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.REMOTE_TRANSMITTER.get(), pos, state);
    }

    // --- owner --------------------------------------------------------------------------------

    public void setOwner(UUID id, String name) {
        owner = id;
        ownerName = name;
        changed();
    }

    @Nullable public UUID getOwner() { return owner; }

    /** The owner's name as given together with the owner. */
    public String getOwnerName() { return ownerName; }

    // --- inventory link -----------------------------------------------------------------------

    public boolean inventoryLink() { return inventoryLink; }

    public void setInventoryLink(boolean on) {
        inventoryLink = on;
        changed();
    }

    // --- range cards / range ------------------------------------------------------------------

    /** The range-card slots. */
    public ItemStackHandler getCards() { return cards; }

    /** Total cards seated. */
    public int cardCount() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = cards.getStackInSlot(i);
            if (st.m_150930_(ModItems.RANGE_CARD.get())) n += st.m_41613_();
        }
        return n;
    }

    /** range = baseRange + cards * extraPerCard, capped at maxRange (config). */
    public int range() { return range(cardCount()); }

    public static int range(int cards) {
        // Long arithmetic keeps a large card count times per-card range from overflowing before
        // the cap. Example: 16 + 2 * 16 = 48, then min(3072, 48) = 48.
        long r = BSPConfig.getOr(BSPConfig.TRANSMITTER_BASE_RANGE, 16) + (long) cards
                * BSPConfig.getOr(BSPConfig.TRANSMITTER_RANGE_PER_CARD, 16);
        return (int) Math.min(BSPConfig.getOr(BSPConfig.TRANSMITTER_MAX_RANGE, 3072), r);
    }

    /** Is {@code pos} within this transmitter's cubic range? */
    public boolean covers(BlockPos pos) {
        int r = range();
        // Per-axis check, so the area is a cube and its corners count. At range 48 a block offset
        // by (48, -48, 48) is covered and one at (49, 0, 0) is not.
        return Math.abs(pos.m_123341_() - f_58858_.m_123341_()) <= r
                && Math.abs(pos.m_123342_() - f_58858_.m_123342_()) <= r
                && Math.abs(pos.m_123343_() - f_58858_.m_123343_()) <= r;
    }

    // --- fe upkeep ----------------------------------------------------------------------------

    public int fePerTick() {
        // Example: 20 + 5 cards * 1 = 25 FE per tick.
        return BSPConfig.getOr(BSPConfig.TRANSMITTER_FE_BASE, 20)
                + cardCount() * BSPConfig.getOr(BSPConfig.TRANSMITTER_FE_PER_CARD, 1);
    }

    public int energyStored() { return energy.getEnergyStored(); }
    /**
     * Syncs first so the reported capacity follows the config even before any energy arrives.
     */
    public int energyCapacity() { energy.sync(); return energy.getMaxEnergyStored(); }

    /** Draws one tick of upkeep, at most once per game tick. Returns false when the buffer can't
     *  cover it. */
    public boolean operate() {
        if (f_58857_ == null) return false;
        long now = f_58857_.m_46467_();
        // A repeat call in the same tick succeeds without charging again, so several users share
        // one tick's upkeep.
        if (operatedTick == now) return true;
        // On failure operatedTick is not updated, so a later call in this tick tries to draw
        // again.
        if (!energy.draw(fePerTick())) return false;
        operatedTick = now;
        m_6596_();
        return true;
    }

    /** Is there enough stored FE for one more tick of upkeep? Pure read, nothing is drawn. */
    public boolean powered() {
        return energy.getEnergyStored() >= fePerTick();
    }

    public boolean inUse() { return operatedLastTick; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RemoteTransmitterBlockEntity be) {
        // True when operatedTick equals this tick or the one before, so one missed tick does not
        // clear in-use.
        boolean now = level.m_46467_() - be.operatedTick <= 1L; // operated this tick or the last one
        // State is marked changed only on a transition, not every tick.
        if (now != be.operatedLastTick) {
            be.operatedLastTick = now;
            be.changed();
        }
    }

    /** Test/creative hook: top the buffer up directly. */
    public void fillForTest(int fe) { energy.receiveEnergy(fe, false); }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The side is ignored, so every face exposes both the energy and the card handler.
        if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) return cardCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating the lazies lets holders of these capabilities drop them once the block
        // entity goes away.
        energyCap.invalidate();
        cardCap.invalidate();
    }

    // --- sync / persistence -------------------------------------------------------------------

    private void changed() {
        // Shared by every state change so persistence and the update call always run together. The
        // update is skipped while there is no level.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The owner name is written only together with an owner.
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
        tag.m_128365_("Cards", cards.serializeNBT());
        tag.m_128365_("Energy", energy.serializeNBT());
        // Written only while on, so an absent key means off.
        if (inventoryLink) tag.m_128379_("InventoryLink", true);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        if (tag.m_128441_("Cards")) {
            CompoundTag c = tag.m_128469_("Cards").m_6426_();
            c.m_128405_("Size", SLOTS); // always restore the fixed slot count, whatever size was stored
            cards.deserializeNBT(c);
        }
        if (tag.m_128441_("Energy")) energy.deserializeNBT(tag.m_128423_("Energy"));
        operatedLastTick = tag.m_128471_("InUse");
        inventoryLink = tag.m_128471_("InventoryLink");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128405_("CardCount", cardCount());
        // In-use and owner travel in this tag. handleUpdateTag reads only those two.
        tag.m_128379_("InUse", operatedLastTick);
        if (owner != null) tag.m_128362_("Owner", owner);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        operatedLastTick = tag.m_128471_("InUse");
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
