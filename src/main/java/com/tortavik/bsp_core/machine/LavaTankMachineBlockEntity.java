package com.tortavik.bsp_core.machine;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Machine heated either by burning fuel or by lava from its own tank. Lava can be poured in from
 * outside but never taken back out.
 */
public abstract class LavaTankMachineBlockEntity extends MachineBlockEntity {

    /** Base lava cost of one job in mB, before the lava factor. */
    protected abstract int lavaPerJob();

    /** Lava tank capacity in mB. */
    protected abstract int lavaTankSize();

    /** Burn ticks a lava bucket gives when used as fuel. */
    protected abstract int lavaBucketTicks();

    @Override
    protected int burnTimeOf(ItemStack fuel) {
        // A lava bucket burns for the machine's own lavaBucketTicks(); every other item keeps the
        // inherited burn time.
        return fuel.m_150930_(Items.f_42448_) ? lavaBucketTicks() : super.burnTimeOf(fuel);
    }

    /**
     * 8000 is only a starting capacity, because getCapacity() and fill() both use lavaTankSize().
     * Only lava passes the validator.
     */
    protected final FluidTank lava = new FluidTank(8000,
            stack -> stack.getFluid() == Fluids.f_76195_) {
        @Override
        protected void onContentsChanged() {
            // Every change to the tank marks the block entity for saving.
            m_6596_();
        }

        @Override
        public int getCapacity() {
            return lavaTankSize();
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // super.fill works from the capacity field, so the field is brought up to date first.
            // If lavaTankSize() drops below what the tank holds (say 5000 held, size 4000), the
            // check below returns 0 instead of working with negative free space.
            setCapacity(lavaTankSize());
            // Accept nothing while the tank is at or above its current capacity.
            return getFluidAmount() >= capacity ? 0 : super.fill(resource, action);
        }
    };

    /** Whether this tick's work runs on lava rather than fuel. */
    private boolean tickOnLava;

    /** Lava cost captured at the start of this tick. */
    private int tickLavaCost;

    /** Lava is heating the machine; saved and synced to the client. */
    private boolean lavaHot;

    /**
     * Fill-only view of the lava tank: it accepts lava but never hands any
     * back out.
     */
    private final IFluidHandler fillOnly = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        @Nonnull
        public FluidStack getFluidInTank(int tank) {
            return lava.getFluid().copy();
        }

        @Override
        public int getTankCapacity(int tank) {
            return lava.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, @Nonnull FluidStack stack) {
            return lava.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return lava.fill(resource, action);
        }

        @Override
        @Nonnull
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        @Nonnull
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }
    };
    /**
     * Every side gets the same fill-only view.
     */
    private LazyOptional<IFluidHandler> fluidCap = LazyOptional.of(() -> fillOnly);

    protected LavaTankMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         List<Slot> layout) {
        super(type, pos, state, layout);
    }

    /** Whether this machine needs heat from fuel or lava. */
    protected boolean needsHeat() {
        return true;
    }

    /** Lava one job costs, scaled by the lava factor. */
    public int lavaCost() {
        // Rounded to the nearest mB. With 100 mB per job and a factor of 1.25 the cost is 125; a
        // very small factor can round it down to 0.
        return (int) Math.round(lavaPerJob() * lavaFactor());
    }

    /** Whether the tank holds enough lava for one job. */
    public boolean lavaReady() {
        // A floor of 1 mB means an empty tank is never ready, even when the cost rounds to 0.
        return lava.getFluidAmount() >= Math.max(1, lavaCost());
    }

    @Override
    protected final boolean usesFuel() {
        // Keep burning fuel that is already lit; otherwise fall back to fuel
        // only when the tank can't cover a job.
        return needsHeat() && (burnTime > 0 || !lavaReady());
    }

    @Override
    public boolean hasFuelSlot() {
        return needsHeat();
    }

    @Override
    public boolean isBurning() {
        return super.isBurning() || lavaHot;
    }

    @Override
    public void serverTick(ServerLevel level) {
        // Decide from the state before the tick whether it runs on lava.
        tickOnLava = needsHeat() && burnTime <= 0 && lavaReady();
        // Snapshot taken before the tick, so payLava charges this amount rather than working it
        // out again.
        tickLavaCost = lavaCost();
        // Kept so a progress reset during this tick can be detected below.
        int before = progress;
        super.serverTick(level);
        // The tick counts as lava-heated only if it started on lava and the machine can still run
        // after the tick.
        boolean hot = tickOnLava && isEnabled()
            && !level.m_276867_(f_58858_) && canWork();
        if (hot != lavaHot) {
            lavaHot = hot;
            // Save and push the new heat state to clients.
            m_6596_();
            // Flag 3 updates neighbours and sends the block to clients.
            level.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
        // Work was reset without any heat: resync the progress to the client.
        if (before > 0 && progress == 0 && !hot && burnTime <= 0) {
            sendData();
        }
    }

    /**
     * Drains only on ticks chosen as lava ticks, and only when the full snapshot cost is still
     * there. A partial amount is never taken.
     */
    protected void payLava() {
        if (tickOnLava && tickLavaCost > 0 && lava.getFluidAmount() >= tickLavaCost) {
            lava.drain(tickLavaCost, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    /**
     * True only when heat is needed, nothing is burning, fluidMb can't cover one job (at least 1
     * mB) and the fuel item has no burn time. fluidMb is whatever the caller passes in, not read
     * from the tank.
     */
    protected boolean heatMissing(int fluidMb, boolean burning, ItemStack fuel) {
        return needsHeat()
            && !burning
            && fluidMb < Math.max(1, lavaCost())
            && ForgeHooks.getBurnTime(fuel, null) <= 0;
    }

    @Override
    public int fluidAmount() {
        return lava.getFluidAmount();
    }

    @Override
    public int fluidCapacity() {
        return lava.getCapacity();
    }

    @Override
    public int fluidColor() {
        // ARGB: fully opaque orange.
        return 0xFFFF7A1A;
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // Pipes and buckets on any side can insert lava but can't extract it.
        if (cap == ForgeCapabilities.FLUID_HANDLER) return fluidCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating lets holders of the old optional drop it.
        fluidCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated optional can't be reused, so a new one is made.
        fluidCap = LazyOptional.of(() -> fillOnly);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The keys "Lava" and "LavaHot" must match the ones read on load.
        tag.m_128365_("Lava", lava.writeToNBT(new CompoundTag()));
        tag.m_128379_("LavaHot", lavaHot);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clear the tank before reading the saved contents.
        lava.setFluid(FluidStack.EMPTY);
        lava.readFromNBT(tag.m_128469_("Lava"));
        // A missing key reads as false.
        lavaHot = tag.m_128471_("LavaHot");
    }
}
