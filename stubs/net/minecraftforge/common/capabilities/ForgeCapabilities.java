// Stand-in for Forge's ForgeCapabilities: the capability keys bsp_core asks for.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/** The built-in capabilities. */
public final class ForgeCapabilities {

    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>("IEnergyStorage");
    public static final Capability<IFluidHandler> FLUID_HANDLER = new Capability<>("IFluidHandler");

    private ForgeCapabilities() {}
}
