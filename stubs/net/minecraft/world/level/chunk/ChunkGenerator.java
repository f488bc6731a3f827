// Stand-in for Minecraft's ChunkGenerator: only the members bsp_core calls (what spawns where).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class ChunkGenerator {

    /** getMobsAt: the biome's mobs of the category (no structure overrides them here). */
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures,
                                                                      MobCategory category, BlockPos pos) {
        return biome.m_203334_().m_47518_().m_151798_(category);
    }
}
