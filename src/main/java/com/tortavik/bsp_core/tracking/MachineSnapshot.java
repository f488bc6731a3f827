package com.tortavik.bsp_core.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the client can know about a machine it isn't looking at. Never
 * opens a menu. Common block entity capabilities are read here; per-mod
 * knowledge that capabilities can't express registers as an {@link Adapter}.
 */
public final class MachineSnapshot {

	public static final int MAX_SLOTS = 54;
	public static final int MAX_TANKS = 8;

	public static final byte ASLEEP = 1;
	public static final byte GONE = 2;
	public static final byte NO_ACCESS = 3;
	public static final byte OFFLINE = 4;
	public static final byte WAITING = 5;

	/**
	 * Only the unsided capabilities are read.
	 */
	public static CompoundTag read(ServerLevel level, BlockEntity be) {
		CompoundTag out = new CompoundTag();

		ResourceLocation block = ForgeRegistries.BLOCKS.getKey(be.m_58900_().m_60734_());
		out.m_128359_("block", block == null ? "" : block.toString());
		out.m_128359_("kind", "generic");

		Optional<IItemHandler> items = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve();
		items.ifPresent(h -> {
			int slots = h.getSlots();
			// The real slot count is kept even when the list is cut at MAX_SLOTS, so a reader can
			// tell that a list was cut short.
			out.m_128405_("slots", slots);
			ListTag list = new ListTag();
			for (int i = 0; i < Math.min(slots, MAX_SLOTS); i++) {
				ItemStack st = h.getStackInSlot(i);
				if (st.m_41619_()) continue;
				ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
				CompoundTag it = new CompoundTag();
				// The slot index is stored as a short, and empty slots are skipped, so indices in
				// the list can have gaps.
				it.m_128376_("s", (short) i);
				it.m_128359_("id", id == null ? "minecraft:air" : id.toString());
				it.m_128405_("n", st.m_41613_());
				list.add(it);
			}
			out.m_128365_("items", list);
		});

		be.getCapability(ForgeCapabilities.ENERGY, null).resolve().ifPresent(e -> {
			out.m_128356_("fe", e.getEnergyStored());
			out.m_128356_("feMax", e.getMaxEnergyStored());
		});

		be.getCapability(ForgeCapabilities.FLUID_HANDLER, null).resolve().ifPresent(f -> {
			ListTag tanks = new ListTag();
			int n = Math.min(f.getTanks(), MAX_TANKS);
			for (int i = 0; i < n; i++) {
				FluidStack fs = f.getFluidInTank(i);
				CompoundTag tk = new CompoundTag();
				ResourceLocation id = fs.isEmpty() ? null : ForgeRegistries.FLUIDS.getKey(fs.getFluid());
				// Empty tanks are still listed, with an empty id, so tank positions stay in order.
				tk.m_128359_("id", id == null ? "" : id.toString());
				tk.m_128405_("mb", fs.getAmount());
				tk.m_128405_("max", f.getTankCapacity(i));
				tanks.add(tk);
			}
			out.m_128365_("tanks", tanks);
		});

		// The first adapter that handles the block fills in what the
		// capabilities above can't say; a failing one falls through to the next.
		for (Adapter a : ADAPTERS) {
			try {
				// A block that no adapter handles keeps the "generic" kind.
				if (!a.handles(be)) continue;
				a.read(be, out);
			} catch (RuntimeException | LinkageError ignored) {
				// One adapter must not take out the scan loop.
				out.m_128359_("kind", "generic");
				continue;
			}
			break;
		}
		// A failing mirror must not lose the rest of the snapshot.
		try {
			ScreenMirror.add(level, be, out);
		} catch (RuntimeException | LinkageError ignored) {
		}
		return out;
	}

	private MachineSnapshot() {}

	public static final byte OK = 0;

	/** Read-side per-mod supplements. Order matters - the first adapter
	 *  that handles a block wins, so narrower matchers must come before
	 *  broader ones. */
	public static final List<Adapter> ADAPTERS = new ArrayList<>();

	public interface Adapter {
		boolean handles(BlockEntity be);

		void read(BlockEntity be, CompoundTag out);
	}
}
