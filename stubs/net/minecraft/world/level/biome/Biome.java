// Stand-in for Minecraft's Biome: only the members bsp_core calls (the mobs it spawns).
package net.minecraft.world.level.biome;

public class Biome {

    private final MobSpawnSettings mobs;

    public Biome(MobSpawnSettings mobs) {
        this.mobs = mobs;
    }

    /** getMobSettings. */
    public MobSpawnSettings m_47518_() { return mobs; }
}
