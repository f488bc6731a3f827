package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.LuckPermsBridge;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * An optional gate on a shop item: a permission node and/or a playtime in
 * hours the player must have. Permissions go through the test set by
 * {@link #usePermissions}, else LuckPerms, else op level 2. Playtime comes
 * from BSP-RankUp's {@code playtime} counter while BSP-RankUp is loaded, with
 * the vanilla play-time stat as the fallback. {@link #NONE} means no gate.
 */
public record Requirement(String permission, int playtimeHours, boolean hide,
		String reason) {
	public static final Requirement NONE = new Requirement("", 0, false, "");

	/** Longest accepted reason text, in characters. */
	public static final int REASON_MAX = 64;
	/** Longest accepted permission node, in characters. */
	public static final int NODE_MAX = 128;

	/** Optional permission test; takes precedence when set. */
	@Nullable
	private static BiPredicate<UUID, String> testPermissions;
	/**
	 * Cached reflective handles for BSP-RankUp's
	 * {@code RankUpApi.progressOf(server, uuid).counts()}; the counts method is
	 * looked up again if the progress object's class changes.
	 */
	@Nullable
	private static volatile Method progressOf;
	@Nullable
	private static volatile Method countsOf;

	/** True if either gate is set. */
	public boolean any() {
		// Only the permission and playtime count as gates. A requirement with just hide or a
		// reason set is treated as no gate.
		return !permission.isEmpty() || playtimeHours > 0;
	}

	/**
	 * The unmet gates for the player, or null when all gates are met or none
	 * is set.
	 */
	@Nullable
	public Lock check(Player player) {
		if (!any()) {
			return null;
		}
		// The playtime is read only when that gate is set, so a permission-only requirement never
		// touches the playtime sources.
		boolean perm = !permission.isEmpty() && !hasPermission(player, permission);
		long played = playtimeHours > 0 ? playMinutes(player) : 0;
		// Hours are compared in minutes: 5 hours need 300 played minutes. The 60L keeps the
		// product in long arithmetic.
		boolean play = playtimeHours > 0 && played < playtimeHours * 60L;
		// When playtime is met but the permission is missing, the Lock carries hours 0, so only
		// the unmet gate is reported.
		return !perm && !play ? null
			: new Lock(perm, permission, play ? playtimeHours : 0, played, reason, hide);
	}

	/**
	 * The unmet gates of a requirement: {@code permission} is true when the
	 * node is missing, {@code hours} is the required playtime when that gate is
	 * unmet and 0 otherwise.
	 */
	public record Lock(boolean permission, String node, int hours, long playedMinutes,
			String reason, boolean hide) {
	}

	// ---- persistence ----

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128359_("Permission", permission);
		t.m_128405_("PlaytimeHours", playtimeHours);
		t.m_128379_("Hide", hide);
		t.m_128359_("Reason", reason);
		return t;
	}

	public static Requirement load(CompoundTag t) {
		// An empty tag loads as NONE. A negative stored playtime is clamped to 0, which turns that
		// gate off.
		return t.m_128456_() ? NONE
			: new Requirement(t.m_128461_("Permission"), Math.max(0, t.m_128451_("PlaytimeHours")),
			t.m_128471_("Hide"), t.m_128461_("Reason"));
	}

	/**
	 * Parse a whitespace-separated tokens string: {@code permission <node>
	 * playtime <hours> show|hide reason <the rest>}. Tokens in any order;
	 * unknowns reject; `reason` captures the rest of the line.
	 * {@code "none"} or an empty text gives {@link #NONE}; a bad token or a
	 * result without any gate gives null.
	 * <p>
	 * The values pass through {@link ShopRules#requirement}, which may reject
	 * them.</p>
	 */
	@Nullable
	public static Requirement parse(String input) {
		String[] w = input.trim().split("\\s+");
		// A blank input splits into a single empty token. "none" is accepted only as the sole
		// token.
		if (w.length == 1 && (w[0].equalsIgnoreCase("none") || w[0].isEmpty())) {
			return NONE;
		}
		String permission = "", reason = "";
		int hours = 0;
		boolean hide = false;
		for (int i = 0; i < w.length; i++) {
			switch (w[i].toLowerCase(Locale.ROOT)) {
				case "permission" -> {
					// "permission" as the last token has no node, so the text is rejected.
					if (++i >= w.length) {
						return null;
					}
					permission = w[i];
				}
				case "playtime" -> {
					try {
						// A missing value after "playtime" throws out of bounds, and that is
						// caught here together with non-numeric values.
						hours = Integer.parseInt(w[++i]);
					} catch (RuntimeException ex) {
						return null;
					}
				}
				case "hide" -> hide = true;
				case "show" -> hide = false;
				case "reason" -> {
					// The rest of the line is rejoined with single spaces, so runs of whitespace
					// in the reason collapse. A trailing "reason" gives an empty reason.
					reason = String.join(" ", Arrays.copyOfRange(w, i + 1, w.length));
					// This ends the loop, so keywords after "reason" become part of the text.
					i = w.length;
				}
				default -> {
					return null;
				}
			}
		}
		Requirement r = ShopRules.requirement(permission, Math.max(0, hours), hide, reason);
		// A result without a gate, such as "hide" alone, gives null rather than NONE.
		return r == null || !r.any() ? null : r;
	}

	/** The {@link #parse}-able form of this requirement. */
	public String text() {
		if (!any()) {
			return "none";
		}
		StringBuilder b = new StringBuilder();
		if (!permission.isEmpty()) {
			b.append("permission ").append(permission).append(' ');
		}
		if (playtimeHours > 0) {
			b.append("playtime ").append(playtimeHours).append(' ');
		}
		// Show or hide is always written, even though show is the default, so text() parses back
		// to the same flags.
		b.append(hide ? "hide" : "show");
		if (!reason.isEmpty()) {
			b.append(" reason ").append(reason);
		}
		return b.toString();
	}

	// ---- permission indirection ----

	/** Sets or clears the permission test. */
	public static void usePermissions(@Nullable BiPredicate<UUID, String> answer) {
		testPermissions = answer;
	}

	private static boolean hasPermission(Player player, String node) {
		if (testPermissions != null) {
			return testPermissions.test(player.m_20148_(), node);
		}
		Boolean lp = LuckPermsBridge.hasPermission(player.m_20148_(), node);
		// LuckPerms answers null when it has no answer. Only then does op level 2 decide.
		return lp != null ? lp : player.m_20310_(2);
	}

	// ---- playtime ----

	/**
	 * Accrued playtime in whole minutes: BSP-RankUp's counter when it can be
	 * read, else the vanilla play-time stat for server players, else 0.
	 */
	public static long playMinutes(Player player) {
		Long rankUp = rankUpMinutes(player);
		if (rankUp != null) {
			return rankUp;
		}
		return player instanceof ServerPlayer sp
			? sp.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) / 1200L
			: 0L;
	}

	/**
	 * BSP-RankUp's {@code playtime} counter via its public API
	 * ({@code RankUpApi.progressOf(server, uuid).counts()}), read reflectively.
	 * Null when BSP-RankUp isn't loaded, the player isn't a server player, or
	 * the API can't be read; 0 when the counter is missing.
	 */
	@Nullable
	private static Long rankUpMinutes(Player player) {
		if (!(player instanceof ServerPlayer sp) || !ModList.get().isLoaded("bsp_rankup")) {
			return null;
		}
		try {
			Method of = progressOf;
			if (of == null) {
				of = Class.forName("com.tortavik.bsp_rankup.api.RankUpApi")
					.getMethod("progressOf", MinecraftServer.class, UUID.class);
				progressOf = of;
			}
			// progressOf is static, hence the null receiver.
			Object progress = of.invoke(null, sp.f_8924_, sp.m_20148_());
			Method c = countsOf;
			// A cached counts handle from another class would fail on this progress object, so it
			// is looked up again.
			if (c == null || !c.getDeclaringClass().isInstance(progress)) {
				c = progress.getClass().getMethod("counts");
				countsOf = c;
			}
			Object counts = c.invoke(progress);
			// A counts value that isn't a Map throws ClassCastException here, which the catch
			// below turns into the vanilla fallback.
			Object minutes = ((Map<?, ?>) counts).get("playtime");
			return minutes instanceof Number n ? n.longValue() : 0L;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
			BSPCore.LOGGER.debug("BSP-RankUp playtime not readable: {}", ex.toString());
			return null;
		}
	}
}
