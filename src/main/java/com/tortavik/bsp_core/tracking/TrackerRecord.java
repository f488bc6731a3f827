package com.tortavik.bsp_core.tracking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Kaikki yhden pelaajan Machine Tracker -tieto. */
public final class TrackerRecord {

    /** Ostettujen lisäpaikkojen määrä kaudella {@link #boughtSeason}. */
    public int bought;

    /** Kausi, jota {@link #bought} koskee. */
    public int boughtSeason;

    /** Ostojen hetket [ms], yksi kutakin ostoa kohti. */
    public final List<Long> boughtTimes = new ArrayList<>();

    /** Onko kauko-ohjaus avattu. */
    public boolean remote;

    /** Kausi, jota {@link #remote} koskee. */
    public int remoteSeason;

    /** Milloin kauko-ohjaus avattiin [ms]. */
    public long remoteMs;

    /** Pelaajan merkit. */
    public final List<TrackedTag> tags = new ArrayList<>();

    /** Asettelu. */
    public CompoundTag layout = new CompoundTag();

    /** Viimeisimmän muutoksen aika [ms]. */
    public long updatedMs;

    /** Viimeisimmän nollauksen aika [ms]. */
    public long resetMs;

    public TrackerRecord() {}

    /** Kuluvan kauden ostot - aiempien kausien ei. */
    public int boughtIn(int season) {
        return boughtSeason == season ? bought : 0;
    }

    /** Kuluvan kauden kauko-ohjaus - aiemman kauden ei. */
    public boolean remoteIn(int season) {
        return remote && remoteSeason == season;
    }

    /** Kirjataan ostos kuluvassa kaudessa. */
    public void addPurchase(int season, long ms) {
        // A purchase in a new season first clears the count from the previous season.
        if (boughtSeason != season) {
            bought = 0;
            boughtTimes.clear();
            boughtSeason = season;
        }
        bought++;
        boughtTimes.add(ms);
    }

    /** Poistaa aiempien kausien merkit, ostot ja kauko-ohjauksen; kertoo, muuttuiko jotain. */
    public boolean prune(int season) {
        boolean changed = tags.removeIf(t -> t.season() < season);
        // The season is moved forward even when nothing was bought, but that alone does not count
        // as a change.
        if (boughtSeason < season) {
            changed |= bought != 0;
            bought = 0;
            boughtTimes.clear();
            boughtSeason = season;
        }
        if (remote && remoteSeason < season) {
            remote = false;
            changed = true;
        }
        return changed;
    }

    /** Nollaa kaiken, jos nollaus on uudempi kuin edellinen. */
    public boolean reset(long ms) {
        // A reset at or before the last one is ignored, so repeating the same reset is a no-op.
        // Layout and season fields are kept.
        if (ms <= resetMs) return false;
        resetMs = ms;
        tags.clear();
        bought = 0;
        boughtTimes.clear();
        remote = false;
        return true;
    }

    /** Poistaa vain ennen nollausta tehdyt merkit, ostot ja kauko-ohjauksen, jos nollaus on
     *  uudempi kuin edellinen; kertoo, poistuiko jotain. */
    public boolean resetIfOlder(long ms) {
        if (ms <= resetMs) return false;
        resetMs = ms;
        // Anything made at exactly the reset time counts as made before it and is removed.
        boolean changed = tags.removeIf(t -> t.madeMs() <= ms);
        int before = bought;
        boughtTimes.removeIf(b -> b <= ms);
        // The count is rebuilt from the times, which relies on load() keeping one time per
        // purchase.
        bought = boughtTimes.size();
        changed |= bought != before;
        if (remote && remoteMs <= ms) {
            remote = false;
            changed = true;
        }
        return changed;
    }

    /** Syväkopio tallennuksen kautta. */
    public TrackerRecord copy() {
        // Going through save/load also applies load()'s normalisation: clamped count, aligned
        // times and unique tags.
        return load(save());
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("bought", bought);
        t.m_128405_("boughtSeason", boughtSeason);
        t.m_128388_("boughtTimes", boughtTimes.stream().mapToLong(Long::longValue).toArray());
        t.m_128379_("remote", remote);
        t.m_128405_("remoteSeason", remoteSeason);
        t.m_128356_("remoteMs", remoteMs);
        ListTag list = new ListTag();
        tags.forEach(entry -> list.add(entry.save()));
        t.m_128365_("tags", list);
        t.m_128365_("layout", layout.m_6426_());
        t.m_128356_("updated", updatedMs);
        t.m_128356_("reset", resetMs);
        return t;
    }

    public static TrackerRecord load(CompoundTag t) {
        TrackerRecord r = new TrackerRecord();
        // A negative count becomes 0.
        r.bought = Math.max(0, t.m_128451_("bought"));
        r.boughtSeason = t.m_128451_("boughtSeason");
        for (long ms : t.m_128467_("boughtTimes")) r.boughtTimes.add(ms);
        /* Ostohetkiä täsmälleen yhtä monta kuin ostoja. */
        while (r.boughtTimes.size() < r.bought) r.boughtTimes.add(0L);
        while (r.boughtTimes.size() > r.bought) r.boughtTimes.remove(r.boughtTimes.size() - 1);
        r.remote = t.m_128471_("remote");
        r.remoteSeason = t.m_128451_("remoteSeason");
        r.remoteMs = t.m_128454_("remoteMs");
        ListTag list = t.m_128437_("tags", 10);
        for (int i = 0; i < list.size(); i++) {
            TrackedTag tag = TrackedTag.load(list.m_128728_(i));
            // Unreadable tags are skipped. For a repeated id only the first tag is kept.
            if (tag != null && r.tags.stream().noneMatch(other -> other.id().equals(tag.id())))
                r.tags.add(tag);
        }
        r.layout = t.m_128469_("layout").m_6426_();
        r.updatedMs = t.m_128454_("updated");
        r.resetMs = t.m_128454_("reset");
        return r;
    }

    public boolean worthKeeping() {
        // A nonzero resetMs alone keeps the record, so the reset time is not lost.
        return bought > 0 || remote || !tags.isEmpty() || !layout.m_128456_() || resetMs > 0;
    }
}
