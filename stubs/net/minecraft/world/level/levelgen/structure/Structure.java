// Stand-in for Minecraft's Structure (a generated structure); the stand-in's world generates none.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;

import net.minecraft.world.entity.MobCategory;

public abstract class Structure {

    /** spawnOverrides: what spawns inside it instead of the biome's mobs. */
    public abstract Map<MobCategory, StructureSpawnOverride> m_226612_();
}
