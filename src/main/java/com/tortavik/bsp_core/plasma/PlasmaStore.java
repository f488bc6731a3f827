package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;

/** One device's plasma reservoir. {@link #capacity()} is read live from the
 *  supplier given at construction.
 *  <p>Mob plasma is tracked per (buff ordinal, tier) in {@link #mob}. The
 *  {@link #offered} array covers player plasma only; mob buff ordinals are
 *  never recorded there. */
public final class PlasmaStore {
    private final LongSupplier capacity;
    private long stored;
    private final long[] buffedMb = new long[TotemUpgrades.Buff.values().length];
    private final int[] buffedLevel = new int[buffedMb.length];
    private long[][] mob = MobPlasma.empty();

    public PlasmaStore(LongSupplier capacity) { this.capacity = capacity; }

    /** Current capacity, read live from the supplier. */
    public long capacity() { return capacity.getAsLong(); }

    public long stored() { return stored; }

    public long room() { return Math.max(0L, capacity() - stored); }

    /** Adds from the given source, capacity-clamped; returns the amount taken. */
    public long add(long mB, int[] offered) { return add(mB, offered, null); }

    /** As above, additionally carrying the source's mob-tier breakdown
     *  (scaled when the source offers more than fits). Whatever part of the
     *  taken amount isn't mob plasma counts towards the offered player buffs. */
    public long add(long mB, int[] offered, long[][] mobIn) {
        // Taken amount is clamped to 0..room, so a negative request takes nothing. Example:
        // capacity 1000, stored 900, mB 250 gives took 100.
        long took = Math.max(0L, Math.min(mB, room()));
        stored += took;
        long mobTook = 0;
        if (took > 0 && mobIn != null) {
            // When only part fits, the mob breakdown is scaled by took/mB: 100 taken of 250 keeps
            // 0.4 of each tier.
            long[][] in = took >= mB ? mobIn : MobPlasma.scaled(mobIn, (double) took / mB);
            mobTook = Math.min(took, MobPlasma.total(in)); // never more than was taken
            MobPlasma.addInto(mob, in);
        }
        // Whatever is left after the mob share is credited as player plasma, and only to the
        // offered buffs that are not mob ordinals.
        long rest = took - mobTook;
        if (rest > 0 && offered != null) {
            for (int i = 0; i < buffedMb.length && i < offered.length; i++) {
                if (offered[i] > 0 && !MobPlasma.isMob(i)) {
                    // Each offered buff gets the whole rest, not a split of it, capped at stored.
                    // The buff level keeps the highest level offered so far.
                    buffedMb[i] = Math.min(stored, buffedMb[i] + rest);
                    buffedLevel[i] = Math.max(buffedLevel[i], offered[i]);
                }
            }
        }
        return took;
    }

    /** Drains up to {@code mB}; returns the amount actually taken. Buff content
     *  leaves proportionally, and mob content leaves with its tier mix. */
    public long drain(long mB) { return drain(mB, null); }

    /** As above, also capturing the taken plasma's mob-tier breakdown into
     *  {@code takenOut}. */
    public long drain(long mB, long[][] takenOut) {
        long before = stored;
        long took = Math.max(0L, Math.min(mB, stored));
        if (took > 0 && before > 0) {
            // Mob share of the taken slice, proportional to the store's mob fraction.
            long mobPart = Math.round((double) MobPlasma.total(mob) * took / before);
            MobPlasma.takeShare(mob, mobPart, takenOut);
        }
        stored -= took;
        // Each buff loses its share of the drain, rounded up and measured against the pre-drain
        // total. Example: 300 buffed, 250 of 1000 taken loses 75 and leaves 225. A buff that
        // reaches 0 also drops its level.
        if (took > 0) for (int i = 0; i < buffedMb.length; i++) if (buffedMb[i] > 0) {
            buffedMb[i] = Math.max(0L, Math.min(stored, buffedMb[i]
                    - (long) Math.ceil((double) buffedMb[i] * took / before)));
            if (buffedMb[i] == 0) buffedLevel[i] = 0;
        }
        return took;
    }

    /** Player-source buff levels currently held: a buff counts only while its
     *  player plasma is still present. Mob buffs are not in here. */
    public int[] offered() {
        int[] out = new int[buffedMb.length];
        for (int i = 0; i < out.length; i++) out[i] = buffedMb[i] > 0 && !MobPlasma.isMob(i) ? buffedLevel[i] : 0;
        return out;
    }

    /** mB held from mob-source plasma of this (buff ordinal, tier); 0 outside
     *  tiers 1 to 3. */
    public long mob(TotemUpgrades.Buff buff, int level) {
        // Only tiers 1 to 3 are indexed; any other level returns 0 without touching the array.
        return level >= 1 && level < 4 ? mob[buff.ordinal()][level] : 0L;
    }

    public long mobTotal() { return MobPlasma.total(mob); }

    /** Player-source mB held for a buff ordinal. */
    public long buffedMb(int ordinal) { return buffedMb[ordinal]; }

    public void clear() {
        stored = 0;
        Arrays.fill(buffedMb, 0);
        Arrays.fill(buffedLevel, 0);
        // Mob plasma gets a fresh empty breakdown rather than being zeroed in place.
        mob = MobPlasma.empty();
    }

    public void save(CompoundTag tag, String key) {
        tag.m_128356_(key, stored);
        // Arrays are cloned, so later changes to the store do not alter what was written to the
        // tag.
        tag.m_128388_(key + "BuffMb", buffedMb.clone());
        tag.m_128385_(key + "BuffLevel", buffedLevel.clone());
        MobPlasma.save(tag, key + "Mob", mob);
    }

    public void load(CompoundTag tag, String key) {
        stored = Math.max(0L, tag.m_128454_(key));
        long[] mb = tag.m_128467_(key + "BuffMb");
        int[] lv = tag.m_128465_(key + "BuffLevel");
        for (int i = 0; i < buffedMb.length; i++) {
            // Short or missing saved arrays leave the extra buffs at 0. Negative values become 0,
            // and buff mB never exceeds the loaded stored amount.
            buffedMb[i] = i < mb.length ? Math.min(stored, Math.max(0L, mb[i])) : 0L;
            buffedLevel[i] = i < lv.length ? Math.max(0, lv[i]) : 0;
        }
        mob = MobPlasma.load(tag, key + "Mob");
        if (MobPlasma.total(mob) > stored) // keep mob plasma within the stored total
            mob = MobPlasma.scaled(mob, (double) stored / Math.max(1, MobPlasma.total(mob)));
        // Mob buff ordinals are never held as player buffs.
        for (int i = 0; i < buffedMb.length; i++) if (MobPlasma.isMob(i)) {
            buffedMb[i] = 0;
            buffedLevel[i] = 0;
        }
    }
}
