// Stand-in for Minecraft's ServerStatsCounter (a player's statistics): only the members bsp_core calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {

    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** getValue: 0 for a statistic never counted. */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    /** Stand-in-only: adds {@code by} to a statistic. */
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
