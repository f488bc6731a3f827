/*
 * Keeps one departure record per player UUID as saved data, each holding a start time in
 * milliseconds and a dimension-qualified block position. Callers obtain the shared ledger through
 * get, record with put, clear with remove, and poll due to find players whose record has reached a
 * given age. m_7176_ writes the map as a list of compounds, and load rebuilds it from the same
 * keys.
 */
package com.tortavik.bsp_core.totem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted departure records for transfers, keyed by player.
 */
public class TransferLedger extends SavedData {
	private static final String DATA_NAME = "bsp_core_transfers";

	public record Departure(long sinceMs, GlobalPos where) {}

	private final Map<UUID, Departure> departures = new HashMap<>();

	public static TransferLedger get(MinecraftServer server) {
		return server.m_129783_().m_8895_()
				.m_164861_(TransferLedger::load, TransferLedger::new, DATA_NAME);
	}

	/**
	 * A second put for the same player replaces the earlier record.
	 */
	public void put(UUID player, long sinceMs, GlobalPos where) {
		departures.put(player, new Departure(sinceMs, where));
		m_77762_();
	}

	public void remove(UUID player) {
		// m_77762_ runs only when a record existed, so removing an absent player leaves the data
		// unchanged.
		if (departures.remove(player) != null) {
			m_77762_();
		}
	}

	public boolean has(UUID player) {
		return departures.containsKey(player);
	}

	/** Players whose departure is at least {@code ageMs} old as of {@code nowMs}. */
	public List<UUID> due(long nowMs, long ageMs) {
		List<UUID> out = new ArrayList<>();
		departures.forEach((id, d) -> {
			// Example: sinceMs 1000, nowMs 6000 and ageMs 5000 give 5000 >= 5000, so the player is
			// due; an ageMs of zero or less makes every record due.
			if (nowMs - d.sinceMs >= ageMs) {
				out.add(id);
			}
		});
		return out;
	}

	public Departure departure(UUID player) {
		return departures.get(player);
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		departures.forEach((id, d) -> {
			CompoundTag t = new CompoundTag();
			t.m_128362_("Player", id);
			t.m_128356_("Since", d.sinceMs);
			t.m_128359_("Dim", d.where.m_122640_().m_135782_().toString());
			// The position is packed into one long, which load unpacks again with
			// BlockPos.m_122022_.
			t.m_128356_("Pos", d.where.m_122646_().m_121878_());
			list.add(t);
		});
		tag.m_128365_("Departures", list);
		return tag;
	}

	public static TransferLedger load(CompoundTag tag) {
		TransferLedger ledger = new TransferLedger();
		// Type 10 limits the list to compound entries, which keeps the cast below valid.
		for (Tag t : tag.m_128437_("Departures", 10)) {
			CompoundTag c = (CompoundTag) t;
			ResourceKey<Level> dim = ResourceKey.m_135785_(
					Registries.f_256858_, new ResourceLocation(c.m_128461_("Dim")));
			ledger.departures.put(c.m_128342_("Player"),
					new Departure(c.m_128454_("Since"), GlobalPos.m_122643_(dim, BlockPos.m_122022_(c.m_128454_("Pos")))));
		}
		return ledger;
	}
}
