package com.tortavik.bsp_core.totem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.compat.RankUpHook;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.shop.Requirement;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * New-player protection for Shatter Totems: its settings, and the highest RankUp rung
 * and play minutes seen for each player this season. While a player is protected,
 * their low-tier totems are hidden (see {@link #hides}).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class NewPlayerProtection extends SavedData {

	/**
	 * This is the key in the overworld's data storage, so there is one record per server world.
	 */
	private static final String NAME = "bsp_core_protection";

	/** What turns a player out of protection: reaching a RankUp rank, time played, or
	 * OFF for no protection at all. */
	public enum Mode { RANK, PLAYTIME, OFF }

	/** Highest totem tier that protection can hide. */
	public static final int MAX_TIER = 1;

	public Mode mode = Mode.RANK;

	/** The rank at which protection ends in {@link Mode#RANK} mode (ignored otherwise). */
	public String rank = "sentinel";

	/** Playtime needed, in hours, in {@link Mode#PLAYTIME} mode (ignored otherwise). */
	public int hours = 24;

	/** Highest rung and play minutes seen this season, by player, as {rung, minutes}. */
	private final Map<UUID, long[]> seen = new HashMap<>();

	/**
	 * The value is -1 until the first ensureSeason call, which clears seen and sets the number.
	 */
	private int season = -1;

	// Minutes in an hour.
	private static final long ONE_HOUR = 60;

	public static NewPlayerProtection get(MinecraftServer server) {
		ServerLevel overworld = server.m_129880_(Level.f_46428_);
		if (overworld == null) throw new IllegalStateException("Overworld not loaded");
		return overworld.m_8895_().m_164861_(NewPlayerProtection::load, NewPlayerProtection::new, NAME);
	}

	/**
	 * Would a Shatter Totem of this owner and tier be hidden by protection right now.
	 * Totems without an owner and tiers above {@link #MAX_TIER} are never hidden.
	 */
	public static boolean hides(MinecraftServer server, @Nullable UUID owner, int tier) {
		// Ownerless and higher-tier totems return before get(), so they never touch the saved
		// data.
		return owner != null && tier <= MAX_TIER && get(server).protects(server, owner);
	}

	/** Is this player under protection right now. */
	public boolean protects(MinecraftServer server, UUID player) {
		return switch (mode) {
			case OFF -> false;
			// Protection lasts until the player has reached the configured rank.
			case RANK -> {
				int need = needed(server);
				if (need < 0) {
					// A rank that is not on the ladder protects nobody; say so once per rank.
					if (!rank.equals(warnedFor)) {
						warnedFor = rank;
						BSPCore.LOGGER.warn(
								"New-player protection is set to the rank '{}', which is not on a BSP-RankUp ladder here (or RankUp is missing): nobody is protected",
								rank);
					}
					yield false;
				}
				// A player never seen has rung -1, so with a required rung of 0 they are still
				// protected.
				yield rung(player) < need;
			}
			// Setting hours to 0 ends protection for everyone. The product is a long; for example,
			// 24 hours needs 1440 minutes.
			case PLAYTIME -> hours > 0 && minutes(player) < hours * ONE_HOUR;
		};
	}

	/** The rung index of the configured rank, looked up again at most every five seconds
	 * or when the rank changes. */
	private int needed(MinecraftServer server) {
		long now = System.currentTimeMillis();
		// The first call always looks the rank up. A rank edit refreshes the lookup at once
		// instead of waiting out the five seconds.
		if (!rank.equals(neededFor) || now - neededAt > 5000L) {
			neededFor = rank;
			neededAt = now;
			neededIndex = RankUpHook.rungIndex(server, rank);
		}
		return neededIndex;
	}

	private transient String neededFor = "";
	private transient long neededAt;
	private transient int neededIndex = -1;

	/** The last rank a warning was logged for, so a misconfiguration is logged once. */
	private static String warnedFor;

	public long minutes(UUID player) {
		long[] s = seen.get(player);
		return s == null ? 0 : s[1];
	}

	public int rung(UUID player) {
		long[] s = seen.get(player);
		return s == null ? -1 : (int) s[0];
	}

	/** Records the rung and the minutes, each only ever raised, returning whether
	 * anything moved. */
	public boolean raise(UUID player, int rung, long minutes) {
		long[] s = seen.get(player);
		if (s == null) {
			// Nothing to record yet: no rung and no play.
			if (rung < 0 && minutes <= 0) return false;
			// A new entry starts at the values rung() and minutes() report for an unknown player.
			s = new long[]{-1, 0};
			seen.put(player, s);
		}
		boolean up = false;
		// Values only rise: a lower rung or a -1 minute count never lowers what is stored.
		if (rung > s[0]) { s[0] = rung; up = true; }
		if (minutes > s[1]) { s[1] = minutes; up = true; }
		if (up) m_77762_();
		return up;
	}

	public boolean forget(UUID player) {
		if (seen.remove(player) == null) return false;
		m_77762_();
		return true;
	}

	public void clearSeen() {
		seen.clear();
		m_77762_();
	}

	public int season() {
		return season;
	}

	/** A new season drops every recorded rung and minute count. */
	public void ensureSeason(int now) {
		// Any different number clears the records, whether the season went forward or back.
		if (season == now) return;
		seen.clear();
		season = now;
		m_77762_();
	}

	/** The current season's number. */
	public static int currentSeason(MinecraftServer server) {
		return SeasonData.get(server).number;
	}

	/**
	 * Minutes played according to the player's vanilla stats file, or -1 when the file
	 * is missing, unreadable or has no play-time stat.
	 */
	static long vanillaMinutes(MinecraftServer server, UUID player) {
		// minecraft:play_time is stored in game ticks.
		Path file = server.m_129843_(LevelResource.f_78175_)
				.resolve(player + ".json");
		if (!Files.isRegularFile(file)) return -1;
		try {
			JsonObject root = JsonParser
					.parseString(Files.readString(file)).getAsJsonObject();
			// A missing "stats" object gives null, the next call then throws, and the catch
			// returns -1.
			var custom = root.getAsJsonObject("stats").getAsJsonObject("minecraft:custom");
			if (custom == null || !custom.has("minecraft:play_time")) return -1;
			// Ticks become minutes at 20 ticks a second, truncated. For example, 72000 ticks give
			// 60 and 1199 give 0.
			return custom.get("minecraft:play_time").getAsLong() / 20 / 60;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Records a player's current rung and play minutes for this season, and pushes the
	 * change to the network when anything rose. An offline player's minutes come from
	 * RankUp, falling back to the vanilla stats file in PLAYTIME mode while they are
	 * still protected.
	 */
	public static void observe(MinecraftServer server, UUID player, @Nullable ServerPlayer online) {
		NewPlayerProtection p = get(server);
		int season = currentSeason(server);
		p.ensureSeason(season);
		int rung = RankUpHook.rungOf(server, player);
		long minutes = online != null ? Requirement.playMinutes(online) : RankUpHook.playtimeMinutes(server, player);
		// The stats file is read only for an offline player with a negative count, in PLAYTIME
		// mode, while still protected. Players already past the threshold cost no file read.
		if (minutes < 0 && online == null && p.mode == Mode.PLAYTIME && p.protects(server, player)) {
			minutes = vanillaMinutes(server, player);
		}
		// The push follows only a local rise, so unchanged observations send nothing.
		if (p.raise(player, rung, minutes) && NetworkStorage.enabled()) {
			NetworkStorage.protectionRaise(player, season, rung, minutes);
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) observe(p.f_8924_, p.m_20148_(), p);
	}

	/** Once every 1200 game ticks: observes every online player, then every offline
	 * owner of a placed totem. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		MinecraftServer server = event.getServer();
		if (event.phase != TickEvent.Phase.END || server == null) return;
		// Passes are paced by the overworld's game time: one runs on each tick whose time is a
		// multiple of 1200.
		if (server.m_129783_().m_46467_() % 1200 == 0) {
			Set<UUID> done = new HashSet<>();
			for (ServerPlayer p : server.m_6846_().m_11314_()) {
				observe(server, p.m_20148_(), p);
				done.add(p.m_20148_());
			}
			for (UUID owner : TotemLedger.get(server).allPlaced().keySet()) {
				// Owners already observed online make add return false, so they are not observed
				// again as offline.
				if (done.add(owner)) observe(server, owner, null);
			}
		}
	}

	@SubscribeEvent
	public static void onSeasonEnded(SeasonEvent.Ended event) {
		get(event.getServer()).ensureSeason(currentSeason(event.getServer()));
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag settings = new CompoundTag();
		settings.m_128359_("Mode", mode.name());
		settings.m_128359_("Rank", rank);
		settings.m_128405_("Hours", hours);
		tag.m_128365_("Settings", settings);
		tag.m_128405_("Season", season);
		ListTag list = new ListTag();
		seen.forEach((id, s) -> {
			CompoundTag e = new CompoundTag();
			e.m_128362_("Id", id);
			e.m_128405_("Rung", (int) s[0]);
			e.m_128356_("Minutes", s[1]);
			list.add(e);
		});
		tag.m_128365_("Seen", list);
		return tag;
	}

	/** Changes the settings here at once, then writes them to the network when network
	 * storage is on, reverting if the write fails. */
	public void setSettings(Mode mode, String rank, int hours,
			Consumer<Boolean> done) {
		// The previous values are kept for the revert. Without network storage the change stands
		// and done gets true at once.
		Mode prevMode = this.mode; String prevRank = this.rank; int prevHours = this.hours;
		applySettings(mode, rank, hours);            // instant land; revert if the write fails
		lastLocalSaveMs = System.currentTimeMillis();
		if (!NetworkStorage.enabled()) { done.accept(true); return; }
		NetworkStorage.protectionSettingsWrite(settingsTag().toString(), ok -> {
			if (!ok) applySettings(prevMode, prevRank, prevHours);
			done.accept(ok);
		});
	}

	/** Applies settings locally; an unchanged setting writes nothing. */
	public void applySettings(Mode mode, String rank, int hours) {
		// A null mode falls back to RANK and a null rank to "". Ranks are lower-cased, and hours
		// are clamped to 0..100000, so -5 becomes 0.
		Mode newMode = mode == null ? Mode.RANK : mode;
		String newRank = rank == null ? "" : rank.toLowerCase(Locale.ROOT);
		int newHours = Math.max(0, Math.min(100_000, hours));
		// Unchanged settings are not marked for saving.
		if (newMode == this.mode && newRank.equals(this.rank) && newHours == this.hours) return;
		this.mode = newMode;
		this.rank = newRank;
		this.hours = newHours;
		m_77762_();
	}

	public CompoundTag settingsTag() {
		CompoundTag out = new CompoundTag();
		out.m_128359_("Mode", mode.name());
		out.m_128359_("Rank", rank);
		out.m_128405_("Hours", hours);
		return out;
	}

	/** Applies the network's settings. Unparseable settings are logged and ignored. */
	public void applySnbt(String snbt) {
		try {
			CompoundTag tag = TagParser.m_129359_(snbt);
			Mode parsed;
			// A missing Mode reads as an empty string, which valueOf rejects, so it falls back to
			// RANK like an unknown name.
			try { parsed = Mode.valueOf(tag.m_128461_("Mode")); }
			catch (IllegalArgumentException ignored) { parsed = Mode.RANK; }
			// Network values pass through applySettings, so they are normalised and clamped like
			// local ones.
			applySettings(parsed, tag.m_128461_("Rank"), tag.m_128451_("Hours"));
		} catch (CommandSyntaxException e) {
			BSPCore.LOGGER.warn("The network's new-player protection settings could not be read: {}", e.getMessage());
		}
	}

	/** The last local settings change, wall clock. */
	public static volatile long lastLocalSaveMs;

	private static NewPlayerProtection load(CompoundTag tag) {
		NewPlayerProtection p = new NewPlayerProtection();
		if (tag.m_128441_("Settings")) {
			CompoundTag settings = tag.m_128469_("Settings");
			Mode parsed;
			try { parsed = Mode.valueOf(settings.m_128461_("Mode")); }
			catch (IllegalArgumentException ignored) { parsed = Mode.RANK; }
			p.mode = parsed;
			// Settings are read as stored, without the lower-casing and clamping of applySettings.
			p.rank = settings.m_128461_("Rank");
			p.hours = settings.m_128451_("Hours");
		}
		p.season = tag.m_128441_("Season") ? tag.m_128451_("Season") : -1;
		// Type 10 selects compound entries; a list of any other type reads as empty.
		for (Tag raw : tag.m_128437_("Seen", 10)) {
			CompoundTag e = (CompoundTag) raw;
			// Entries without a UUID Id are dropped.
			if (e.m_128403_("Id"))
				p.seen.put(e.m_128342_("Id"), new long[]{e.m_128451_("Rung"), e.m_128454_("Minutes")});
		}
		return p;
	}
}
