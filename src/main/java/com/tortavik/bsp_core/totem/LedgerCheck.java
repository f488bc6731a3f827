package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.data.TotemLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps {@link TotemLedger} honest: drops any placed entry whose position no longer
 * holds a Shatter Totem.
 *
 * Once a minute every entry in a loaded chunk is checked ({@link #check} without
 * loading chunks), and a bounded {@link #sweep} checks a few entries in unloaded
 * chunks, resuming where the previous sweep stopped. {@link #check} with chunk
 * loading covers every entry at once.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LedgerCheck {
	private LedgerCheck() {}

	private static int ticks;

	// 1200 ticks = once a minute.
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		// This counts END-phase ticks, so a pass runs 1200 ticks after startup or after the last
		// pass.
		if (++ticks < 1200) return;
		ticks = 0;
		LedgerCheck.check(event.getServer(), false);
		// Then a few entries in unloaded chunks, on a configured budget.
		sweep(event.getServer(), BSPConfig.getOr(BSPConfig.SCORE_LEDGER_SWEEP, 4));
	}

	// Reset with the server, so a restart does not carry a stale sweep position.
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ticks = 0;
		sweepAfter = "";
	}

	// A stable order the sweep can resume by: dimension, then x, then y, then z, each
	// numeric field offset so string order is number order. The cursor does not have to
	// name an entry that still exists.
	private static String sweepAfter = "";
	private static String key(GlobalPos pos) {
		// Adding Integer.MAX_VALUE makes each coordinate non-negative before it is zero-padded to
		// 11 digits, so the text sorts like the numbers. For example, x = -5 gives "02147483642"
		// and x = 0 gives "02147483647".
		return pos.m_122640_().m_135782_() + String.format(" %011d %011d %011d",
				(long) pos.m_122646_().m_123341_() + Integer.MAX_VALUE,
				(long) pos.m_122646_().m_123342_() + Integer.MAX_VALUE,
				(long) pos.m_122646_().m_123343_() + Integer.MAX_VALUE);
	}

	/** Outcome of one pass: entries checked against the world, entries forgotten, and
	 * entries not checked. */
	public record Result(int checked, int forgotten, int skipped) {}

	// What reading a chunk found: already loaded, loaded from disk, never saved, or unreadable.
	public enum Disk { LOADED, SAVED, NOT_SAVED, UNKNOWN }

	/**
	 * Loads the chunk at the position if it is saved on disk, without generating one.
	 * Reading the chunk from disk gives up after ten seconds.
	 */
	public static Disk loadIfSaved(ServerLevel level, BlockPos pos) {
		if (level.m_46805_(pos)) return Disk.LOADED;
		Optional<CompoundTag> saved;
		try {
			// This blocks the calling thread for up to ten seconds. A timeout or any read failure
			// lands in the catch and gives UNKNOWN.
			saved = level.m_7726_().f_8325_
					.m_223454_(new ChunkPos(pos))
					.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			BSPCore.LOGGER.warn("The totem ledger could not read the chunk at {} in {} from disk: {}",
					pos, level.m_46472_().m_135782_(), e.toString());
			return Disk.UNKNOWN;
		}
		if (saved.isEmpty()) return Disk.NOT_SAVED;
		// The chunk exists on disk, so it is loaded now and the block entity lookup that follows
		// sees its contents.
		level.m_46865_(pos);
		return Disk.SAVED;
	}

	/**
	 * Reconciles every placed entry against the world's own block, removing the ones
	 * whose block is not a Shatter Totem. Without chunk loading, entries in unloaded
	 * chunks or missing levels are skipped; with it, each saved chunk an entry names is
	 * loaded, and entries whose chunk cannot be read are skipped.
	 */
	public static Result check(MinecraftServer server, boolean loadChunks) {
		TotemLedger ledger = TotemLedger.get(server);
		// Snapshot first: recordRemoved mutates the ledger.
		List<Map.Entry<UUID, GlobalPos>> entries = new ArrayList<>();
		ledger.allPlaced().forEach((player, set) ->
				set.forEach(pos -> entries.add(Map.entry(player, pos))));
		int checked = 0, cleared = 0, skipped = 0;
		for (var e : entries) {
			GlobalPos pos = e.getValue();
			ServerLevel level = server.m_129880_(pos.m_122640_());
			if (level == null || (!loadChunks && !level.m_46805_(pos.m_122646_()))) { skipped++; continue; }
			// A chunk that was never saved is still judged; only an unreadable one is skipped.
			Disk disk = loadChunks ? loadIfSaved(level, pos.m_122646_()) : Disk.LOADED;
			if (disk == Disk.UNKNOWN) { skipped++; continue; }
			checked++;
			if (disk == Disk.NOT_SAVED || !(level.m_7702_(pos.m_122646_()) instanceof ShatterTotemBlockEntity)) {
				ledger.recordRemoved(pos);
				cleared++;
				BSPCore.LOGGER.warn(
						"The totem ledger listed a Shatter Totem of {} at {} in {}, but none stands there; the entry is forgotten",
						e.getKey(), pos.m_122646_(), pos.m_122640_().m_135782_());
			}
		}
		return new Result(checked, cleared, skipped);
	}

	/**
	 * A budgeted pass over the entries in unloaded chunks of loaded levels, in a fixed
	 * order, resuming after where the last one stopped and wrapping round to the start.
	 */
	public static Result sweep(MinecraftServer server, int limit) {
		if (limit <= 0) return new Result(0, 0, 0);
		TotemLedger ledger = TotemLedger.get(server);
		// Every waiting entry in one canonical order, rebuilt each time, so the cursor
		// survives entries coming and going between two sweeps.
		TreeMap<String, Map.Entry<UUID, GlobalPos>> all = new TreeMap<>();
		ledger.allPlaced().forEach((player, set) -> set.forEach(pos -> {
			// Entries in loaded chunks are left to check(); a level that is not loaded is skipped.
			ServerLevel level = server.m_129880_(pos.m_122640_());
			if (level == null || level.m_46805_(pos.m_122646_())) return;
			all.put(key(pos), Map.entry(player, pos));
		}));
		// What comes after the cursor, then back round to what comes before it.
		List<Map.Entry<UUID, GlobalPos>> todo = new ArrayList<>(
				all.tailMap(sweepAfter, false).values());
		if (todo.size() < limit) todo.addAll(all.headMap(sweepAfter, true).values());
		int budget = Math.min(limit, todo.size());
		int checked = 0, cleared = 0;
		for (var e : todo.subList(0, budget)) {
			GlobalPos pos = e.getValue();
			// The cursor moves before the chunk is read, so an unreadable chunk cannot hold later
			// sweeps at the same entry.
			sweepAfter = key(pos);
			// This is not null, because entries of levels that are not loaded were left out of the
			// map above.
			ServerLevel level = server.m_129880_(pos.m_122640_());
			// An unreadable chunk is left alone, not judged.
			Disk disk = loadIfSaved(level, pos.m_122646_());
			if (disk == Disk.UNKNOWN) continue;
			checked++;
			if (disk == Disk.NOT_SAVED || !(level.m_7702_(pos.m_122646_()) instanceof ShatterTotemBlockEntity)) {
				ledger.recordRemoved(pos);
				cleared++;
				BSPCore.LOGGER.warn(
						"The totem ledger listed a Shatter Totem of {} at {} in {} (an unloaded chunk), but none stands there; the entry is forgotten",
						e.getKey(), pos.m_122646_(), pos.m_122640_().m_135782_());
			}
		}
		// Skipped covers both entries beyond the budget and unreadable ones. For example, 10
		// waiting, limit 4 and one unreadable give checked 3 and skipped 7.
		return new Result(checked, cleared, all.size() - checked);
	}
}
