// Stand-in for Minecraft's NaturalSpawner (the game's own spawning): only the members bsp_core calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;

public final class NaturalSpawner {

    private NaturalSpawner() {}

    /** isSpawnPositionOk: on the ground, a solid block below and room for two blocks of mob. */
    public static boolean m_47051_(SpawnPlacements.Type type, LevelReader level, BlockPos pos, @Nullable EntityType<?> entity) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60804_(level, below) && level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_7494_()).m_60795_();
    }
}
