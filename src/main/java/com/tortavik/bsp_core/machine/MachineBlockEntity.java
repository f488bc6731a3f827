package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.material.RfUpgradeItem;
import com.tortavik.bsp_core.plasma.PlasmaBoost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The base of every BSP machine: item slots with roles, a timed job that runs while {@link #canWork()} holds and
 * ends in {@link #finishJob()}, heated by burning fuel, by RF through a fitted RF upgrade, or by whatever a
 * subclass brings (lava). Pipes reach the slots through per-face views that follow the face's side mode.
 */
public abstract class MachineBlockEntity extends BlockEntity {

    /** What a slot is for. */
    public enum Role { INPUT, OUTPUT, FUEL, RF, UPGRADE }

    /** One slot of the layout and where the menu shows it. */
    public record Slot(Role role, int x, int y) {}

    /** Something the machine lacks to work, shown as an item and a line of text. */
    public record Need(ItemStack icon, Component text) {}

    /** FE an RF-run machine draws each tick it works. */
    public static final int RF_PER_TICK = 20;

    private final List<Slot> layout;
    protected final ItemStackHandler items;
    protected int burnTime, progress;
    /** Burn ticks of the fuel last lit. */
    private int burnTotal;
    private boolean demo;
    /** The work speed from plasma reaching the machine, refreshed once a second. */
    private double boost = 1.0;
    private double partial;
    private final CoinFactoryBlockEntity.SideMode[] sides = new CoinFactoryBlockEntity.SideMode[6];
    private final Energy energy;
    private LazyOptional<IItemHandler> unsided;
    @SuppressWarnings("unchecked")
    private LazyOptional<IItemHandler>[] faces = new LazyOptional[6];
    private LazyOptional<IEnergyStorage> energyCap;

    /** The synced values: progress, work time, burn left, burn total, fluid, fluid capacity, energy. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int i) {
            return switch (i) {
                case 0 -> progress;
                case 1 -> workTime();
                case 2 -> burnTime;
                case 3 -> burnTotal;
                case 4 -> fluidAmount();
                case 5 -> fluidCapacity();
                default -> energyStored();
            };
        }

        @Override
        public void m_8050_(int i, int value) {
            switch (i) {
                case 0 -> progress = value;
                case 2 -> burnTime = value;
                case 3 -> burnTotal = value;
                default -> { }
            }
        }

        @Override
        public int m_6499_() {
            return DATA;
        }
    };

    /** How many values {@link #data} holds. */
    public static final int DATA = 7;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, List<Slot> layout) {
        super(type, pos, state);
        this.layout = List.copyOf(layout);
        // Pipes put in from above and the sides and take out from below; item port i is face i.
        Arrays.fill(sides, CoinFactoryBlockEntity.SideMode.INPUT);
        sides[Direction.DOWN.m_122411_()] = CoinFactoryBlockEntity.SideMode.OUTPUT;
        this.items = new ItemStackHandler(layout.size()) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // RF slots take RF upgrades whatever the machine's own rule says.
                return isRfSlot(slot) ? stack.m_41720_() instanceof RfUpgradeItem : MachineBlockEntity.this.isItemValid(slot, stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
                int limit = isRfSlot(slot) ? 1 : stackLimit(slot, stack);
                int room = limit - getStackInSlot(slot).m_41613_();
                if (room <= 0) return stack;
                if (stack.m_41613_() <= room) return super.insertItem(slot, stack, simulate);
                ItemStack rest = stack.m_41777_();
                ItemStack left = super.insertItem(slot, rest.m_41620_(room), simulate);
                rest.m_41764_(rest.m_41613_() + left.m_41613_());
                return rest;
            }

            @Override
            protected void onContentsChanged(int slot) {
                m_6596_();
            }
        };
        this.energy = new Energy();
        makeCaps();
    }

    /** The RF buffer: it takes energy only while the machine can use it, and gives none out. */
    private final class Energy extends EnergyStorage {
        Energy() { super(BSPConfig.getOr(BSPConfig.RF_CAPACITY, 100_000), Integer.MAX_VALUE, 0); }

        @Override
        public boolean canReceive() { return takesEnergy(); }

        void set(int fe) { energy = Math.max(0, Math.min(capacity, fe)); }
    }

    public List<Slot> layout() { return layout; }

    public ItemStackHandler getItems() { return items; }

    /** Sets what pipes may do through one face (its index, 0 down to 5 east). */
    public void setSideMode(int side, CoinFactoryBlockEntity.SideMode mode) {
        sides[side] = mode;
        m_6596_();
    }

    public CoinFactoryBlockEntity.SideMode getSide(Direction side) { return sides[side.m_122411_()]; }

    // ---- what subclasses decide

    /** Whether the stack may go into the slot; by default fuel slots take what burns. */
    protected boolean isItemValid(int slot, ItemStack stack) {
        return switch (layout.get(slot).role()) {
            case INPUT -> true;
            case FUEL -> burnTimeOf(stack) > 0;
            default -> false;
        };
    }

    /** Whether pipes may take the stack out of the slot whatever its role. */
    protected boolean alwaysExtractable(int slot, ItemStack stack) { return false; }

    /** How many of the stack the slot holds. */
    protected int stackLimit(int slot, ItemStack stack) { return 64; }

    /** Whether a job can run now. */
    protected abstract boolean canWork();

    /** Ticks one job takes. */
    public abstract int workTime();

    /** Ends a job: takes the inputs, puts out the result. */
    protected abstract void finishJob();

    public abstract String titleKey();

    /** Burn ticks of a fuel; a furnace's by default. */
    protected int burnTimeOf(ItemStack fuel) { return ForgeHooks.getBurnTime(fuel, null); }

    /** Whether jobs need burning fuel (or RF) to run. */
    protected boolean usesFuel() { return false; }

    public boolean hasFuelSlot() {
        for (Slot s : layout) if (s.role() == Role.FUEL) return true;
        return false;
    }

    public boolean isBurning() { return burnTime > 0; }

    public boolean isEnabled() { return !demo; }

    public boolean isFormed() { return true; }

    public int fluidAmount() { return 0; }

    public int fluidCapacity() { return 0; }

    public int fluidColor() { return 0; }

    /** What the machine lacks to work, given its fluid and whether it burns. */
    public List<Need> missing(int fluidMb, boolean burning) { return List.of(); }

    public Need need(ItemLike item, String key) {
        return new Need(new ItemStack(item), Component.m_237115_(key));
    }

    /** The icon an empty slot shows. */
    public ItemStack slotIcon(int slot) { return ItemStack.f_41583_; }

    /** The hint an empty slot shows, or null. */
    @Nullable
    public Component slotHint(int slot) { return null; }

    /** The positions plasma injectors may boost. */
    protected Iterable<BlockPos> boostPositions() { return List.of(f_58858_); }

    // ---- RF

    public boolean isRfSlot(int slot) { return layout.get(slot).role() == Role.RF; }

    public boolean hasRfUpgrade() { return rfBonus() >= 0; }

    /** The bonus of the best RF upgrade fitted, -1 with none. */
    public double rfBonus() {
        double best = -1;
        for (int i = 0; i < layout.size(); i++)
            if (isRfSlot(i) && items.getStackInSlot(i).m_41720_() instanceof RfUpgradeItem up) best = Math.max(best, up.bonus());
        return best;
    }

    /** Whether jobs run on RF alone, an upgrade or not. */
    protected boolean runsOnRf() { return false; }

    /** Whether the machine takes energy: it runs on RF, or an RF upgrade is fitted. */
    public boolean takesEnergy() { return runsOnRf() || hasRfUpgrade(); }

    /** An RF upgrade is fitted and has the energy for a tick of work. */
    public boolean rfActive() { return hasRfUpgrade() && energy.getEnergyStored() >= RF_PER_TICK; }

    public int energyStored() { return energy.getEnergyStored(); }

    /** Lava a job costs is scaled by this: a running RF upgrade saves its bonus. */
    public double lavaFactor() { return rfActive() ? Math.max(0, 1 - rfBonus()) : 1.0; }

    // ---- demo

    public boolean isDemo() { return demo; }

    /** A demo machine shows itself working and does nothing. */
    public void toggleDemo() {
        demo = !demo;
        sendData();
    }

    // ---- the job

    public float progressFraction() { return workTime() <= 0 ? 0 : Math.min(1f, (float) progress / workTime()); }

    public boolean isWorking() { return progress > 0; }

    public void serverTick(ServerLevel level) {
        if (demo) return;
        if (burnTime > 0) burnTime--;
        if (level.m_46467_() % 20 == 0) {
            List<BlockPos> at = new ArrayList<>();
            boostPositions().forEach(at::add);
            boost = PlasmaBoost.apply(PlasmaBoost.factor(PlasmaBoost.rate(level, at)), PlasmaBoost.scale(level, at));
        }
        if (!isEnabled() || level.m_276867_(f_58858_) || !canWork()) {
            if (progress > 0) {
                progress = 0;
                sendData();
            }
            return;
        }
        boolean heat;
        if (runsOnRf() || rfActive()) {
            heat = energy.getEnergyStored() >= RF_PER_TICK;
            if (heat) energy.set(energy.getEnergyStored() - RF_PER_TICK);
        } else if (usesFuel()) {
            if (burnTime <= 0) light();
            heat = burnTime > 0;
        } else heat = true;
        if (!heat) {
            if (progress > 0) progress = 0;
            return;
        }
        partial += boost;
        int steps = (int) partial;
        partial -= steps;
        progress += steps;
        if (progress >= workTime()) {
            progress = 0;
            finishJob();
            sendData();
        }
        m_6596_();
    }

    /** Lights the fuel in the first fuel slot that burns; a container stays behind. */
    private void light() {
        for (int i = 0; i < layout.size(); i++) {
            if (layout.get(i).role() != Role.FUEL) continue;
            ItemStack fuel = items.getStackInSlot(i);
            int ticks = burnTimeOf(fuel);
            if (ticks <= 0) continue;
            burnTime = burnTotal = ticks;
            ItemStack rest = fuel.getCraftingRemainingItem();
            items.setStackInSlot(i, fuel.m_41613_() == 1 && !rest.m_41619_() ? rest : fuel.m_255036_(fuel.m_41613_() - 1));
            return;
        }
    }

    /** Adds the stack to an output slot, all or nothing. */
    protected boolean output(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return true;
        ItemStack there = items.getStackInSlot(slot);
        if (there.m_41619_()) {
            if (!simulate) items.setStackInSlot(slot, stack.m_41777_());
            return true;
        }
        if (!ItemStack.m_150942_(there, stack) || there.m_41613_() + stack.m_41613_() > there.m_41741_()) return false;
        if (!simulate) items.setStackInSlot(slot, there.m_255036_(there.m_41613_() + stack.m_41613_()));
        return true;
    }

    /** Saves and tells clients. */
    public void sendData() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // ---- pipes

    /** One face's view: inputs and fuel in where the face takes input, outputs out where it gives output. */
    private final class Face implements IItemHandler {
        @Nullable private final Direction side;

        Face(@Nullable Direction side) { this.side = side; }

        private boolean in(int slot) {
            Role role = layout.get(slot).role();
            return (side == null || getSide(side).allowsInput()) && (role == Role.INPUT || role == Role.FUEL);
        }

        private boolean out(int slot) {
            ItemStack s = items.getStackInSlot(slot);
            return alwaysExtractable(slot, s)
                    || layout.get(slot).role() == Role.OUTPUT && (side == null || gives(getSide(side)));
        }

        private boolean gives(CoinFactoryBlockEntity.SideMode mode) {
            return mode == CoinFactoryBlockEntity.SideMode.OUTPUT || mode == CoinFactoryBlockEntity.SideMode.BOTH;
        }

        public int getSlots() { return layout.size(); }

        public ItemStack getStackInSlot(int slot) {
            return in(slot) || out(slot) ? items.getStackInSlot(slot) : ItemStack.f_41583_;
        }

        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return in(slot) ? items.insertItem(slot, stack, simulate) : stack;
        }

        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return out(slot) ? items.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }

        public boolean isItemValid(int slot, ItemStack stack) {
            return in(slot) && items.insertItem(slot, stack, true).m_41613_() < stack.m_41613_();
        }
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) return (side == null ? unsided : faces[side.m_122411_()]).cast();
        if (cap == ForgeCapabilities.ENERGY && takesEnergy()) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        unsided.invalidate();
        for (LazyOptional<IItemHandler> f : faces) f.invalidate();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        makeCaps();
    }

    private void makeCaps() {
        unsided = LazyOptional.of(() -> new Face(null));
        for (Direction d : Direction.values()) faces[d.m_122411_()] = LazyOptional.of(() -> new Face(d));
        energyCap = LazyOptional.of(() -> energy);
    }

    // ---- saving

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Items", items.serializeNBT());
        tag.m_128405_("Progress", progress);
        tag.m_128405_("BurnTime", burnTime);
        tag.m_128405_("BurnTotal", burnTotal);
        tag.m_128405_("Energy", energy.getEnergyStored());
        tag.m_128379_("Demo", demo);
        int[] modes = new int[6];
        for (int i = 0; i < 6; i++) modes[i] = sides[i].ordinal();
        tag.m_128385_("Sides", modes);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Read into a handler of the saved size, so a save from before the layout grew keeps its slots.
        ItemStackHandler saved = new ItemStackHandler();
        saved.deserializeNBT(tag.m_128469_("Items"));
        for (int i = 0; i < items.getSlots(); i++)
            items.setStackInSlot(i, i < saved.getSlots() ? saved.getStackInSlot(i) : ItemStack.f_41583_);
        progress = tag.m_128451_("Progress");
        burnTime = tag.m_128451_("BurnTime");
        burnTotal = tag.m_128451_("BurnTotal");
        energy.set(tag.m_128451_("Energy"));
        demo = tag.m_128471_("Demo");
        int[] modes = tag.m_128465_("Sides");
        CoinFactoryBlockEntity.SideMode[] all = CoinFactoryBlockEntity.SideMode.values();
        for (int i = 0; i < Math.min(6, modes.length); i++)
            if (modes[i] >= 0 && modes[i] < all.length) sides[i] = all[modes[i]];
    }

    @Override
    public CompoundTag m_5995_() { return m_187482_(); }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
}
