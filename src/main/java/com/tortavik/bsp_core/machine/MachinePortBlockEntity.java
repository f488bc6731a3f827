/*
 * Exposes item, fluid and energy capabilities on a multiblock port by forwarding them to the
 * port's linked controller. link stores the controller position, marks the entity changed, bumps
 * the epoch via refresh and sends a block update so clients learn the link. getCapability hands
 * out one cached wrapper per capability kind; each wrapper's Link looks up the formed controller
 * on every operation and re-fetches the controller's portCapability only when the epoch, the
 * controller instance or the cached optional's presence has changed. Only the controller position
 * is saved, loaded and synced.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * The port stores no items, fluid or energy of its own; its only persisted state is the controller
 * position.
 */
public class MachinePortBlockEntity extends BlockEntity {
	/**
	 * Null means unlinked, in which case getCapability falls back to the default capabilities.
	 */
	@Nullable 
	private BlockPos controller;

    public MachinePortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MACHINE_PORT.get(), pos, state);
    }

    @Nullable 
    public BlockPos controller() {
        return controller;
    }

    /** Links this port to its controller and persists the link. */ 
    public void link(BlockPos controllerPos) {
    	// Relinking to the same position does nothing, so there is no extra dirty mark, epoch bump
    	// or block update; a null controller never equals the argument, so a first link always
    	// goes through.
    	if(!controllerPos.equals(controller)) {
    		controller = controllerPos;
    		m_6596_(); 
    		refresh();
    		// Only the server sends the update (flag 3); clients receive the new controller
    		// through the update tag and packet at the end of this class.
    		if(f_58857_ != null && !f_58857_.f_46443_)
    			f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    	}
    }

    /**
     * Holds the wrapper optionals, not the controller's handlers, so the same optional stays valid
     * across controller rebuilds until invalidateCaps clears it.
     */
    private final Map<Capability<?>, LazyOptional<?>> handed = new HashMap<>();
    /** Bumped by refresh() so cached capability links re-resolve. */
    private int epoch;
    /** Invalidates cached links and notifies neighbours so they re-scan this port's capabilities. */ 
    public void refresh() {
    	// Every Link compares its seen value with epoch, so one increment forces all wrappers to
    	// re-query the controller on their next call.
    	epoch++;
    	if(f_58857_ != null && !f_58857_.f_46443_) {
    		f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
    		f_58857_.m_46717_(f_58858_, m_58900_().m_60734_());
    	}
    }

    /** The controller this port links to, only while that machine is formed; else null (port idle). */ 
    @Nullable 
    private MultiblockControllerBlockEntity formedController() {
    	// An unloaded controller position, a non-controller block entity or an unformed machine
    	// all yield null, which makes every wrapper behave as empty.
    	if(controller == null || f_58857_ == null || !f_58857_.m_46749_(controller))
    		return null; 
    	return f_58857_.m_7702_(controller) instanceof MultiblockControllerBlockEntity c && c.isFormed() ? c : null;
    }

    /**
     * Inner (non-static) class so it can read epoch and this port's position and block; one
     * instance is owned by each wrapper.
     */
    private final class Link<T> {
        private final Capability<T> cap;
        private LazyOptional<T> source = LazyOptional.empty();
        @Nullable 
        private T handler; 
        private int seen = -1; 
        @Nullable 
        private MultiblockControllerBlockEntity from;
        Link(Capability<T> cap) {
        		this.cap = cap; 
        }
        @Nullable
        T get() {
        		MultiblockControllerBlockEntity c = formedController(); 
        		if(c == null) 
        			return null; 
        		// Re-resolves on any of three changes: refresh was called, a rebuilt controller is
        		// a different instance at the same position, or the old optional was invalidated.
        		// For example, with epoch still 2 but a new controller instance, from != c forces
        		// a fresh portCapability call.
        		if(seen != epoch || from != c || !source.isPresent()) {
        			seen = epoch; 
        			from = c; 
        			source = c.portCapability(cap, f_58858_, m_58900_().m_60734_());
        			// If the controller offers nothing, source stays empty, so the condition above
        			// stays true and every call re-queries until the controller provides a
        			// handler.
        			handler = source.orElse(null);
        		}
        		return handler; 
        }
    }

    @Nullable
    private Object makeHandler(Capability<?> cap) {
    	// Only these three kinds are wrapped; any other capability is forwarded uncached at the
    	// final return inside getCapability.
    	if(cap == ForgeCapabilities.ITEM_HANDLER) return new PortItems(new Link<>(ForgeCapabilities.ITEM_HANDLER));
    	if(cap == ForgeCapabilities.FLUID_HANDLER) return new PortFluids(new Link<>(ForgeCapabilities.FLUID_HANDLER));
    	if(cap == ForgeCapabilities.ENERGY) return new PortEnergy(new Link<>(ForgeCapabilities.ENERGY));
    	return null;
    }


    @Override 
    @Nonnull 
    public<T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
    		if(controller != null && f_58857_ != null) {
    			// Cached handlers re-resolve the controller per operation, so they survive rebuilds.
                   LazyOptional<?> mine = handed.get(cap);
                   // A cached wrapper is returned even if the controller has since unformed; its
                   // operations then report empty or zero.
                   if(mine != null) 
                	   return mine.cast(); 
               // A wrapper is built only when the controller currently offers this capability for
               // this port's position and block, so a port never advertises a capability its
               // machine lacks.
               if(f_58857_.m_46749_(controller) && f_58857_.m_7702_(controller) instanceof MultiblockControllerBlockEntity c && c.portCapability(cap, f_58858_, m_58900_().m_60734_()).isPresent()) {
        			Object made = makeHandler(cap);
        			if(made != null) {
        				// The unchecked cast holds because makeHandler picks the wrapper type from
        				// the same capability.
        				LazyOptional<T> out = LazyOptional.of(() -> (T) made); 
        				handed.put(cap, out);
        				return out;
        			}
        			// Capabilities without a wrapper get the controller's optional directly and
        			// are not stored in handed.
        			return c.portCapability(cap, f_58858_, m_58900_().m_60734_());
        		}
    		}
    		return super.getCapability(cap, side);
    }

    @Override 
    public void invalidateCaps() {
    		super.invalidateCaps(); 
    		// Drop and invalidate the cached port handlers as well.
    		List<LazyOptional<?>> old = new ArrayList<>(handed.values()); 
    		// Clearing before invalidating means any listener that re-queries during invalidation
    		// gets a new wrapper instead of the one being invalidated.
    		handed.clear();
    		old.forEach(LazyOptional::invalidate);
    }

    /**
     * Each call checks the slot against the controller handler's current slot count, since that
     * handler may change between calls; with no handler or an out-of-range slot, reads are empty,
     * limits are 0 and insertItem returns the whole stack, meaning nothing was accepted.
     */
    private static final class PortItems implements IItemHandler {
        private final Link<IItemHandler> link;
        PortItems(Link<IItemHandler> link) { 
        		this.link = link; 
        }
        public int getSlots() { 
        		IItemHandler h = link.get(); 
        		return h == null ? 0 : h.getSlots(); 
        }
        @Nonnull public ItemStack getStackInSlot(int slot) { 
        		IItemHandler h = link.get(); 
        		return h != null && slot < h.getSlots() ? h.getStackInSlot(slot) : ItemStack.f_41583_; 
        }
        @Nonnull public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) { 
        		IItemHandler h = link.get(); 
        		return h != null && slot < h.getSlots() ? h.insertItem(slot, stack, simulate) : stack; 
        }
        @Nonnull public ItemStack extractItem(int slot, int amount, boolean simulate) { 
        		IItemHandler h = link.get(); 
        		return h != null && slot < h.getSlots() ? h.extractItem(slot, amount, simulate) : ItemStack.f_41583_; 
        }
        public int getSlotLimit(int slot) { 
        		IItemHandler h = link.get(); 
        		return h != null && slot < h.getSlots() ? h.getSlotLimit(slot) : 0; 
        }
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) { 
        		IItemHandler h = link.get(); 
        		return h != null && slot < h.getSlots() && h.isItemValid(slot, stack); 
        }
    }

    /**
     * Tank-indexed calls are bounds-checked like the item slots; fill and drain take no index, so
     * they only need the null check and report 0 or EMPTY when idle.
     */
    private static final class PortFluids implements IFluidHandler {
        private final Link<IFluidHandler> link;
        PortFluids(Link<IFluidHandler> link) { 
        		this.link = link; 
        }
        public int getTanks() { 
        		IFluidHandler h = link.get(); 
        		return h == null ? 0 : h.getTanks(); 
        }
        @Nonnull public FluidStack getFluidInTank(int tank) { 
        		IFluidHandler h = link.get(); 
        		return h != null && tank < h.getTanks() ? h.getFluidInTank(tank) : FluidStack.EMPTY; 
        }
        public int getTankCapacity(int tank) { 
        		IFluidHandler h = link.get(); 
        		return h != null && tank < h.getTanks() ? h.getTankCapacity(tank) : 0; 
        }
        public boolean isFluidValid(int tank, @Nonnull FluidStack stack) { 
        		IFluidHandler h = link.get(); 
        		return h != null && tank < h.getTanks() && h.isFluidValid(tank, stack); 
        }
        public int fill(FluidStack resource, FluidAction action) { 
        		IFluidHandler h = link.get(); 
        		return h == null ? 0 : h.fill(resource, action); 
        }
        @Nonnull public FluidStack drain(FluidStack resource, FluidAction action) { 
        		IFluidHandler h = link.get(); 
        		return h == null ? FluidStack.EMPTY : h.drain(resource, action); 
        }
        @Nonnull public FluidStack drain(int maxDrain, FluidAction action) { 
        		IFluidHandler h = link.get(); 
        		return h == null ? FluidStack.EMPTY : h.drain(maxDrain, action); 
        }
    }

    /**
     * With no formed controller the port stores nothing and can neither receive nor extract
     * energy.
     */
    private static final class PortEnergy implements IEnergyStorage {
        private final Link<IEnergyStorage> link;
        PortEnergy(Link<IEnergyStorage> link) { 
        		this.link = link; 
        }
        public int receiveEnergy(int maxReceive, boolean simulate) { 
        		IEnergyStorage h = link.get(); 
        		return h == null ? 0 : h.receiveEnergy(maxReceive, simulate); 
        }
        public int extractEnergy(int maxExtract, boolean simulate) { 
        		IEnergyStorage h = link.get(); 
        		return h == null ? 0 : h.extractEnergy(maxExtract, simulate); 
        }
        public int getEnergyStored() { 
        		IEnergyStorage h = link.get(); 
        		return h == null ? 0 : h.getEnergyStored(); 
        }
        public int getMaxEnergyStored() { 
        		IEnergyStorage h = link.get(); 
        		return h == null ? 0 : h.getMaxEnergyStored(); 
        }
        public boolean canExtract() { 
        		IEnergyStorage h = link.get(); 
        		return h != null && h.canExtract(); 
        }
        public boolean canReceive() { 
        		IEnergyStorage h = link.get(); 
        		return h != null && h.canReceive(); 
        }
    }

    @Override 
    protected void m_183515_(CompoundTag tag) {
    		super.m_183515_(tag);
    		// An unlinked port writes no Controller key, which load reads back as null.
    		if(controller != null) 
    			tag.m_128365_("Controller",  NbtUtils.m_129224_(controller));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
    	super.m_142466_(tag);
    	// A missing key clears any existing link rather than keeping the old value.
    	controller = tag.m_128441_("Controller") ? NbtUtils.m_129239_(tag.m_128469_("Controller")) : null;
    }

    @Override 
    public CompoundTag m_5995_() {
    	// The update tag carries the same data as a save, so the client gets the controller
    	// position.
    	return m_187482_();
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_58483_(){
    		// The packet is built from the update tag above, letting server-side block updates
    		// from link reach clients.
    		return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
