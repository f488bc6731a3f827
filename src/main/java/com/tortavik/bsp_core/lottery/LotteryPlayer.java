/*
 * Holds one known player's id, name, last-seen time, ranks, op flag and server, and converts it to
 * and from a CompoundTag. Ranks are lowercased into an immutable set on construction, saved as one
 * comma-joined string, and parsed back by ranksOf when loading.
 */
package com.tortavik.bsp_core.lottery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;

/**
 * A player the lottery knows about. Rank names are kept lowercased.
 */
public record LotteryPlayer(UUID id, String name, long seenMs, Set<String> ranks,
                            boolean op, String server) {

    public LotteryPlayer {
        // A null rank set becomes empty, and lowercasing before copying merges case variants, so
        // {"Mod", "mod"} is stored as {"mod"}.
        ranks = ranks == null ? Set.of() : Set.copyOf(ranks.stream().map(r -> r.toLowerCase(Locale.ROOT)).toList());
    }

    /** The ranks as one sorted, comma-joined string. */
    public String ranksText() { return String.join(",", new TreeSet<>(ranks)); }

    /**
     * Splits on commas, trims each part and drops empty ones, so "vip, ,Mod" gives {"vip", "Mod"};
     * a null or blank text gives an empty set. Lowercasing is left to the constructor.
     */
    public static Set<String> ranksOf(String text) {
        return text == null || text.isBlank() ? Set.of()
                : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /** True when any of the given ranks is held (case-insensitive). */
    public boolean hasAny(Collection<String> ranks) {
        // Each given rank is lowercased to match the stored set, which is already lowercase.
        for (String r : ranks) if (this.ranks.contains(r.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128356_("Seen", seenMs);
        // ranksText sorts the ranks, so the same set always saves as the same string.
        tag.m_128359_("Ranks", ranksText());
        tag.m_128379_("Op", op);
        tag.m_128359_("Server", server);
        return tag;
    }

    public static LotteryPlayer load(CompoundTag tag) {
        return new LotteryPlayer(tag.m_128342_("Id"), tag.m_128461_("Name"), tag.m_128454_("Seen"),
                ranksOf(tag.m_128461_("Ranks")), tag.m_128471_("Op"), tag.m_128461_("Server"));
    }
}
