package com.tortavik.bsp_core.looks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Everything one player has bought, owns and saved: one instance per player.
 */
public final class LookOwner {

    public LookOwner() {}

    /** Which hat to wear; {@code NO_HAT} for none, empty for whatever was bought newest. */
    public static final String NO_HAT = "-";

    /// How many looks a player may keep.
    public static final int MAX_SAVED = 5;

    /**
     * While this is set, plainHat returns no hat.
     */
    public boolean dressing;
    public final List<String> owned = new ArrayList<>();
    // When each hat was bought. With no hat chosen, the newest owned one is worn.
    public final Map<String, Long> bought = new LinkedHashMap<>();
    /**
     * "" means the newest bought hat, and NO_HAT means none.
     */
    public String hatChoice = "";
    /// The looks the player saved.
    public final List<TotemLook> saved = new ArrayList<>();
    /// Looks made before this instant count as cleared.
    public long clearedBefore;
    public long updatedMs;

    /** Drop the saved looks made before {@link #clearedBefore}. */
    public void dropCleared() {
        // A strict less-than, so a look made exactly at clearedBefore stays, matching the >= test
        // in load.
        saved.removeIf(l -> l.made() < clearedBefore);
    }

    /** The owned hat bought last, or empty if none. */
    public String newestBought() {
        String best = "";
        // Any stored time beats MIN_VALUE. Bought but no longer owned hats are skipped. On a tie,
        // the first hat in insertion order wins.
        long at = Long.MIN_VALUE;
        for (Map.Entry<String, Long> e : bought.entrySet()) {
            if (owned.contains(e.getKey()) && e.getValue() > at) {
                best = e.getKey();
                at = e.getValue();
            }
        }
        return best;
    }

    /** The hat to wear: none, the chosen one if still owned, or else the newest bought. */
    public String autoHat() {
        if (NO_HAT.equals(hatChoice)) {
            return "";
        }
        // A chosen hat that is no longer owned falls back to the newest bought.
        if (!hatChoice.isEmpty() && owned.contains(hatChoice)) {
            return hatChoice;
        }
        return newestBought();
    }

    /** The hat worn on the plain body; none while dressing. */
    public String plainHat() {
        return dressing ? "" : autoHat();
    }

    /** Whether this record holds anything worth saving. */
    public boolean worthKeeping() {
        // A nonzero clearedBefore alone keeps the record, so the clearing boundary is not lost.
        return dressing || !owned.isEmpty() || !bought.isEmpty()
                || !saved.isEmpty() || clearedBefore > 0 || !hatChoice.isEmpty();
    }

    public CompoundTag save() {
        var tag = new CompoundTag();

        tag.m_128379_("Dressing", this.dressing);

        var owned = new ListTag();
        this.owned.forEach(h -> owned.add(StringTag.m_129297_(h)));
        tag.m_128365_("Owned", owned);

        var when = new CompoundTag();
        this.bought.forEach(when::m_128356_);
        tag.m_128365_("Bought", when);

        tag.m_128359_("HatChoice", this.hatChoice);

        tag.m_128356_("ClearedBefore", this.clearedBefore);

        var saved = new ListTag();
        this.saved.forEach(l -> saved.add(l.save()));
        tag.m_128365_("Saved", saved);

        tag.m_128356_("Updated", this.updatedMs);
        return tag;
    }

    public static LookOwner load(CompoundTag tag) {
        var owner = new LookOwner();

        owner.dressing = tag.m_128471_("Dressing");

        // 8 is the string tag type.
        tag.m_128437_("Owned", 8).forEach(t -> {
            // Hats TotemHats does not know are dropped while loading.
            if (TotemHats.known(t.m_7916_())) owner.owned.add(t.m_7916_());
        });

        var when = tag.m_128469_("Bought");
        for (var hat : when.m_128431_())
            if (TotemHats.known(hat)) owner.bought.put(hat, when.m_128454_(hat));

        owner.hatChoice = tag.m_128461_("HatChoice");

        // Read before the list: a look made before the boundary is one that was cleared.
        owner.clearedBefore = tag.m_128454_("ClearedBefore");
        // 10 is the compound tag type.
        tag.m_128437_("Saved", 10).forEach(t -> {
            var look = TotemLook.load((CompoundTag) t);
            // At most MAX_SAVED looks, skipping cleared ones.
            if (look != null && owner.saved.size() < LookOwner.MAX_SAVED && look.made() >= owner.clearedBefore)
                owner.saved.add(look);
        });

        owner.updatedMs = tag.m_128454_("Updated");
        return owner;
    }

    /**
     * A copy of this record that shares no list with the original, made through the save format.
     */
    public LookOwner copy() {
        // Going through load applies its filters, so unknown hats, cleared looks and looks past
        // the fifth are missing from the copy.
        return LookOwner.load(this.save());
    }
}
