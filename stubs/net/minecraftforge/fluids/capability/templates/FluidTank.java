// Stand-in for Forge's FluidTank: one tank of a capacity, with a validator, saved to NBT.
package net.minecraftforge.fluids.capability.templates;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {

    protected final Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public FluidTank setCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public int getCapacity() { return capacity; }

    public FluidStack getFluid() { return fluid; }

    public void setFluid(FluidStack stack) { this.fluid = stack; }

    public int getFluidAmount() { return fluid.getAmount(); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public int getSpace() { return Math.max(0, capacity - fluid.getAmount()); }

    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        fluid.writeToNBT(nbt);
        return nbt;
    }

    public FluidTank readFromNBT(CompoundTag nbt) {
        setFluid(FluidStack.loadFluidStackFromNBT(nbt));
        return this;
    }

    protected void onContentsChanged() {}

    @Override
    public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) { return fluid; }

    @Override
    public int getTankCapacity(int tank) { return getCapacity(); }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) { return isFluidValid(stack); }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        if (!fluid.isEmpty() && !fluid.isFluidEqual(resource)) return 0;
        int in = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (in <= 0) return 0;
        if (action.execute()) {
            // An empty tank here gets a new stack of only the resource's fluid and amount, while
            // Forge copies the resource stack, so its NBT tag is kept there and not here.
            if (fluid.isEmpty()) fluid = new FluidStack(resource.getFluid(), in);
            else fluid.grow(in);
            onContentsChanged();
        }
        return in;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !resource.isFluidEqual(fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int out = Math.min(fluid.getAmount(), maxDrain);
        if (out <= 0) return FluidStack.EMPTY;
        // The drained stack is built from the fluid and amount alone, unlike Forge, which copies
        // the tank's stack with its tag.
        FluidStack drained = new FluidStack(fluid.getFluid(), out);
        if (action.execute()) {
            fluid.shrink(out);
            if (fluid.getAmount() <= 0) fluid = FluidStack.EMPTY;
            onContentsChanged();
        }
        return drained;
    }
}
