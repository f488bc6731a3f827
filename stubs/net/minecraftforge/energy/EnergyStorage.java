// Stand-in for Forge's EnergyStorage: a plain Forge Energy buffer with transfer limits.
package net.minecraftforge.energy;

/** A buffer holding up to {@code capacity}, taking at most {@code maxReceive} and giving at most {@code maxExtract} a call. */
public class EnergyStorage implements IEnergyStorage {

    protected int energy;
    protected int capacity;
    protected int maxReceive;
    protected int maxExtract;

    public EnergyStorage(int capacity, int maxReceive, int maxExtract) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (!canReceive()) return 0;
        int received = Math.min(capacity - energy, Math.min(this.maxReceive, maxReceive));
        if (!simulate) energy += received;
        return received;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        if (!canExtract()) return 0;
        int extracted = Math.min(energy, Math.min(this.maxExtract, maxExtract));
        if (!simulate) energy -= extracted;
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    /** The stored energy as an int tag. */
    public net.minecraft.nbt.Tag serializeNBT() {
        return net.minecraft.nbt.IntTag.m_128679_(energy);
    }

    /** Reads what {@link #serializeNBT} wrote; anything but an int tag is an error, as in Forge. */
    public void deserializeNBT(net.minecraft.nbt.Tag nbt) {
        if (!(nbt instanceof net.minecraft.nbt.IntTag value)) throw new IllegalArgumentException("Can not deserialize to an instance that isn't the default implementation");
        this.energy = value.m_7047_();
    }

    @Override
    public boolean canReceive() {
        return maxReceive > 0;
    }
}
