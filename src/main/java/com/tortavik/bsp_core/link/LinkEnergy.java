package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.BSPConfig;

import java.util.function.IntSupplier;

import net.minecraftforge.energy.IEnergyStorage;

/**
 * Receive-only RF pool with a configured capacity. Draw is spent in whole
 * seconds of the per-tick rate.
 */
public final class LinkEnergy implements IEnergyStorage
{
	/** Per-tick draw; zero or less means no draw is required. */
	private final IntSupplier perTick;
	private final Runnable changed; // called when the stored energy changes
	private int energy;

	public LinkEnergy(IntSupplier perTick, Runnable changed)
	{
		this.perTick = perTick;
		this.changed = changed;
	}

	public static int capacity()
	{
		return BSPConfig.getOr(BSPConfig.LINK_RF_CAPACITY, 200_000);
	}

	public int perSecond()
	{
		// Example: a per-tick draw of 50 gives 1,000 RF per second.
		return perTick.getAsInt() * 20;
	}

	public boolean hasSecond()
	{
		return perTick.getAsInt() <= 0 || energy >= perSecond();
	}

	public boolean useSecond()
	{
		if (!hasSecond()) return false;
		energy -= perSecond();
		changed.run();
		return true;
	}

	public void fill(int rf)
	{
		// fill clamps to the range 0..capacity. load only clamps below zero, so a saved value
		// above a lowered capacity is kept until spent.
		energy = Math.max(0, Math.min(capacity(), rf));
		changed.run();
	}

	public void load(int rf)
	{
		energy = Math.max(0, rf);
	}

	@Override
	public int receiveEnergy(int maxReceive, boolean simulate)
	{
		// Feed rate: four ticks of draw, at least 1000 RF.
		int accepted = Math.max(0, Math.min(capacity() - energy,
			Math.min(Math.max(1000, perTick.getAsInt() * 4), maxReceive)));
		// Example: a per-tick draw of 400 caps a call at max(1000, 1600) = 1600. With only 500
		// room left, 500 is taken. A store already over capacity accepts 0.
		if (!simulate && accepted > 0)
		{
			energy += accepted;
			changed.run();
		}
		return accepted;
	}

	@Override
	public int extractEnergy(int maxExtract, boolean simulate)
	{
		return 0; // never extracts
	}

	@Override
	public int getEnergyStored()
	{
		return energy;
	}

	@Override
	public int getMaxEnergyStored()
	{
		return capacity();
	}

	@Override
	public boolean canExtract()
	{
		return false;
	}

	@Override
	public boolean canReceive()
	{
		return true;
	}
}
