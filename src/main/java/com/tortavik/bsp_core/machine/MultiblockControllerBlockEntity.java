package com.tortavik.bsp_core.machine;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Base for the multiblock machines. The structure is a fixed pattern around
 * the controller ('X'), rotated by the controller's facing. Every 20 ticks the
 * pattern is checked; when every part matches, the machine is formed, ticks
 * and refills its internal tank. Parts can optionally be hidden while formed
 * ({@link #hidesParts}).
 */
public abstract class MultiblockControllerBlockEntity extends MachineBlockEntity {

    /** A part of the structure: where it belongs and which block it must be. */
    public record Part(BlockPos pos, Block block) {}

    private boolean formed;
    protected final FluidTank tank;
    private LazyOptional<IFluidHandler> fluidCap;

    protected MultiblockControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                List<Slot> layout, Fluid fluid) {
        super(type, pos, state, layout);
        // The 8000 here is only a starting value; the overrides below make tankCapacity() the real
        // limit. The filter takes only stacks whose fluid matches the constructor's fluid
        // argument.
        this.tank = new FluidTank(8000, s -> s.getFluid().m_6212_(fluid)) {
            @Override protected void onContentsChanged() { m_6596_(); }
            // The capacity follows tankCapacity(), not the construction-time 8000.
            @Override public int getCapacity() { return tankCapacity(); }
            // Refuse input once the tank is full.
            @Override public int fill(FluidStack resource, FluidAction action) {
                // super.fill checks against the capacity field, not getCapacity(), so the field is
                // synced first. Otherwise a changed tankCapacity() would be ignored.
                this.setCapacity(tankCapacity());
                // When tankCapacity() drops below the stored amount, every fill is refused. Stored
                // fluid above the new limit is kept.
                return getFluidAmount() >= this.capacity ? 0 : super.fill(resource, action);
            }
        };
        this.fluidCap = LazyOptional.of(() -> this.tank);
    }

    /** The structure: per layer an array of rows; 'X' marks the controller. */
    protected abstract String[][] pattern();

    /** The block a pattern character stands for, or null for positions that
     * are not checked. */
    protected abstract @Nullable Block blockFor(char c);

    protected abstract int tankCapacity();

    /** The fluid the tank holds. */
    protected abstract Fluid fluid();

    @Override public boolean isFormed() { return this.formed; }
    @Override public int fluidAmount() { return this.tank.getFluidAmount(); }
    @Override public int fluidCapacity() { return tankCapacity(); }

    /** Drains exactly mb, or nothing when the tank holds less. */
    protected boolean drain(int mb) {
        // All or nothing: with 500 stored, drain(600) takes nothing. drain(0) always succeeds.
        if (this.tank.getFluidAmount() < mb) return false;
        this.tank.drain(mb, IFluidHandler.FluidAction.EXECUTE);
        return true;
    }

    /** Adds mb from a full item in the slot when there is room for all of it.
     * The item is replaced by the empty container, or the stack shrinks when
     * there is no container. */
    protected boolean fillFrom(int slot, ItemStack full, ItemStack empty, int mb) {
        ItemStack s = this.items.getStackInSlot(slot);
        // The full mb must fit. With 7500 of 8000 stored, a 1000 mb item is refused rather than
        // partly emptied.
        if (!s.m_150930_(full.m_41720_())
                || this.tank.getFluidAmount() + mb > tankCapacity()) return false;
        // The empty container takes the whole slot. With a stack of more than one, the other full
        // items would be lost.
        if (!empty.m_41619_() && s.m_41613_() != 1) return false; // no room for the container
        this.tank.fill(new net.minecraftforge.fluids.FluidStack(fluid(), mb), IFluidHandler.FluidAction.EXECUTE);
        if (!empty.m_41619_()) {
            this.items.setStackInSlot(slot, empty);
        } else this.items.setStackInSlot(slot, s.m_255036_(s.m_41613_() - 1));
        return true;
    }

    /** An empty bucket. */
    protected static ItemStack bucket() { return new ItemStack(Items.f_42446_); }

    @Override
    public void serverTick(ServerLevel level) {
        // This uses the level's game time, so every controller checks on the same tick.
        if (level.m_46467_() % 20 == 0) {
            boolean now = checkStructure(level);
            // Part states, ports and clients are only touched when the formed state flips, not on
            // every check.
            if (now != this.formed) {
                // formed is set first so the ports refreshed below see the new value.
                this.formed = now;
                showParts(now);
                refreshPorts(level);
                this.m_6596_();
                level.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            }
            // Only refill while formed.
            if (this.formed) refill();
        }
        // An unformed machine never runs its parent tick.
        if (this.formed) super.serverTick(level);
    }

    // Refreshes the ports linked to this controller when it forms or unforms.
    private void refreshPorts(ServerLevel level) {
        for (Part part : parts()) {
            // A port linked to another controller is left alone.
            if (level.m_7702_(part.pos()) instanceof MachinePortBlockEntity port
                    && this.f_58858_.equals(port.controller())) port.refresh();
        }
    }

    /** Feeds the machine; called every 20 ticks while formed. */
    protected abstract void refill();

    /** Override and return true to hide the structure blocks once formed. */
    protected boolean hidesParts() { return false; }

    /** Sets the FORMED state of every part and the controller. Server side
     * only, and only when {@link #hidesParts} is true. */
    public void showParts(boolean shown) {
        // Only on the server with a level, and only for machines that hide their parts.
        if (this.f_58857_ == null || this.f_58857_.f_46443_ || !hidesParts()) return;
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (Part part : parts()) positions.add(part.pos());
        positions.add(this.f_58858_);
        for (BlockPos pos : positions) {
            net.minecraft.world.level.block.state.BlockState st = this.f_58857_.m_8055_(pos);
            // Blocks without FORMED are skipped, and so are those already in the wanted state,
            // which avoids needless block updates.
            if (st.m_61138_(StructurePartBlock.FORMED) && st.m_61143_(StructurePartBlock.FORMED) != shown) {
                this.f_58857_.m_7731_(pos, st.m_61124_(StructurePartBlock.FORMED, shown), 3);
            }
        }
    }

    // An unformed multiblock is boosted only at the controller; once formed,
    // every part counts as well.
    @Override
    protected Iterable<BlockPos> boostPositions() {
        if (!isFormed()) return List.of(this.f_58858_);
        List<BlockPos> out = new ArrayList<>();
        out.add(this.f_58858_);
        for (Part part : parts()) out.add(part.pos());
        return out;
    }

    /** Every part of the structure in world space, facing-relative. */
    public List<Part> parts() {
        List<Part> out = new ArrayList<>();
        // Without a FACING property the pattern is laid out as if facing north.
        Direction facing = this.m_58900_().m_61138_(MachineBlock.FACING)
                ? this.m_58900_().m_61143_(MachineBlock.FACING) : Direction.NORTH;
        Direction back = facing.m_122424_();      // rows run backwards
        Direction right = back.m_122427_();       // columns run to the right
        String[][] p = pattern();
        int cl = -1, cr = -1, cc = -1;
        for (int l = 0; l < p.length; l++) for (int r = 0; r < p[l].length; r++) {
            // If 'X' appears more than once, the last row containing it sets the anchor.
            int c = p[l][r].indexOf('X');
            if (c >= 0) { cl = l; cr = r; cc = c; }
        }
        if (cl < 0) return out; // no controller anchor in the pattern
        for (int l = 0; l < p.length; l++) for (int r = 0; r < p[l].length; r++)
            for (int c = 0; c < p[l][r].length(); c++) {
                Block want = blockFor(p[l][r].charAt(c));
                if (want == null) continue;
                // Offsets are taken from the 'X'. Layers go up, earlier rows lie further back, and
                // later columns lie to the right. For example, with 'X' at layer 0, row 1, column
                // 2, a cell at layer 1, row 0, column 3 lands 1 up, 1 back and 1 right.
                out.add(new Part(this.f_58858_.m_6630_(l - cl).m_5484_(back, cr - r).m_5484_(right, c - cc), want));
            }
        return out;
    }

    /** The parts currently not matching the pattern. */
    public List<Part> missingParts() {
        List<Part> missing = new ArrayList<>();
        // Without a level nothing is reported missing.
        if (this.f_58857_ == null) return missing;
        for (Part part : parts()) {
            if (!this.f_58857_.m_8055_(part.pos()).m_60713_(part.block())) missing.add(part);
        }
        return missing;
    }

    // Checks every part and links the ports found to this controller.
    private boolean checkStructure(ServerLevel level) {
        boolean ok = true;
        for (Part part : parts()) {
            // There is no early exit, so every matching port is linked even while other parts are
            // missing.
            if (!level.m_8055_(part.pos()).m_60713_(part.block())) ok = false;
            else if (level.m_7702_(part.pos()) instanceof MachinePortBlockEntity port) {
                port.link(this.f_58858_);
            }
        }
        return ok;
    }

    // Render box: the controller's block grown by 3 in every direction.
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82400_(3.0);
    }

    // The controller block itself exposes capabilities only without a side, but energy on every
    // face, so a cable or generator beside it feeds it.
    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (side != null && cap != ForgeCapabilities.ENERGY) return LazyOptional.empty();
        if (cap == ForgeCapabilities.FLUID_HANDLER) return this.fluidCap.cast();
        return super.getCapability(cap, null);
    }

    /** True for the blocks this controller uses as item ports. */
    protected abstract boolean isItemPort(Block block);

    // --- Port mapping: item ports in pattern order; the first six map to the
    // six item-handler sides. ---
    public List<BlockPos> itemPorts() {
        List<BlockPos> out = new ArrayList<>();
        for (Part part : parts()) {
            if (isItemPort(part.block())) out.add(part.pos());
        }
        return out;
    }

    public int itemPortCount() {
        int n = 0;
        for (Part part : parts()) {
            if (isItemPort(part.block())) n++;
        }
        return n;
    }

    /** Translation key for the item port with the given index. */
    public abstract String itemPortKey(int slot);

    /** Translation key for the fluid port. */
    public abstract String fluidPortKey();

    public <T> LazyOptional<T> portCapability(Capability<T> cap, BlockPos port, Block block) {
        if (isItemPort(block)) {
            // Indices follow pattern order (layer, row, column). A position that is not a part
            // gives -1, and ports past the sixth get no item handler.
            int index = itemPorts().indexOf(port);
            return cap == ForgeCapabilities.ITEM_HANDLER && index >= 0 && index < 6
                    ? super.getCapability(cap, Direction.m_122376_(index)) : LazyOptional.empty();
        }
        // Other ports give fluid and energy, as far as the controller allows.
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            return portTakesFluid(port) ? this.fluidCap.cast() : LazyOptional.empty();
        }
        return cap == ForgeCapabilities.ENERGY && portTakesEnergy(port)
                ? super.getCapability(cap, null) : LazyOptional.empty();
    }

    /** Does this controller take fluids through its ports? */
    protected boolean portTakesFluid(BlockPos port) { return true; }

    /** Does this controller take energy through its ports? */
    protected boolean portTakesEnergy(BlockPos port) { return true; }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.fluidCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new holder is needed because the one invalidated above stays invalid.
        this.fluidCap = LazyOptional.of(() -> this.tank);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Tank", this.tank.writeToNBT(new CompoundTag()));
        // The flag is saved so that after loading the machine keeps ticking until the next check,
        // rather than waiting up to 20 ticks.
        tag.m_128379_("Formed", this.formed);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.tank.readFromNBT(tag.m_128469_("Tank"));
        this.formed = tag.m_128471_("Formed");
    }
}
