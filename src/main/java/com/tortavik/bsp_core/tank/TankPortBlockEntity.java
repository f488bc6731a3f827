package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaReceiver;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tank's port: plasma networks fill the tank through it, and a tank extractor beside it draws
 * from the tank, unless the port is set to take plasma in only.
 */
public class TankPortBlockEntity extends TankPartBlockEntity implements PlasmaReceiver {

    public enum Mode { INPUT, OUTPUT, BOTH }

    private Mode mode = Mode.BOTH;
    /** mB/t the last feed brought in. */
    private int in;

    public TankPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TANK_PORT.get(), pos, state);
    }

    public Mode mode() { return mode; }

    public void setMode(Mode mode) {
        this.mode = mode;
        m_6596_();
        sync();
    }

    public int in() { return in; }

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
