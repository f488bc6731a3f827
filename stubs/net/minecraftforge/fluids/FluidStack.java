// Stand-in for Forge's FluidStack: an amount (mB) of one fluid, saved to NBT.
package net.minecraftforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {

    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.f_76191_ : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public void grow(int by) { amount += by; }

    public void shrink(int by) { amount -= by; }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.f_76191_ || amount <= 0; }

    /**
     * An empty stack copies to the shared EMPTY here, where Forge builds a new stack.
     */
    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    /**
     * This stub keeps no NBT tag, so unlike Forge no tag is compared here or written by
     * writeToNBT.
     */
    public boolean isFluidEqual(FluidStack other) { return getFluid() == other.getFluid(); }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(getFluid());
        nbt.m_128359_("FluidName", id == null ? "minecraft:empty" : id.toString());
        nbt.m_128405_("Amount", getAmount());
        return nbt;
    }

    public static FluidStack loadFluidStackFromNBT(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_("FluidName")) return EMPTY;
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(new ResourceLocation(nbt.m_128461_("FluidName")));
        return fluid == null ? EMPTY : new FluidStack(fluid, nbt.m_128451_("Amount")).copy();
    }

    @Override
    public String toString() { return getAmount() + " mB " + BuiltInRegistries.f_257020_.m_7981_(getFluid()); }
}
