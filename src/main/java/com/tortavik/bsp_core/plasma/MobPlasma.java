package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Mob plasma by amount: mB held per mob power (indexed by the buff's ordinal) and level (1 to 3;
 * index 0 is unused). Only the mob powers' rows ever hold plasma.
 */
public final class MobPlasma {

    private static final int LEVELS = 4;

    private MobPlasma() {}

    public static long[][] empty() {
        return new long[TotemUpgrades.Buff.values().length][LEVELS];
    }

    /** Whether the buff with this ordinal is a mob power. */
    public static boolean isMob(int ordinal) {
        return TotemUpgrades.Buff.values()[ordinal].branch() == TotemUpgrades.Branch.MOB;
    }

    public static long total(long[][] mob) {
        long sum = 0;
        for (long[] row : mob) for (long mb : row) sum += mb;
        return sum;
    }

    /** A copy with every amount times {@code factor}, rounded down. */
    public static long[][] scaled(long[][] mob, double factor) {
        long[][] out = empty();
        for (int i = 0; i < mob.length && i < out.length; i++)
            for (int l = 0; l < LEVELS && l < mob[i].length; l++) out[i][l] = (long) Math.floor(mob[i][l] * factor);
        return out;
    }

    /** Adds {@code from} into {@code into}, cell by cell. */
    public static void addInto(long[][] into, long[][] from) {
        for (int i = 0; i < into.length && i < from.length; i++)
            for (int l = 0; l < LEVELS && l < from[i].length; l++) into[i][l] += from[i][l];
    }

    /**
     * Takes {@code amount} out of {@code mob}, each cell giving its share of the whole (the
     * rounding remainder from the largest cells), and adds what was taken into {@code out}.
     */
    public static void takeShare(long[][] mob, long amount, @Nullable long[][] out) {
        long total = total(mob);
        long want = Math.max(0, Math.min(amount, total));
        if (want == 0) return;
        long[][] take = empty();
        long taken = 0;
        for (int i = 0; i < mob.length; i++)
            for (int l = 0; l < LEVELS; l++) {
                take[i][l] = (long) ((double) mob[i][l] * want / total);
                taken += take[i][l];
            }
        while (taken < want) {
            int bi = 0, bl = 0;
            for (int i = 0; i < mob.length; i++)
                for (int l = 0; l < LEVELS; l++)
                    if (mob[i][l] - take[i][l] > mob[bi][bl] - take[bi][bl]) { bi = i; bl = l; }
            long more = Math.min(want - taken, mob[bi][bl] - take[bi][bl]);
            take[bi][bl] += more;
            taken += more;
        }
        for (int i = 0; i < mob.length; i++)
            for (int l = 0; l < LEVELS; l++) {
                mob[i][l] -= take[i][l];
                if (out != null && i < out.length) out[i][l] += take[i][l];
            }
    }

    /** The highest level of the buff with this ordinal that holds plasma; 0 for none. */
    public static int level(long[][] mob, int ordinal) {
        for (int l = LEVELS - 1; l >= 1; l--) if (mob[ordinal][l] > 0) return l;
        return 0;
    }

    public static void save(CompoundTag tag, String key, long[][] mob) {
        long[] flat = new long[mob.length * LEVELS];
        for (int i = 0; i < mob.length; i++) System.arraycopy(mob[i], 0, flat, i * LEVELS, LEVELS);
        tag.m_128388_(key, flat);
    }

    /** Reads what {@link #save} wrote; rows past a shorter save and non-mob rows stay empty. */
    public static long[][] load(CompoundTag tag, String key) {
        long[][] mob = empty();
        long[] flat = tag.m_128467_(key);
        for (int i = 0; i < mob.length; i++)
            if (isMob(i) && flat.length >= (i + 1) * LEVELS)
                for (int l = 1; l < LEVELS; l++) mob[i][l] = Math.max(0, flat[i * LEVELS + l]);
        return mob;
    }
}
