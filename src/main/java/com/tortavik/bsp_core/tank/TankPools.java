package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.nbt.CompoundTag;

/**
 * A tank's fluid held as separate pools: the plain pool, the totem pool that backs
 * every non-mob buff, and per-level pools for each mob buff. The tank's whole level
 * is {@link #total()}.
 */
public final class TankPools {
	/**
	 * BUFF_COUNT is fixed when the class loads, and every array below is indexed by the buff
	 * ordinal. Saved arrays are indexed the same way, so reordering the Buff enum shifts saved
	 * data onto other buffs.
	 */
	private static final int BUFF_COUNT = TotemUpgrades.Buff.values().length;

	private long plain;
	private long totem;
	/** Mb per buff. */
	private final long[] buffAmounts = new long[BUFF_COUNT];
	/**
	 * For mob buffs this is recomputed by relevel(). For non-mob buffs it is the highest level
	 * offered while the buff holds Mb, and it drops to 0 when its share empties.
	 */
	private final int[] level = new int[BUFF_COUNT];
	private final long[] fedAt = new long[BUFF_COUNT];
	/** Mob pools, indexed {@code [buff][level 1-3]}. */
	private final long[][] byLevel = new long[BUFF_COUNT][4];

	private static boolean mob(int i) {
		return TotemUpgrades.Buff.values()[i].branch() == TotemUpgrades.Branch.MOB;
	}

	/** Mb in the plain pool, which carries no buff. */
	public long plain() {
		return plain;
	}

	/** Mb in the totem pool, which backs the non-mob buffs. */
	public long totem() {
		return totem;
	}

	/** Mb behind one buff — its mob pool, or its share of the totem pool. */
	public long mb(TotemUpgrades.Buff buff) {
		return buffAmounts[buff.ordinal()];
	}

	/** As {@link #mb(TotemUpgrades.Buff)}, by ordinal. */
	public long mb(int ordinal) {
		return buffAmounts[ordinal];
	}

	/** The level the buff runs at — 0 when empty. */
	public int level(TotemUpgrades.Buff buff) {
		return level(buff.ordinal());
	}

	/** As {@link #level(TotemUpgrades.Buff)}, by ordinal. */
	public int level(int ordinal) {
		// A stale level can remain after a pool empties, so callers read 0 whenever the amount is
		// 0.
		return buffAmounts[ordinal] > 0 ? level[ordinal] : 0;
	}

	/** The Mb stored at one level of a buff; 0 outside levels 1–3. */
	public long mbAt(TotemUpgrades.Buff buff, int tier) {
		return tier >= 1 && tier <= 3 ? byLevel[buff.ordinal()][tier] : 0;
	}

	/** The pool's level is its highest level that still holds Mb. */
	private void relevel(int i) {
		// Index 0 is never used. Example: levels {1:5, 2:0, 3:2} give 7 Mb at level 3.
		long sum = 0;
		int top = 0;
		for (int l = 1; l <= 3; l++) {
			sum += byLevel[i][l];
			if (byLevel[i][l] > 0)
				top = l;
		}
		buffAmounts[i] = sum;
		level[i] = top;
	}

	/** When the buff was last fed; drains leave it. */
	public long fedAt(int ordinal) {
		return fedAt[ordinal];
	}

	/** Every mob pool together. */
	public long mobTotal() {
		long s = 0;
		for (int i = 0; i < BUFF_COUNT; i++)
			if (mob(i))
				s += buffAmounts[i];
		return s;
	}

	/** The whole tank. */
	public long total() {
		// Non-mob buff amounts are shares of the totem pool and are not added again, or they would
		// be counted twice.
		return plain + totem + mobTotal();
	}

	/** The plain pool plus the totem pool. */
	public long open() {
		return plain + totem;
	}

	/**
	 * Adds {@code mB}, split evenly between the totem pool (when any non-mob buff
	 * is offered) and each offered mob buff; the remainder goes to the first part.
	 * With nothing offered it all goes to the plain pool.
	 */
	public void add(long mB, int[] offered, long now) {
		if (mB <= 0)
			return;
		boolean anyTotem = false;
		int mobs = 0;
		if (offered != null)
			for (int i = 0; i < BUFF_COUNT && i < offered.length; i++)
				if (offered[i] > 0)
					if (mob(i))
						mobs++;
					else
						anyTotem = true;
		int parts = mobs + (anyTotem ? 1 : 0);
		if (parts == 0) { // nothing offered: all of it is plain
			plain += mB;
			return;
		}
		// Example: 10 Mb with the totem and two mob buffs offered gives 3 parts and share 3, rest
		// 1. The totem pool gets 4 and each mob pool gets 3.
		long share = mB / parts;
		long rest = mB - share * parts;
		boolean first = true;
		if (anyTotem) {
			long put = share + rest;
			first = false;
			totem += put;
			for (int i = 0; i < BUFF_COUNT && i < offered.length; i++) {
				// Entries past offered.length count as not offered.
				if (offered[i] <= 0 || mob(i))
					continue;
				// Each offered non-mob buff gets the whole totem part, not a split of it, but
				// never more than the totem pool holds.
				buffAmounts[i] = Math.min(totem, buffAmounts[i] + put);
				level[i] = Math.max(level[i], offered[i]);
				fedAt[i] = now;
			}
		}
		for (int i = 0; i < BUFF_COUNT && i < offered.length; i++)
			if (offered[i] > 0 && mob(i)) {
				// The remainder goes to the first mob pool only when there was no totem part.
				addMob(TotemUpgrades.Buff.values()[i], offered[i], share + (first ? rest : 0), now);
				first = false;
			}
	}

	/** Deposits Mb into a mob buff's pool at the given level (capped at 3). */
	public void addMob(TotemUpgrades.Buff buff, int level, long mB, long now) {
		int i = buff.ordinal();
		if (mB <= 0 || !mob(i) || level <= 0)
			return;
		// Levels above 3 are stored at level 3.
		byLevel[i][Math.min(3, level)] += mB;
		relevel(i);
		fedAt[i] = now;
	}

	/**
	 * Moves up to {@code mB} of the plain pool into one mob buff's pool at the
	 * given level.
	 *
	 * @return the Mb actually moved
	 */
	public long tagFromPlain(TotemUpgrades.Buff buff, int level, long mB, long now) {
		if (!mob(buff.ordinal()) || level <= 0)
			return 0;
		// With an empty plain pool, took is 0 and addMob leaves the pool and its feed time alone.
		long took = drainPlain(mB);
		addMob(buff, level, took, now);
		return took;
	}

	/** Adds fuel to the plain pool; negative amounts add nothing. */
	public void addPlain(long mB) {
		plain += Math.max(0, mB);
	}

	public long drainOpen(long mB) {
		long before = open();
		// A negative request drains nothing.
		long took = Math.max(0, Math.min(mB, before));
		if (took <= 0)
			return 0;
		// The totem pool pays its proportional share, at least what the plain
		// pool can't cover and at most what it holds.
		long fromTotem = Math.round(took * (double) totem / before);
		// Example: plain 2, totem 10, took 10 forces at least 8 from the totem pool.
		fromTotem = Math.max(Math.max(0, took - plain), Math.min(fromTotem, totem));
		plain -= took - fromTotem;
		takeTotem(fromTotem);
		return took;
	}

	/** Drains up to {@code mB} from the plain pool. */
	public long drainPlain(long mB) {
		long took = Math.max(0, Math.min(mB, plain));
		plain -= took;
		return took;
	}

	public long drainTotem(long mB) {
		long took = Math.max(0, Math.min(mB, totem));
		takeTotem(took);
		return took;
	}

	/** Shrinks every non-mob buff in proportion to what the totem pool lost. */
	private void takeTotem(long took) {
		if (took <= 0)
			return;
		// before > 0, because every caller clamps took to the totem pool.
		long before = totem;
		totem -= took;
		for (int i = 0; i < BUFF_COUNT; i++)
			if (!mob(i) && buffAmounts[i] > 0) {
				// Each non-mob buff loses the same fraction as the pool. Example: totem 100 minus
				// 25 takes a 40 Mb buff to 30, capped at the new 75.
				buffAmounts[i] = Math.max(0, Math.min(totem, buffAmounts[i] - Math.round(buffAmounts[i] * (double) took / before)));
				if (buffAmounts[i] == 0)
					level[i] = 0;
			}
	}

	/**
	 * Drains up to {@code mB} out of one mob pool, highest level first.
	 * @return the Mb actually drained
	 */
	public long drainMob(TotemUpgrades.Buff buff, long mB) {
		return drainMob(buff, mB, true);
	}

	/** As {@link #drainMob(TotemUpgrades.Buff, long)}, optionally lowest level first. */
	private long drainMob(TotemUpgrades.Buff buff, long mB, boolean highestFirst) {
		int i = buff.ordinal();
		if (!mob(i) || mB <= 0)
			return 0;
		long took = 0;
		for (int k = 1; k <= 3 && took < mB; k++) {
			// When highestFirst is set, k = 1..3 maps to levels 3, 2, 1.
			int l = highestFirst ? 4 - k : k;
			long t = Math.min(mB - took, byLevel[i][l]);
			byLevel[i][l] -= t;
			took += t;
		}
		relevel(i);
		return took;
	}

	/** Drains up to {@code mB} from one level of a mob pool. */
	public long drainMobAt(TotemUpgrades.Buff buff, int tier, long mB) {
		int i = buff.ordinal();
		if (!mob(i) || tier < 1 || tier > 3)
			return 0;
		long took = Math.max(0, Math.min(mB, byLevel[i][tier]));
		byLevel[i][tier] -= took;
		relevel(i);
		return took;
	}

	/** The level of each held non-mob buff — 0 for empty and mob buffs. */
	public int[] offered() {
		int[] out = new int[BUFF_COUNT];
		for (int i = 0; i < BUFF_COUNT; i++)
			out[i] = !mob(i) && buffAmounts[i] > 0 ? level[i] : 0;
		return out;
	}

	/**
	 * Trims the tank down to {@code cap}: plain pool first, then the totem pool,
	 * then the mob pools, lowest level first.
	 */
	public void trimTo(long cap) {
		// A negative cap counts as 0 and empties every pool.
		long over = total() - Math.max(0L, cap);
		if (over <= 0)
			return;
		over -= drainPlain(over);
		over -= drainTotem(over);
		// Mob pools drain in ordinal order, each from its lowest level up.
		for (int i = 0; i < BUFF_COUNT && over > 0; i++)
			if (mob(i))
				over -= drainMob(TotemUpgrades.Buff.values()[i], over, false);
	}

	/** Adds another tank's pools into this one. */
	public void merge(TankPools other) {
		plain += other.plain;
		totem += other.totem;
		for (int i = 0; i < BUFF_COUNT; i++)
			if (other.buffAmounts[i] > 0) {
				if (mob(i)) {
					for (int l = 1; l <= 3; l++)
						byLevel[i][l] += other.byLevel[i][l];
					relevel(i);
				} else {
					// Capped at the combined totem pool, like add().
					buffAmounts[i] = Math.min(totem, buffAmounts[i] + other.buffAmounts[i]);
					level[i] = Math.max(level[i], other.level[i]);
				}
				// Feed times merge only for buffs the other tank holds.
				fedAt[i] = Math.max(fedAt[i], other.fedAt[i]);
			}
	}

	/** Empties every pool; feed times are kept. */
	public void clear() {
		plain = 0;
		totem = 0;
		java.util.Arrays.fill(buffAmounts, 0);
		java.util.Arrays.fill(level, 0);
		for (long[] l : byLevel)
			java.util.Arrays.fill(l, 0);
	}

	/** A copy of this tank. */
	public TankPools copy() {
		TankPools out = new TankPools();
		// Merging into an empty tank copies amounts and levels, but not feed times of buffs this
		// tank holds no Mb for.
		out.merge(this);
		return out;
	}

	/** A tank holding only plain fuel. */
	public static TankPools plainOf(long mB) {
		TankPools out = new TankPools();
		out.addPlain(mB);
		return out;
	}

	private static final String K_PLAIN = "Plain";
	private static final String K_TOTEM = "Totem";
	private static final String K_BUFF_MB = "BuffMb";
	private static final String K_BUFF_LEVEL = "BuffLevel";
	private static final String K_MOB_LEVELS = "MobLevels";

	public void save(CompoundTag tag) {
		tag.m_128356_(K_PLAIN, plain);
		tag.m_128356_(K_TOTEM, totem);
		tag.m_128388_(K_BUFF_MB, buffAmounts.clone());
		tag.m_128385_(K_BUFF_LEVEL, level.clone());
		// Four slots per buff, with slot 0 unused. Example: buff 2 at level 3 sits at index 11.
		long[] flat = new long[BUFF_COUNT * 4];
		for (int i = 0; i < BUFF_COUNT; i++)
			System.arraycopy(byLevel[i], 0, flat, i * 4, 4);
		tag.m_128388_(K_MOB_LEVELS, flat);
	}

	/** Resets first, then reads. */
	public void load(CompoundTag tag) {
		// Clearing first means absent keys leave zeros.
		clear();
		long[] m = tag.m_128467_(K_BUFF_MB);
		int[] l = tag.m_128465_(K_BUFF_LEVEL);
		for (int i = 0; i < BUFF_COUNT; i++) {
			// Negative values are clamped to 0, and buffs past a shorter saved array load as 0.
			buffAmounts[i] = i < m.length ? Math.max(0, m[i]) : 0;
			level[i] = i < l.length ? Math.max(0, l[i]) : 0;
		}
		// The Plain key marks the pooled format.
		if (tag.m_128441_(K_PLAIN)) {
			plain = Math.max(0, tag.m_128454_(K_PLAIN));
			totem = Math.max(0, tag.m_128454_(K_TOTEM));
		} else {
			// Older saves with a single stored amount: mob buffs are dropped,
			// non-mob buffs are clamped to the stored amount, the largest of them
			// becomes the totem pool and the rest is plain.
			long stored = Math.max(0, tag.m_128454_("Stored"));
			long carried = 0;
			for (int i = 0; i < BUFF_COUNT; i++)
				if (mob(i)) {
					buffAmounts[i] = 0;
					level[i] = 0;
				} else {
					buffAmounts[i] = Math.min(stored, buffAmounts[i]);
					carried = Math.max(carried, buffAmounts[i]);
				}
			totem = carried;
			// Example: stored 100 with non-mob buffs at 40 and 70 gives totem 70 and plain 30.
			plain = stored - carried;
		}
		// Mob pools by level; without them a mob buff's Mb goes to its saved level.
		long[] flat = tag.m_128467_(K_MOB_LEVELS);
		for (int i = 0, stride = 4; i < BUFF_COUNT; i++)
			if (mob(i)) {
				// Per-level data is used only when the saved array reaches this buff. Otherwise
				// the whole amount lands at its saved level, clamped to 1–3.
				if (flat.length >= (i + 1) * stride)
					for (int lv = 1; lv < stride; lv++)
						byLevel[i][lv] = Math.max(0, flat[i * stride + lv]);
				else if (buffAmounts[i] > 0)
					byLevel[i][Math.max(1, Math.min(3, level[i]))] = buffAmounts[i];
				relevel(i);
			} else {
				// Non-mob shares are re-capped at the loaded totem pool.
				buffAmounts[i] = Math.min(totem, buffAmounts[i]);
				if (buffAmounts[i] == 0)
					level[i] = 0;
			}
	}
}
