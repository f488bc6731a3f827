package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Press stamps on money: physical coins may carry a stamp.
 *
 * <p>An account keeps, per stamp, how many coins of each tier it holds, so a
 * stamp survives a deposit and comes back on withdrawal. Coins without a stamp
 * are not counted separately: they are whatever the account total has beyond
 * the stamped counts.
 */
public final class BankStamps {

	private BankStamps() {}

	/** Count the coins of one tier in the player's inventory, stamped or not. */
	public static int count(Player player, CoinTier tier) {
		int n = 0;
		Inventory inv = player.m_150109_();
		for (int i = 0; i < inv.m_6643_(); i++) {
			ItemStack st = inv.m_8020_(i);
			// This matches the coin item only, so stamped and unstamped coins count alike.
			if (st.m_150930_(tier.coin())) n += st.m_41613_();
		}
		return n;
	}

	/**
	 * Remove coins for a deposit - up to {@code count}, fewer if the inventory
	 * runs short - and report them as lots, one per stamp.
	 */
	public static List<BankStamps.Lot> takeFromInventory(Player player, CoinTier tier, int count) {
		// This builds one lot per stamp, in first-seen order, and unstamped coins form one lot
		// with a null stamp. E.g. stacks of 5 red, 3 unstamped and 4 red, with count 10, give red
		// 7 and unstamped 3. A lot keeps the team name of the last stack merged into it.
		Map<String, BankStamps.Lot> out = new LinkedHashMap<>();
		Inventory inv = player.m_150109_();
		int left = count;
		for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
			ItemStack st = inv.m_8020_(i);
			if (!st.m_150930_(tier.coin())) continue;
			int n = Math.min(left, st.m_41613_());
			String stamp = CoinStamp.of(st);
			String key = stamp == null ? "" : stamp;
			BankStamps.Lot had = out.get(key);
			out.put(key, new BankStamps.Lot(stamp, CoinStamp.teamName(st),
					(had == null ? 0 : had.count()) + n));
			st.m_41774_(n);
			// Emptied slots are set to the empty stack.
			if (st.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
			left -= n;
		}
		inv.m_6596_();
		// The lots can sum to less than count when the inventory runs short.
		return new ArrayList<>(out.values());
	}

	public static void add(BankAccount a, CoinTier tier, List<BankStamps.Lot> lots) {
		for (BankStamps.Lot l : lots) {
			// Unstamped lots add nothing here, because unstamped coins are the account total minus
			// the stamped counts.
			if (l.stamp() == null || l.count() <= 0) continue;
			Held h = a.stamps.computeIfAbsent(l.stamp(), k -> new Held(l.name()));
			// An empty name never overwrites a known one.
			if (!l.name().isEmpty()) h.name = l.name();
			h.counts[tier.ordinal()] += l.count();
		}
	}

	/**
	 * What to take out, as lots: the player's own team first, then unstamped
	 * coins, then the other stamps, then {@code null} lots for whatever is
	 * still missing.
	 */
	public static List<BankStamps.Lot> pick(BankAccount a, CoinTier tier, int count, @Nullable String team) {
		return pick(a.coins(tier), a.stamps, tier, count, team);
	}

	/**
	 * Same as above for a given total: the unstamped coins are the part of
	 * {@code total} not covered by the stamped counts.
	 */
	public static List<BankStamps.Lot> pick(int total, Map<String, Held> stamps, CoinTier tier, int count, @Nullable String team) {
		List<BankStamps.Lot> out = new ArrayList<>();
		int left = count;

		int stamped = 0;
		// Negative counts are treated as 0 in this sum.
		for (Held h : stamps.values()) stamped += Math.max(0, h.counts[tier.ordinal()]);
		// The team's own stamp goes first.
		Held mine = team == null ? null : stamps.get(team);
		if (mine != null && mine.counts[tier.ordinal()] > 0 && left > 0) {
			int n = Math.min(left, mine.counts[tier.ordinal()]);
			out.add(new BankStamps.Lot(team, mine.name, n));
			left -= n;
		}
		// E.g. total 20, own stamp 5 and one other stamp 8 give stamped 13 and clean 7. A pick of
		// 15 then gives own 5, unstamped 7, other 3.
		int clean = Math.max(0, total - stamped);
		if (clean > 0 && left > 0)
		{
			int n = Math.min(left, clean);
			out.add(new BankStamps.Lot(null, "", n));
			left -= n;
		}
		// Then the other stamps, in map order.
		for (var e : stamps.entrySet())
		{
			if (left <= 0) break;
			if (e.getKey().equals(team)) continue;
			int have = e.getValue().counts[tier.ordinal()];
			if (have > 0)
			{
				int n = Math.min(left, have);
				out.add(new BankStamps.Lot(e.getKey(), e.getValue().name, n));
				left -= n;
			}
		}
		// Whatever is still missing comes out unstamped.
		if (left > 0) out.add(new BankStamps.Lot(null, "", left));
		// The lots always sum to count, and a count of 0 or less gives an empty list.
		return out;
	}

	public static void remove(BankAccount a, CoinTier tier, List<BankStamps.Lot> lots) {
		for (BankStamps.Lot l : lots) {
			Held h = l.stamp() == null ? null : a.stamps.get(l.stamp());
			// Counts are clamped at 0. Null-stamp lots and stamps the account does not hold are
			// ignored.
			if (h != null) h.counts[tier.ordinal()] = Math.max(0, h.counts[tier.ordinal()] - l.count());
		}
		// A stamp with no positive count in any tier is dropped.
		a.stamps.values().removeIf(h -> {
			for (int c : h.counts) if (c > 0) return false;
			return true;
		});
	}

	/**
	 * Materialise lots as coin stacks of up to 12, stamp intact. A stamp of
	 * {@code none} is written without a team name.
	 */
	public static List<ItemStack> stacks(CoinTier tier, List<BankStamps.Lot> lots) {
		List<ItemStack> out = new ArrayList<>();
		for (BankStamps.Lot l : lots) {
			int n = l.count();
			while (n > 0) {
				// E.g. 30 coins come out as 12, 12 and 6.
				ItemStack st = new ItemStack(tier.coin(), Math.min(n, 12));
				if (l.stamp() != null) {
					var tag = st.m_41784_();
					tag.m_128359_("PressTeam", l.stamp());
					if (!l.stamp().equals("none") && !l.name().isEmpty())
						tag.m_128359_("PressTeamName", l.name());
				}
				n -= st.m_41613_();
				out.add(st);
			}
		}
		return out;
	}

	// NBT

	public static ListTag save(Map<String, Held> stamps) {
		ListTag list = new ListTag();
		stamps.forEach((stamp, h) -> {
			CompoundTag t = new CompoundTag();
			t.m_128359_("Stamp", stamp);
			t.m_128359_("Name", h.name);
			// The array is cloned so the tag does not share the live counts.
			t.m_128385_("Counts", h.counts.clone());
			list.add(t);
		});
		return list;
	}

	public static void load(ListTag list, Map<String, Held> into) {
		// This replaces the whole map.
		into.clear();
		for (Tag raw : list) {
			CompoundTag t = (CompoundTag) raw;
			Held h = new Held(t.m_128461_("Name"));
			int[] c = t.m_128465_("Counts");
			// A shorter Counts array leaves the remaining tiers at 0, and a longer one is cut to
			// the tier count.
			System.arraycopy(c, 0, h.counts, 0, Math.min(c.length, h.counts.length));
			into.put(t.m_128461_("Stamp"), h);
		}
	}

	public static void copy(Map<String, Held> from, Map<String, Held> into) {
		into.clear();
		from.forEach((k, v) -> {
			Held h = new Held(v.name);
			// This is a deep copy: later changes to either map's counts do not reach the other.
			System.arraycopy(v.counts, 0, h.counts, 0, h.counts.length);
			into.put(k, h);
		});
	}

	/** Coins of one stamp, as far as they can be identified. */
	public record Lot(@Nullable String stamp, String name, int count) {

		public CompoundTag save() {
			CompoundTag t = new CompoundTag();
			// Stamp is left out for unstamped lots so load can restore null by checking for the
			// key.
			if (stamp != null) t.m_128359_("Stamp", stamp);
			t.m_128359_("Name", name);
			t.m_128405_("Count", count);
			return t;
		}

		public static BankStamps.Lot load(CompoundTag t) {
			return new BankStamps.Lot(t.m_128441_("Stamp") ? t.m_128461_("Stamp") : null, t.m_128461_("Name"), t.m_128451_("Count"));
		}
	}

	/** One stamp's team name and its coin count per tier. */
	public static final class Held {
		public String name;
		/**
		 * Counts are indexed by CoinTier ordinal, also in saved data, so reordering the tiers
		 * shifts every stored count.
		 */
		public final int[] counts = new int[CoinTier.values().length];

		public Held(String name) {
			this.name = name;
		}
	}
}
