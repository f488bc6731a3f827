/*
 * Holds the one piece of state a link machine part keeps, its controller's position, which is
 * saved as a packed long and restored on load. Frames of an accelerator also expose a receive-only
 * energy capability that looks up the accelerator at that controller position on every call and
 * forwards to its LinkEnergy. Subclasses pass their own block entity type through the protected
 * constructor, and that type decides whether the capability is offered.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A part of a link machine. It remembers the position of its controller and saves it; everything
 * else lives on the controller.
 */
public class LinkPartBlockEntity extends BlockEntity {
    @Nullable
    private BlockPos controller;

    public LinkPartBlockEntity(BlockPos pos, BlockState state) {
        // The public constructor makes an accelerator frame; other part types must use the
        // protected one.
        this(ModBlockEntities.ACCELERATOR_FRAME.get(), pos, state);
    }

    /** For subclasses with a block entity type of their own. */
    protected LinkPartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public BlockPos controller() { return controller; }

    void setController(@Nullable BlockPos controller) {
        // The entity is marked changed only when the new value differs, so setting the same
        // controller again causes no save.
        BlockPos next = controller == null ? null : controller.m_7949_();
        if (!Objects.equals(this.controller, next)) {
            this.controller = next;
            m_6596_();
        }
    }

    /** Receive-only RF, passed to the energy store of the accelerator this part belongs to. */
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> new IEnergyStorage() {
        // The pool is resolved afresh on each call. It is null when there is no controller, no
        // level, or no accelerator at that position, so a broken machine simply stops accepting
        // energy.
        @Nullable private LinkEnergy pool() {
            return controller != null && f_58857_ != null
                    && f_58857_.m_7702_(controller) instanceof AcceleratorBlockEntity accelerator ? accelerator.energy() : null;
        }
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            LinkEnergy pool = pool();
            return pool == null ? 0 : pool.receiveEnergy(maxReceive, simulate);
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { LinkEnergy pool = pool(); return pool == null ? 0 : pool.getEnergyStored(); }
        @Override public int getMaxEnergyStored() { LinkEnergy pool = pool(); return pool == null ? 0 : pool.getMaxEnergyStored(); }
        @Override public boolean canExtract() { return false; }
        // While no accelerator is found this returns false, so connected senders see no sink.
        @Override public boolean canReceive() { return pool() != null; }
    });

    /** Only accelerator frames expose the energy capability. */
    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The test compares the block entity type rather than the class, so subclasses such as the
        // decelerator port never expose energy.
        if (cap == ForgeCapabilities.ENERGY && m_58903_() == ModBlockEntities.ACCELERATOR_FRAME.get()) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    /**
     * Invalidating energyCap as well tells holders of the LazyOptional to drop it once the part
     * goes away.
     */
    @Override public void invalidateCaps() { super.invalidateCaps(); energyCap.invalidate(); }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // No key is written without a controller; on load the missing key maps back to null.
        if (controller != null) tag.m_128356_("Controller", controller.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        controller = tag.m_128441_("Controller") ? BlockPos.m_122022_(tag.m_128454_("Controller")) : null;
    }
}
