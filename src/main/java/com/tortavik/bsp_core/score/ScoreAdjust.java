/*
 * Keeps per-player score adjustments that sit on top of totem points, either in world saved data
 * or, when NetworkStorage is enabled, in a shared store mirrored by a static snapshot. Readers go
 * through all and of, which pick the snapshot or a copy of the local map. set and add both funnel
 * into change, and clear follows the same shape. In local mode the map is updated at once; in
 * network mode NetworkStorage answers through a callback that rebuilds the snapshot. Either path
 * ends in finish or done, which log, refresh ScoreService and hand a Result to the caller.
 */
package com.tortavik.bsp_core.score;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class ScoreAdjust extends SavedData {

	private static final String DATA_NAME = "bsp_core_score_adjust";

	/**
	 * ok is false only when the network store reports failure. adjust is the stored offset and
	 * score is totem points plus that offset, floored at 0.
	 */
	public record Result(boolean ok, int adjust, int score) {
	}

	/**
	 * A missing entry means an offset of 0, because put removes a player instead of storing 0.
	 */
	private final Map<UUID, Integer> adjust = new HashMap<>();
	/**
	 * Replaced whole by immutable copies rather than edited, so a reader in all always sees one
	 * complete map even while callbacks swap it.
	 */
	private static volatile Map<UUID, Integer> network = Map.of();

	public static ScoreAdjust get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(ScoreAdjust::load, ScoreAdjust::new, DATA_NAME);
	}

	public static Map<UUID, Integer> all(MinecraftServer server) {
		// In network mode the local saved data is ignored for reads.
		return NetworkStorage.enabled() ? network : Map.copyOf(get(server).adjust);
	}

	public static int of(MinecraftServer server, UUID player) {
		return all(server).getOrDefault(player, 0);
	}

	static void networkRead(Map<UUID, Integer> read) {
		network = Map.copyOf(read);
	}

	public static void set(MinecraftServer server, UUID player, int score, String by, Consumer<Result> then) {
		// set stores the offset needed to reach the target, not the target itself: with 30 totem
		// points, set 50 stores 20, and set 10 stores -20, so finish reports max(0, 30 - 20) = 10.
		change(server, player, Math.max(0, score), false, by, then);
	}

	public static void add(MinecraftServer server, UUID player, int points, String by, Consumer<Result> then) {
		change(server, player, points, true, by, then);
	}

	private static void change(MinecraftServer server, UUID player, int points, boolean add, String by, Consumer<Result> then) {
		if (!NetworkStorage.enabled()) {
			ScoreAdjust data = get(server);
			int now = data.adjust.getOrDefault(player, 0);
			int next = add ? now + points : points - ScoreService.totemPoints(server, player);
			data.put(player, next);
			finish(server, player, next, add, points, by, then);
			return;
		}
		ScoreService.refresh(server);
		// In network mode only the raw points and the add flag are sent. The callback value is
		// taken as the player's new offset, and null means the call failed.
		NetworkStorage.scoreAdjust(player, points, add, by, value -> {
			if (value == null) {
				then.accept(new Result(false, 0, 0));
				return;
			}
			// Copy, edit, then publish a fresh immutable map, so the snapshot is never mutated in
			// place.
			Map<UUID, Integer> copy = new HashMap<>(network);
			if (value == 0) {
				copy.remove(player);
			} else {
				copy.put(player, value);
			}
			network = Map.copyOf(copy);
			finish(server, player, value, add, points, by, then);
		});
	}

	private static void finish(MinecraftServer server, UUID player, int next, boolean add, int points, String by, Consumer<Result> then) {
		int score = Math.max(0, ScoreService.totemPoints(server, player) + next);
		BSPCore.LOGGER.info("BSP-Core score: {} {} {} for {}; score {} ({} on top of totems)", by, add ? "added" : "set",
				points, ScoreService.name(server, player), score, next);
		ScoreService.refresh(server);
		then.accept(new Result(true, next, score));
	}

	public static void clear(MinecraftServer server, UUID player, String by, Consumer<Result> then) {
		// Putting 0 removes the player's entry.
		if (!NetworkStorage.enabled()) {
			get(server).put(player, 0);
			done(server, player, by, then);
			return;
		}
		NetworkStorage.scoreAdjustClear(player, ok -> {
			if (!ok) {
				then.accept(new Result(false, 0, 0));
				return;
			}
			Map<UUID, Integer> copy = new HashMap<>(network);
			copy.remove(player);
			network = Map.copyOf(copy);
			done(server, player, by, then);
		});
	}

	private static void done(MinecraftServer server, UUID player, String by, Consumer<Result> then) {
		BSPCore.LOGGER.info("BSP-Core score: {} cleared the score set for {}", by, ScoreService.name(server, player));
		ScoreService.refresh(server);
		// With no offset left, the reported score is just the totem points.
		then.accept(new Result(true, 0, ScoreService.totemPoints(server, player)));
	}

	/**
	 * Empties the local saved data even in network mode, and empties the snapshot before the store
	 * answers. If the store fails, its offsets stay there and the failure is only logged.
	 */
	public static void clearAll(MinecraftServer server) {
		ScoreAdjust data = get(server);
		// m_77762_ is called only when something was actually removed.
		if (!data.adjust.isEmpty()) {
			data.adjust.clear();
			data.m_77762_();
		}
		if (NetworkStorage.enabled()) {
			network = Map.of();
			NetworkStorage.scoreAdjustClear(null, ok -> {
				if (!ok) {
					BSPCore.LOGGER.error("BSP-Core score: the scores set by hand could not be cleared for the new season; run /bsp score clear for each");
				}
			});
		}
		ScoreService.markDirty();
	}

	private void put(UUID player, int value) {
		if (value == 0) {
			adjust.remove(player);
		} else {
			adjust.put(player, value);
		}
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		// Each entry is written as a compound holding Id and Points, all inside the "Adjust" list.
		adjust.forEach((id, points) -> {
			CompoundTag e = new CompoundTag();
			e.m_128362_("Id", id);
			e.m_128405_("Points", points);
			list.add(e);
		});
		tag.m_128365_("Adjust", list);
		return tag;
	}

	private static ScoreAdjust load(CompoundTag tag) {
		ScoreAdjust data = new ScoreAdjust();
		// Type 10 is the compound tag type, which makes the cast below hold. Entries without an Id
		// are skipped.
		for (Tag raw : tag.m_128437_("Adjust", 10)) {
			CompoundTag e = (CompoundTag) raw;
			if (e.m_128403_("Id")) {
				data.adjust.put(e.m_128342_("Id"), e.m_128451_("Points"));
			}
		}
		return data;
	}

	/**
	 * Clears only the network snapshot; local saved data is left as is.
	 */
	static void reset() {
		network = Map.of();
	}
}
