// Stand-in for Minecraft's LootDataManager (the loot tables): the drops of the stand-in's mobs.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The tables of the mobs the stand-in's world spawns; any other id is the empty table. */
public class LootDataManager {

    private static final Map<String, List<String>> DROPS = Map.of(
            "entities/zombie", List.of("rotten_flesh 0 2"),
            "entities/skeleton", List.of("bone 0 2", "arrow 0 2"),
            "entities/wither_skeleton", List.of("coal 0 1", "bone 0 2"),
            "entities/slime", List.of("slime_ball 1 2"),
            "entities/enderman", List.of("ender_pearl 0 1"),
            "entities/cow", List.of("leather 0 2", "beef 1 3"),
            "entities/chicken", List.of("feather 0 2", "chicken 1 1"));

    /** getLootTable. */
    public LootTable m_278676_(ResourceLocation id) {
        List<String> drops = id.m_135827_().equals("minecraft") ? DROPS.get(id.m_135815_()) : null;
        if (drops == null) return LootTable.f_79105_;
        return new LootTable(drops.stream().map(line -> {
            String[] w = line.split(" ");
            return new LootTable.Entry(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[0])),
                    Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        }).toList());
    }
}
