// Stand-in for Minecraft's StatType (a family of statistics, e.g. the custom ones): only the members bsp_core calls.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatType<T> {

    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    StatType() {}

    /** get: the statistic of {@code value} in this family (one object per value). */
    public Stat<T> m_12902_(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(v)); }
}
