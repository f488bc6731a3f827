package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.machine.MachineBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Snapshot adapter for BSP machine block entities: progress, working, burning
 * and enabled state. A demo machine reports no progress and is never working
 * or burning.
 */
public final class BspMachineAdapter implements MachineSnapshot.Adapter {

    /** Adds the adapter once; a repeated call does nothing. */
    public static void register() {
        // Matches by type, so repeated registration never adds a second adapter.
        if (MachineSnapshot.ADAPTERS.stream().noneMatch(a -> a instanceof BspMachineAdapter)) {
            MachineSnapshot.ADAPTERS.add(new BspMachineAdapter());
        }
    }

    @Override
    public boolean handles(BlockEntity be) {
        return be instanceof MachineBlockEntity;
    }

    @Override
    public void read(BlockEntity be, CompoundTag out) {
        MachineBlockEntity machine = (MachineBlockEntity) be;
        CompoundTag state = new CompoundTag();
        // A demo machine reports 0 progress and false working and burning, but its real enabled
        // state.
        state.m_128350_("progress", machine.isDemo() ? 0f : machine.progressFraction());
        state.m_128379_("working", machine.isWorking() && !machine.isDemo());
        state.m_128379_("burning", machine.isBurning() && !machine.isDemo());
        state.m_128379_("enabled", machine.isEnabled());
        out.m_128359_("kind", "bsp_machine");
        // The state is nested under "x" beside the "bsp_machine" kind marker.
        out.m_128365_("x", state);
    }
}
