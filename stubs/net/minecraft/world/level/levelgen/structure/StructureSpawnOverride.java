// Stand-in for Minecraft's StructureSpawnOverride (the mobs a structure spawns in place of its biome's).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** {@code f_210044_}: spawns. */
public record StructureSpawnOverride(WeightedRandomList<MobSpawnSettings.SpawnerData> f_210044_) {
}
