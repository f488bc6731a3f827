package com.tortavik.bsp_core.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The other servers' totem levels and placed counts per owner, held as immutable snapshots.
 */
public final class RemoteTotemLevels {

    private RemoteTotemLevels() {
    }

    /** One owner's encoded levels, as read from the database. */
    public record Row(UUID owner, String levels) {
    }

    /** owner -> affix key -> highest placed level elsewhere. */
    private static volatile Map<UUID, Map<String, Integer>> byOwner = Map.of();
    /** owner -> placed entities elsewhere, for the totem limit. */
    private static volatile Map<UUID, Integer> counts = Map.of();

    /** Replace the store from the given rows, merging per owner and affix by the highest level. */
    public static void apply(List<Row> rows) {
        Map<UUID, Map<String, Integer>> out = new HashMap<>();
        for (Row r : rows) {
            // Several rows for one owner merge by the highest level per affix: "a=2" and "a=5,b=1"
            // give {a=5, b=1}.
            Map<String, Integer> best = out.computeIfAbsent(r.owner(), k -> new HashMap<>());
            decode(r.levels()).forEach((key, level) -> best.merge(key, level, Math::max));
        }
        // Both levels are made immutable before the volatile write, so readers never see a map
        // still being filled.
        out.replaceAll((k, v) -> Map.copyOf(v));
        byOwner = Map.copyOf(out);
    }

    /** Replace the placed-entity counts. */
    public static void applyCounts(Map<UUID, Integer> read) {
        // Copied, so later changes to the caller's map do not show; Map.copyOf throws on a null
        // key or count.
        counts = Map.copyOf(read);
    }

    public static void clear() {
        byOwner = Map.of();
        counts = Map.of();
    }

    /** Totem entities a player has placed on the other servers, as of the last read. */
    public static int placedElsewhere(UUID owner) {
        return counts.getOrDefault(owner, 0);
    }

    /** Highest level for an affix among this owner's other-server totems. */
    public static int highest(UUID owner, String key) {
        Map<String, Integer> l = byOwner.get(owner);
        return l == null ? 0 : l.getOrDefault(key, 0);
    }

    /** Encode levels as "key=lvl,key=lvl". */
    public static String encode(Map<String, Integer> levels) {
        StringBuilder sb = new StringBuilder();
        levels.entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue() > 0)
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(e.getKey()).append('=').append(e.getValue());
                });
        return sb.toString();
    }

    public static Map<String, Integer> decode(String text) {
        if (text == null || text.isBlank()) return Collections.emptyMap();
        Map<String, Integer> out = new HashMap<>();
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            // Skips pairs with no '=' or an empty key; unparsable and non-positive levels are
            // skipped below, and a repeated key keeps its highest level.
            if (eq <= 0) continue;
            try {
                int level = Integer.parseInt(pair.substring(eq + 1).trim());
                if (level > 0) out.merge(pair.substring(0, eq).trim(), level, Math::max);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
