package com.tortavik.bsp_core.vault;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeEditPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Checks an admin's edit of the shared vault prize table, saves and shares it,
 * and answers with the table the admin should now see.
 */
public final class VaultPrizeAdmin {

	private VaultPrizeAdmin() {
	}

	public static void act(ServerPlayer player, VaultPrizeEditPacket message) {
		// Looks up the player's standing here, so the other overload can take it as given.
		act(player, message, Admins.isModerator(player), Admins.isAdmin(player));
	}

	/**
	 * Act on a prize table edit for a player with the given standing. Moderators
	 * may view the table; only admins may change it. Returns the status the
	 * player was sent, or null if they were refused outright.
	 */
	@Nullable
	public static String act(ServerPlayer player, VaultPrizeEditPacket message,
			boolean moderator, boolean admin) {
		// A non-moderator is refused outright and learns nothing.
		if (!moderator) {
			return null;
		}
		// Opening the panel shows the table to moderators without changing anything.
		if (message.action() == VaultPrizeEditPacket.Action.REQUEST) {
			// A request carries an empty status but still counts as success.
			return send(player, "", true);
		}
		// Only an admin may change the prize table.
		if (!admin) {
			return send(player, "Only admins can change the prize table.", false);
		}
		// Without the shared database the table cannot be saved for other servers.
		if (NetworkStorage.down()) {
			return send(player, "The network database is not connected, so the "
					+ "table cannot be saved for every server. Try again shortly.", false);
		}
		VaultPrizes table = VaultPrizes.get(player.f_8924_);
		// Every check runs before the table is touched, so a refused edit leaves the stored table
		// unchanged.
		String error = check(message.stacks(), message.weights(), table.room());
		if (error != null) {
			return send(player, error, false);
		}
		// Build the table to store, then save it and share it.
		List<VaultPrizes.Prize> prizes = new ArrayList<>();
		for (int i = 0; i < message.stacks().size(); i++) {
			prizes.add(new VaultPrizes.Prize(message.stacks().get(i), message.weights().get(i)));
		}
		table.setAndShare(prizes);
		BSPCore.LOGGER.info("Vault prize table saved by {}: {} prizes, total weight {}",
				player.m_36316_().getName(), prizes.size(), table.totalWeight());

		String done = "Saved " + prizes.size() + (prizes.size() == 1 ? " prize." : " prizes.");
		// The claim that every server uses the table is made only when network storage is enabled.
		return send(player, NetworkStorage.enabled()
				? done + " Every server uses this table." : done, true);
	}

	/**
	 * Why an edited prize table cannot be saved, or null when it is valid. Room
	 * is the number of prizes this server may hold after those it keeps for
	 * other servers.
	 */
	@Nullable
	public static String check(List<ItemStack> stacks, List<Integer> weights, int room) {
		// Stacks and weights are paired by index when the table is built, so lists of different
		// lengths are refused before anything else.
		if (stacks.size() != weights.size()) {
			return "The table did not arrive whole. Try again.";
		}
		if (stacks.size() > room) {
			// Room below 24 means some of the 24 slots are kept for other servers. With room 20, a
			// 21-prize table is refused with "keeps 4 prizes for other servers, so the table holds
			// at most 20 here."
			return room < VaultPrizes.MAX_PRIZES
					? "This server keeps " + (VaultPrizes.MAX_PRIZES - room) + " prizes for "
					+ "other servers, so the table holds at most " + room + " here."
					: "A prize table holds at most 24 prizes.";
		}
		for (int i = 0; i < stacks.size(); i++) {
			if (stacks.get(i).m_41619_()) {
				return "Prize " + (i + 1) + " has no item.";
			}
			// The bound is inclusive at both ends, so a weight of 0 is accepted.
			if (weights.get(i) < 0 || weights.get(i) > MAX_WEIGHT) {
				return "Prize " + (i + 1) + "'s weight must be 0 to " + MAX_WEIGHT + ".";
			}
		}
		return null;
	}

	/**
	 * Returns the status it sent, so callers can see what the player was told.
	 */
	private static String send(ServerPlayer player, String status, boolean success) {
		BSPNetwork.sendTo(player, data(player, status, success));
		return status;
	}

	/** The table exactly as an admin sees it. */
	public static VaultPrizeAdminPacket data(ServerPlayer player, String status, boolean success) {
		VaultPrizes table = VaultPrizes.get(player.f_8924_);
		List<ItemStack> stacks = new ArrayList<>();
		List<Integer> weights = new ArrayList<>();
		for (VaultPrizes.Prize prize : table.prizes()) {
			stacks.add(prize.stack().m_41777_());
			weights.add(prize.weight());
		}
		return new VaultPrizeAdminPacket(stacks, weights, table.unknownCount(), status, success);
	}

	/** Highest weight an admin may set for one prize. */
	public static final int MAX_WEIGHT = 10000;
}
