package com.tortavik.bsp_core.looks;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.demo.DemoTotems;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Decides who may dress a totem, which hats they may wear, and applies looks. */
public final class TotemLooks {
	/** Permission node for dressing a totem. */
	public static final String DRESS_PERMISSION = "bsp_core.looks";

	/** Replaces the LuckPerms lookup when set. */
	@Nullable
	public static BiFunction<UUID, String, Boolean> permissionSource;

	private TotemLooks() {}

	/** The player's grant of a node from the permission source, or LuckPerms if none is set;
	 *  null when unknown. */
	@Nullable
	private static Boolean permission(UUID player, String node) {
		// A set permission source replaces LuckPerms completely. A null it returns means unknown.
		return permissionSource != null ? permissionSource.apply(player, node)
				: LuckPermsBridge.hasPermission(player, node);
	}

	/** Operators are players at permission level 2. */
	private static boolean operator(ServerPlayer player) {
		return player.m_20310_(2);
	}

	/** Whether the player may dress a totem at all: operators always may. Without any permission
	 *  source this is false, or null (unknown) while network storage is enabled. */
	@Nullable
	public static Boolean dressingKnown(ServerPlayer player) {
		if (operator(player)) {
			return true;
		}
		if (permissionSource == null && !LuckPermsBridge.isPresent()) {
			// With no way to ask, enabled network storage makes the answer unknown rather than a
			// refusal.
			return NetworkStorage.enabled() ? null : Boolean.valueOf(false);
		}
		return permission(player.m_20148_(), DRESS_PERMISSION);
	}

	/** True only on a definite yes; unknown counts as no. */
	public static boolean mayDress(ServerPlayer player) {
		// Unlike dressingKnown, this reads an unknown answer as no.
		return operator(player) || Boolean.TRUE.equals(permission(player.m_20148_(), DRESS_PERMISSION));
	}

	/** Whether the config lists this hat as exclusive (case-insensitive). */
	public static boolean exclusive(String hat) {
		List<? extends String> list = BSPConfig.getOr(BSPConfig.LOOKS_EXCLUSIVE_HATS, List.of());
		// Config entries are trimmed and compared ignoring case. The hat name itself is not
		// trimmed.
		return list.stream().anyMatch(h -> h.trim().equalsIgnoreCase(hat));
	}

	/** Operators own every known hat and dressers every non-exclusive one; otherwise the hat's own
	 *  permission decides. */
	public static boolean ownsHat(ServerPlayer player, String hat) {
		// Unknown hats are refused even for operators.
		if (!TotemHats.known(hat)) {
			return false;
		}
		if (operator(player) || (!exclusive(hat) && mayDress(player))) {
			return true;
		}
		return Boolean.TRUE.equals(permission(player.m_20148_(), TotemHats.permission(hat)));
	}

	/** Hats whose own permission the player has been granted. */
	public static List<String> boughtHats(ServerPlayer player) {
		// Only explicit per-hat grants count here. Operator status and the dressing permission are
		// ignored.
		return TotemHats.IDS.stream()
				.filter(h -> Boolean.TRUE.equals(permission(player.m_20148_(), TotemHats.permission(h))))
				.toList();
	}

	/** Every hat this player may wear right now. */
	public static List<String> hats(ServerPlayer player) {
		return TotemHats.IDS.stream().filter(h -> ownsHat(player, h)).toList();
	}

	/** Why a demo totem's look may not be applied (a key), or null if it may. Only demo admins
	 *  may, and only with a look made for themselves. */
	@Nullable
	public static String demoRefusal(ServerPlayer player, TotemLook look) {
		// Demo looks skip the dressing permission and hat ownership. Only demo admin status, the
		// look's owner and its form count.
		if (!DemoTotems.isAdmin(player)) {
			return "demo_admins";
		}
		if (!look.owner().equals(player.m_20148_())) {
			return "not_yours";
		}
		return look.problem();
	}

	/** Applies a demo look stamped with the current time; returns the refusal, or null. */
	@Nullable
	public static String applyDemo(ServerPlayer player,
			DemoTotemBlockEntity demo, TotemLook look) {
		String why = demoRefusal(player, look);
		if (why == null) {
			// The made time the look arrived with is replaced by the current time.
			demo.setLook(look.madeAt(System.currentTimeMillis()), player.m_36316_().getName());
		}
		return why;
	}

	/** A copy of the record (or a fresh one) for demo dressing: dressing allowed, every hat owned
	 *  and the given plain hat chosen. */
	public static LookOwner demoRecord(@Nullable LookOwner record) {
		return demoRecord(record, "");
	}

	public static LookOwner demoRecord(@Nullable LookOwner record, String plainHat) {
		// Changes go to record.copy(), leaving the passed record as it was.
		LookOwner r = record == null ? new LookOwner() : record.copy();
		r.hatChoice = plainHat;
		r.dressing = true;
		// owned is emptied and then refilled with every hat id, whatever the record held before.
		r.owned.clear();
		r.owned.addAll(TotemHats.IDS);
		return r;
	}

	/** Applies the look stamped with the current time unless {@link #refusal} finds a reason not
	 *  to; returns that reason (a key), or null. */
	@Nullable
	public static String apply(ServerPlayer player, ShatterTotemBlockEntity totem, TotemLook look) {
		String why = refusal(player, totem, look);
		if (why == null) {
			totem.setLook(look.madeAt(System.currentTimeMillis()));
		}
		return why;
	}

	@Nullable
	public static String refusal(ServerPlayer player, ShatterTotemBlockEntity totem, TotemLook look) {
		// The checks run in this order, and a player failing several gets the first reason:
		// ownership, the look's owner, its form, dressing, then the hat.
		if (!totem.isOwner(player.m_20148_())) {
			return "not_owner";
		}
		if (!look.owner().equals(player.m_20148_())) {
			return "not_yours";
		}
		String problem = look.problem();
		if (problem != null) {
			return problem;
		}
		if (!mayDress(player)) {
			return "no_dressing";
		}
		// An empty hat means no hat and needs no ownership.
		if (!look.hat().isEmpty() && !ownsHat(player, look.hat())) {
			return "hat_not_owned";
		}
		return null;
	}
}
