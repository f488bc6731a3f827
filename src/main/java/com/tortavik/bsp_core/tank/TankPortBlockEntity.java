package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaNetwork;
import com.tortavik.bsp_core.plasma.PlasmaReceiver;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/**
 * A tank's port: plasma networks fill the tank through it, and, unless it is set to take plasma in
 * only, it gives the tank's plain and totem plasma out (the mob pools leave only through a tank
 * extractor): to the receivers beside it and along the cables it touches, and to a tank extractor
 * beside it. A hopper under it empties a chamber's loot.
 */
public class TankPortBlockEntity extends TankPartBlockEntity implements PlasmaReceiver, PlasmaNetwork.Reservoir {

    public enum Mode { INPUT, OUTPUT, BOTH }

    private Mode mode = Mode.BOTH;
    /** mB/t the last feed brought in. */
    private int in;
    /** mB the last run sent out. */
    private int out;
    private final PlasmaNetwork network = new PlasmaNetwork(this, this);

    public TankPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TANK_PORT.get(), pos, state);
        // the tank it gives from is no export target
        network.receiverFilter(p -> !(f_58857_ != null && f_58857_.m_7702_(p) instanceof TankPartBlockEntity part
                && master() != null && master().equals(part.master())));
    }

    public Mode mode() { return mode; }

    public void setMode(Mode mode) {
        this.mode = mode;
        m_6596_();
        sync();
    }

    public int in() { return in; }

    public int out() { return out; }

    /** The room the formed tank has, unless the port gives plasma out only. */
    @Override
    public int wanted() {
        TankPartBlockEntity m = masterEntity();
        return m == null || mode == Mode.OUTPUT ? 0 : (int) Math.min(Integer.MAX_VALUE, m.capacity() - m.stored());
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor) {
        feed(master, offeredByOrdinal, repeaters, pressurePerTick, movedMB, access, anchor, null);
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor, @Nullable long[][] mob) {
        TankPartBlockEntity m = masterEntity();
        if (m == null || mode == Mode.OUTPUT) return;
        m.feed(offeredByOrdinal, movedMB, mob, access, anchor);
        if (in == pressurePerTick) return;
        in = pressurePerTick;
        sync();
    }

    // ---- giving out -------------------------------------------------------------------

    /** Once a second, unless it takes plasma in only, the port sends the tank's plasma out. */
    @Override
    public void serverTick(ServerLevel level) {
        super.serverTick(level);
        if (level.m_46467_() % 20 != 0) return;
        if (mode == Mode.INPUT || masterEntity() == null) {
            out = 0;
            return;
        }
        network.tick(level);
        out = network.lastDeliveredTotal();
    }

    /** A twentieth of the plain and totem plasma a tick, up to what one side moves. */
    @Override
    public int flow() {
        return mode == Mode.INPUT ? 0 : Math.min(BSPConfig.getOr(BSPConfig.INTERFACE_SIDE_MAX, 1000), tank() / 20);
    }

    /** The plain and totem plasma of the tank. */
    @Override
    public int tank() {
        TankPartBlockEntity m = masterEntity();
        return m == null ? 0 : (int) Math.min(Integer.MAX_VALUE, m.open());
    }

    /** Draws plain and totem plasma together, in proportion. */
    @Override
    public int drain(int mB) {
        TankPartBlockEntity m = masterEntity();
        return m == null || mB <= 0 ? 0 : (int) m.drain(mB);
    }

    /** Who fed the tank. */
    @Override
    public PlasmaAccess access() {
        TankPartBlockEntity m = masterEntity();
        return m == null ? new PlasmaAccess() : m.fedBy();
    }

    /** The totem powers the tank's plasma carries. */
    @Override
    public int[] offered() {
        TankPartBlockEntity m = masterEntity();
        return m == null ? new int[TotemUpgrades.Buff.values().length] : m.offered();
    }

    /** The Anchor totem the tank's plasma names. */
    @Nullable
    @Override
    public Anchor anchor() {
        TankPartBlockEntity m = masterEntity();
        return m == null ? null : m.heldAnchor();
    }

    /** Below the port a chamber's loot may be taken out; nothing goes in. */
    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        TankPartBlockEntity m = masterEntity();
        if (cap == ForgeCapabilities.ITEM_HANDLER && side == Direction.DOWN && m != null && m.chamber()) {
            return LazyOptional.of(() -> new LootOut(m.loot())).cast();
        }
        return super.getCapability(cap, side);
    }

    /** The loot slots, to take from only. */
    private record LootOut(IItemHandler loot) implements IItemHandler {
        @Override
        public int getSlots() {
            return loot.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return loot.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return loot.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return loot.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("PortMode", mode.ordinal());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mode = tag.m_128441_("PortMode")
                ? Mode.values()[Math.floorMod(tag.m_128451_("PortMode"), Mode.values().length)] : Mode.BOTH;
    }

    /** Clients also learn its mode and the mB/t of its last feed (the input jet). */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128405_("PortMode", mode.ordinal());
        tag.m_128405_("In", in);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        in = tag.m_128451_("In");
    }
}
