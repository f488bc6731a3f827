// Stand-in for Minecraft's ServerStatsCounter (a player's statistics): only the members bsp_core calls.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {

    /** Stand-in-only: adds {@code by} to a statistic. */
    public void increment(Stat<?> stat, int by) { f_13013_.mergeInt(stat, by, Integer::sum); }

    /** Stand-in-only: sets a statistic. */
    public void set(Stat<?> stat, int value) { f_13013_.put(stat, value); }
}
