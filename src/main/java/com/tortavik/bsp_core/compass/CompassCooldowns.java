package com.tortavik.bsp_core.compass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player compass cooldowns, persisted in the "bsp_core_compass_cooldowns" saved data. */
public class CompassCooldowns extends SavedData {
    private static final String DATA_NAME = "bsp_core_compass_cooldowns";
    private final Map<UUID, Long> until = new HashMap<>();

    public static CompassCooldowns get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CompassCooldowns::load, CompassCooldowns::new, DATA_NAME);
    }

    /** Time when this player's cooldown expires (0 = none recorded). */
    public long until(UUID id) { return until.getOrDefault(id, 0L); }

    /** Only extends — never shortens a longer running cooldown. */
    public void start(UUID id, long untilMs) {
        // A new id is stored as given; for an existing id the later time wins, e.g. stored 5000
        // then start(id, 3000) keeps 5000.
        until.merge(id, untilMs, Math::max);
        m_77762_();
    }

    /** Admin reset: clears every cooldown at once and returns how many there were. */
    public int clearAll() {
        // The size is read before clearing, since afterwards it is always 0.
        int n = until.size();
        until.clear();
        m_77762_();
        return n;
    }

    /** Admin reset for one player. */
    public void clear(UUID id) {
        // Only a removal that found an entry changes the data; clearing an unknown id does
        // nothing.
        if (until.remove(id) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag p = new CompoundTag();
        until.forEach((id, t) -> p.m_128356_(id.toString(), t));
        tag.m_128365_("Until", p);
        return tag;
    }

    public static CompassCooldowns load(CompoundTag tag) {
        CompassCooldowns c = new CompassCooldowns();
        CompoundTag p = tag.m_128469_("Until");
        for (String k : p.m_128431_()) {
            // A key that is not a valid UUID string is skipped instead of failing the whole load.
            try { c.until.put(UUID.fromString(k), p.m_128454_(k)); } catch (IllegalArgumentException ignored) {}
        }
        return c;
    }

    /** Drop expired entries. */
    public void prune(long now) {
        // An entry ending exactly at now counts as expired and is dropped.
        if (until.values().removeIf(t -> t <= now)) m_77762_();
    }
}
