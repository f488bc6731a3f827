// Stand-in for Minecraft's MobSpawnSettings (what a biome spawns): only the members bsp_core calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {

    private final Map<MobCategory, List<SpawnerData>> spawns;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawns) {
        this.spawns = Map.copyOf(spawns);
    }

    /** getMobs: what spawns in the category. */
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return WeightedRandomList.m_146328_(spawns.getOrDefault(category, List.of()));
    }

    /** One kind of mob a biome spawns, its weight and group size. */
    public static class SpawnerData implements WeightedEntry {
        /** type, minCount, maxCount. */
        public final EntityType<?> f_48404_;
        public final int f_48405_;
        public final int f_48406_;
        private final Weight weight;

        public SpawnerData(EntityType<?> type, int weight, int min, int max) {
            this.f_48404_ = type;
            this.weight = Weight.m_146282_(weight);
            this.f_48405_ = min;
            this.f_48406_ = max;
        }

        @Override
        public Weight m_142631_() { return weight; }
    }
}
