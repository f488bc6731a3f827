// Stand-in for Forge's ForgeEventFactory: posts the Forge events the game would fire at these points.
package net.minecraftforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/** Event posting helpers. */
public final class ForgeEventFactory {

    private ForgeEventFactory() {}

    /** The mobs that may spawn at the position: listeners of the potential-spawns event are none here. */
    public static net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData>
            getPotentialSpawns(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.entity.MobCategory category,
                               net.minecraft.core.BlockPos pos,
                               net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> list) {
        return list;
    }

    /** Posts the finalize-spawn event for a mob about to join; a cancel marks the mob's spawn cancelled. */
    public static void onFinalizeSpawn(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.LevelAccessor level,
                                       net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason,
                                       @javax.annotation.Nullable Object spawnData, @javax.annotation.Nullable net.minecraft.nbt.CompoundTag tag) {
        net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event =
                new net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn(mob, level, reason);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) mob.setSpawnCancelled(true);
    }

    /** Posts a place event for the block; true when a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        BlockState against = snapshot.getLevel().m_8055_(snapshot.getPos().m_121945_(direction.m_122424_()));
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity));
    }
}
