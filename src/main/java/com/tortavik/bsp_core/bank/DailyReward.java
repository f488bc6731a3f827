package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pays each player a configured amount once per day. An amount of 0 or less
 * turns the whole thing off.
 *
 * <p>With network storage the database decides whether a day was already paid;
 * otherwise a local record per player does. Days are counted in the shop time
 * zone.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class DailyReward {

	private DailyReward() {}

	/** Source of the current time; replaceable through {@link #useClock}. */
	private static LongSupplier clock = System::currentTimeMillis;
	/**
	 * This is -1 while no server is running, and ticks are ignored until onServerStarted sets it.
	 */
	private static long dayLooked = -1;
	private static int ticks;

	/** How a claim ended: paid, nothing to pay, or try again later. */
	public enum Outcome { PAID, NONE, RETRY }

	public interface Answer { void accept(Outcome outcome, long pieces); }

	/** Claims that must be tried again, by player, with the day they were for. */
	private static final Map<UUID, Long> pending = new HashMap<>();

	/** Replace the clock; null restores the system clock. */
	public static void useClock(@Nullable LongSupplier c) {
		clock = c == null ? System::currentTimeMillis : c;
	}

	/** The epoch day of a time, in the shop time zone. */
	public static long day(long ms) {
		// E.g. with the zone at UTC+2, 23:30 UTC already falls on the next epoch day.
		return LocalDate.ofInstant(Instant.ofEpochMilli(ms), Shops.zone()).toEpochDay();
	}

	public static long today() {
		return day(clock.getAsLong());
	}

	public static long amount() {
		return BSPConfig.getOr(BSPConfig.BANK_DAILY_REWARD, 50);
	}

	public static void atLogin(ServerPlayer player, long day) {
		claim(player.f_8924_, player.m_20148_(), day);
	}

	/** Claim the reward, queueing a retry or telling the player what was paid. */
	private static void claim(MinecraftServer server, UUID id, long day) {
		give(server, id, day, (outcome, paid) -> {
			if (outcome == Outcome.RETRY) {
				// The day is kept so a retry after midnight still pays the day it was for. A newer
				// RETRY for the same player replaces it.
				pending.put(id, day);
				return;
			}
			pending.remove(id);
			// Only a payment is announced; NONE and RETRY stay silent.
			if (outcome == Outcome.PAID)
				NetworkStorage.tell(server, id, Component
						.m_237110_("message.bsp_core.bank.daily_reward", new Object[]{Bank.format(paid)})
						.m_130940_(ChatFormatting.GOLD));
		});
	}

	/**
	 * Give the reward for {@code day}, once: through the database when network
	 * storage is on, otherwise through the local record.
	 */
	public static void give(MinecraftServer server, UUID id, long day, Answer then) {
		long amount = amount();
		if (amount <= 0) {
			then.accept(Outcome.NONE, 0);
			return;
		}
		// Network storage is wanted but not available yet: try again later.
		if (NetworkStorage.countsWanted() && !NetworkStorage.enabled()) {
			then.accept(Outcome.RETRY, 0);
			return;
		}
		if (NetworkStorage.enabled()) {
			// Epoch days fit in an int for any real date.
			NetworkStorage.dailyReward(id, (int) day, amount, d -> {
				switch (d.key()) {
					case "paid" -> {
						Bank.changedAndLoggedInDatabase(server, id, d.balance(),
								BankTransaction.Type.GRANT, "Shatter Bank", "daily reward", d.pieces());
						then.accept(Outcome.PAID, d.pieces());
					}
					case "already" -> then.accept(Outcome.NONE, 0);
					// Any key other than paid or already is retried, including unsure.
					default -> {
						// On an unsure answer, reload the balance before retrying.
						if (d.key().equals("unsure")) Bank.refresh(server, id);
						then.accept(Outcome.RETRY, 0);
					}
				}
			});
			return;
		}
		Days days = Days.get(server);
		// This is -1 when the player was never paid, which never blocks.
		long last = days.last(id);
		// Paid today, or on the next day by a clock running slightly ahead:
		// nothing to pay. A record further ahead than that does not block.
		if (last >= day && last <= day + 1) {
			// E.g. for day 19000, a record of 19000 or 19001 blocks, while 18999 or 19002 does
			// not.
			then.accept(Outcome.NONE, 0);
			return;
		}
		Bank.give(server, id, amount, BankTransaction.Type.GRANT, "Shatter Bank", "daily reward", r -> {
			if (r.ok()) {
				// The record is written only after the money went through, so a failed give is
				// paid again on retry.
				days.paid(id, day);
				then.accept(Outcome.PAID, amount);
			} else {
				then.accept(Outcome.RETRY, 0);
			}
		});
	}

	// ---- midnight passed while we were online too ----

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// This is set once the server is up; the tick handler stays idle until then.
		dayLooked = today();
		// Without a shared time zone each server counts days by its own clock.
		if (NetworkStorage.countsWanted() && BSPConfig.SHOP_TIME_ZONE.get().isBlank() && amount() > 0)
			BSPCore.LOGGER.warn("The daily reward's midnight follows shop.timeZone, which is empty: each server uses its machine's own clock. " +
					"Set the same shop.timeZone on every server of the network, or a player crossing servers may be paid twice in a day or wait longer.");
	}

	// Retries pending claims every 600 ticks and checks for a new day every 20.
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase counts, so each server tick counts once.
		if (event.phase != TickEvent.Phase.END || dayLooked < 0) return;
		MinecraftServer server = event.getServer();
		// 600 ticks is 30 seconds at the normal 20 ticks per second.
		if (++retryTicks >= 600) {
			retryTicks = 0;
			// Players no longer online are dropped from the queue.
			for (var e : Map.copyOf(pending).entrySet()) {
				if (server.m_6846_().m_11259_(e.getKey()) == null) pending.remove(e.getKey());
				else claim(server, e.getKey(), e.getValue());
			}
		}
		if (++ticks < 20) return;
		ticks = 0;

		long today = today();
		// All online players are claimed for only when the day changes. The day the server started
		// on is not claimed here.
		if (today == dayLooked) return;
		dayLooked = today;
		for (ServerPlayer p : server.m_6846_().m_11314_()) claim(server, p.m_20148_(), today);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// A logged-out player's queued retry is dropped.
		pending.remove(event.getEntity().m_20148_());
	}

	/** Ticks since pending claims were last retried. */
	private static int retryTicks;

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Reset so a later start in the same process begins with no stale day, counters or queue.
		dayLooked = -1;
		ticks = 0;
		retryTicks = 0;
		pending.clear();
	}

	/** The epoch day each player was last paid, for servers without network storage. */
	public static class Days extends SavedData {

		private static final String DATA_NAME = "bsp_core_daily_reward";

		private final Map<UUID, Long> last = new HashMap<>();

		public static Days get(MinecraftServer server) {
			return server.m_129783_().m_8895_()
					.m_164861_(Days::load, Days::new, DATA_NAME);
		}

		public long last(UUID id) {
			// -1 when the player has no record.
			return last.getOrDefault(id, -1L);
		}

		/** Forget every record; returns how many there were. */
		public int clearAll() {
			int n = last.size();
			last.clear();
			m_77762_();
			return n;
		}

		/** Forget one player's record. */
		public void forget(UUID id) {
			// The data is marked dirty only when a record was actually removed.
			if (last.remove(id) != null) m_77762_();
		}

		public void paid(UUID id, long day) {
			last.put(id, day);
			m_77762_();
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			CompoundTag players = new CompoundTag();
			// Each entry is saved as a UUID string mapped to an epoch day.
			last.forEach((id, day) -> players.m_128356_(id.toString(), day));
			tag.m_128365_("Last", players);
			return tag;
		}

		public static Days load(CompoundTag tag) {
			Days d = new Days();
			CompoundTag players = tag.m_128469_("Last");
			for (String k : players.m_128431_()) {
				try {
					// Keys that are not valid UUIDs are skipped instead of failing the load.
					d.last.put(UUID.fromString(k), players.m_128454_(k));
				} catch (IllegalArgumentException ignored) {}
			}
			return d;
		}
	}
}
