package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.MarketSummaryPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The open market, summarised for the clients' Market Board: at most {@link #CAP}
 * of the newest unexpired lots, each shown by its first stack. It is sent to every
 * player when the set of shown lots changes.
 */
public final class MarketSummary {
	/** The most lots ever carried. */
	public static final int CAP = 60;

	/** The key of the summary last sent; a new one goes out only when the lots change. */
	@Nullable
	private static String sent;

	/** {@code stacks} is the number of stacks in the lot. */
	public record Entry(ItemStack first, int stacks, long price, long listedMs, String seller) {}

	private MarketSummary() {}

	/** The unexpired lots, newest first, at most {@link #CAP} of them. */
	static List<MarketLot> newest(MinecraftServer server) {
		long now = Market.now();
		// A single now is taken, so every lot is judged against the same instant.
		List<MarketLot> out = new ArrayList<>(Market.open(server).stream().filter(l -> !l.endedBy(now)).toList());
		// Ties on listedMs are broken by id. This keeps the order stable, so key() stays the same
		// between ticks when nothing changed.
		out.sort(Comparator.comparingLong((MarketLot l) -> l.listedMs).reversed().thenComparing(l -> l.id));
		// With 75 open lots, only the first 60 are kept.
		return out.size() > CAP ? out.subList(0, CAP) : out;
	}

	/** The newest lots, as the board shows them. */
	public static List<Entry> build(MinecraftServer server) {
		List<Entry> out = new ArrayList<>();
		for (MarketLot l : newest(server)) {
			List<ItemStack> pictures = l.pictures();
			// A lot with no stacks still gets an entry, showing ItemStack.f_41583_ and 0 stacks.
			out.add(new Entry(pictures.isEmpty() ? ItemStack.f_41583_ : pictures.get(0),
					pictures.size(), l.price, l.listedMs, l.sellerName));
		}
		return out;
	}

	/** The shown lots' ids as one string, to tell whether anything changed. */
	private static String key(List<MarketLot> lots) {
		StringBuilder b = new StringBuilder();
		// An empty market gives "". That differs from null, so the first tick after forget() still
		// sends.
		for (MarketLot l : lots) b.append(l.id).append(',');
		return b.toString();
	}

	/** Send the current market to everyone, if it changed; returns whether it changed. */
	public static boolean tick(MinecraftServer server) {
		String now = key(newest(server));
		if (now.equals(sent)) return false;
		// This is recorded before the size check, so a summary too big to send is not retried
		// every tick until the lots change.
		sent = now;
		MarketSummaryPacket packet = new MarketSummaryPacket(Market.now(), build(server));
		// The limit is on the encoded size. The method still returns true when nothing went out.
		if (BSPNetwork.sizeOf(packet, MarketSummaryPacket::encode) >= 1000000) {
			BSPCore.LOGGER.error("BSP-Core market: the Market Board summary is too big to send; not sent");
			return true;
		}
		for (ServerPlayer p : server.m_6846_().m_11314_()) BSPNetwork.sendTo(p, packet);
		return true;
	}

	/** Sends a fresh summary to one player, checked for size like other packets. */
	public static void sendTo(ServerPlayer player) {
		// Neither reads nor updates sent.
		BSPNetwork.sendChecked(player, new MarketSummaryPacket(Market.now(), build(player.f_8924_)),
				MarketSummaryPacket::encode, "the Market Board summary");
	}

	/** Forget what was sent, so the next tick sends again. */
	public static void forget() {
		sent = null;
	}
}
