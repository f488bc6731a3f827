package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaNetwork;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A decelerator's output port: a plasma network node that relays the plasma stored in its formed
 * decelerator core. Every reservoir query is answered from that core; with no formed core the port
 * offers nothing.
 *
 * <p>{@code totemPos()} is null and {@code cloak()} 0; the port's anchor is the core's anchor totem.
 */
public class DeceleratorPortBlockEntity extends LinkPartBlockEntity implements PlasmaNetwork.Reservoir {
    private final PlasmaNetwork network = new PlasmaNetwork(this, this);
    private int out;

    public DeceleratorPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DECELERATOR_PORT.get(), pos, state);
    }

    @Nullable
    private DeceleratorBlockEntity core() {
        // Only a formed DeceleratorBlockEntity at the controller position counts as the core.
        // Otherwise every reservoir method below falls back to an empty answer: 0, null, an empty
        // access or an all-zero buff array.
        if (controller() != null && f_58857_ != null
                && f_58857_.m_7702_(controller()) instanceof DeceleratorBlockEntity core && core.isFormed()) return core;
        return null;
    }

    /** The port's network membership. */
    public PlasmaNetwork network() { return network; }

    /** Total delivered by the last network pass. */
    public int out() { return out; }

    // ── Reservoir

    /** A twentieth of the core's store, capped at the accelerator maximum. */
    @Override public int flow() {
        DeceleratorBlockEntity core = core();
        // Integer division by 20, then capped: a store of 10,000 offers 500 (if under the cap),
        // and a store of 19 offers 0.
        return core == null ? 0 : (int) Math.min(AcceleratorBlockEntity.acceleratorMax(), core.store().stored() / 20);
    }

    @Override public int tank() {
        DeceleratorBlockEntity core = core();
        // The store can hold more than an int, so the tank is clamped: 3,000,000,000 stored
        // reports 2,147,483,647.
        return core == null ? 0 : (int) Math.min(Integer.MAX_VALUE, core.store().stored());
    }

    @Override public int drain(int mB) {
        DeceleratorBlockEntity core = core();
        // Without a core nothing is drained and 0 is returned.
        return core == null ? 0 : (int) core.store().drain(mB);
    }

    @Override public int drain(int mB, long[][] offered) {
        DeceleratorBlockEntity core = core();
        return core == null ? 0 : (int) core.store().drain(mB, offered);
    }

    /** A port spends from its core and never refuses a claim. */
    @Override public boolean claim(BlockPos publisher) { return true; }

    @Override @Nullable public BlockPos totemPos() { return null; }

    @Override public int cloak() { return 0; }

    @Override @Nullable public Anchor anchor() {
        DeceleratorBlockEntity core = core();
        return core == null ? null : core.anchorTotem();
    }

    @Override public PlasmaAccess access() {
        DeceleratorBlockEntity core = core();
        return core == null ? new PlasmaAccess() : core.access().copy();
    }

    /** The buffs the core's store offers; none without a core. */
    @Override public int[] offered() {
        DeceleratorBlockEntity core = core();
        // The length matches the Buff count so callers can index by buff ordinal; every entry is
        // 0.
        return core == null ? new int[TotemUpgrades.Buff.values().length] : core.store().offered();
    }

    // ── Ticking

    /** Once a second, runs the network while the core holds plasma and reports a changed output to the core. */
    public void serverTick(ServerLevel level) {
        // Runs only on game ticks divisible by 20, so once every 20 ticks.
        if (level.m_46467_() % 20 != 0) return;
        DeceleratorBlockEntity core = core();
        // The previous output is kept so the port is marked changed and the core told only when
        // the value actually moves, not every second.
        int was = out;
        if (core != null && core.store().stored() > 0) {
            network.tick(level);
            out = network.lastDeliveredTotal();
        } else {
            // With no core or an empty store the network is not ticked at all and the output drops
            // to 0.
            out = 0;
        }
        if (out != was) {
            m_6596_();
            // The core is null when the output fell to 0 because the core was lost; then only the
            // port is marked changed.
            if (core != null) core.portReport(out);
        }
    }

    // ── NBT ──────────────────────────────────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Out", out);
        // Network state is written into the same tag as "Out" and the controller.
        network.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without "Out" loads as 0.
        out = tag.m_128451_("Out");
        network.load(tag);
    }
}
