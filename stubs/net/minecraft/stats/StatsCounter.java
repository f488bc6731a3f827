// Stand-in for Minecraft's StatsCounter (a player's statistics, by statistic): only the members bsp_core calls.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public class StatsCounter {

    /** The values counted so far (the code reaches this map by reflection). */
    protected final Object2IntMap<Stat<?>> f_13013_ = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());

    /** getValue: 0 for a statistic never counted. */
    public int m_13015_(Stat<?> stat) { return f_13013_.getInt(stat); }
}
