// Stand-in for Forge's IEnergyStorage: a store of Forge Energy that can be filled and drained.
package net.minecraftforge.energy;

/** Forge Energy storage; {@code simulate} only reports what would happen. */
public interface IEnergyStorage {

    int receiveEnergy(int maxReceive, boolean simulate);

    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
