// Stand-in for Minecraft's Stats (the statistics the code reads): only the members bsp_core calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {

    private Stats() {}

    /** The custom statistics (counted by id). */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    /** Play time, in ticks. */
    public static final ResourceLocation f_144255_ = new ResourceLocation("minecraft", "play_time");
    /** Chests opened. */
    public static final ResourceLocation f_12968_ = new ResourceLocation("minecraft", "open_chest");
    /** A custom statistic a player reset sets back to 0. */
    public static final ResourceLocation f_12926_ = new ResourceLocation("minecraft", "f_12926_");
}
