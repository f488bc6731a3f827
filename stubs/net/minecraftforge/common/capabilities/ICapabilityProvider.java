// Stand-in for Forge's ICapabilityProvider: what offers capabilities, as block entities do.
package net.minecraftforge.common.capabilities;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {

    /** What is offered on a side (null: unsided). */
    <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side);
}
