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

    /** Posts the event of a player's ender pearl landing; cancelled, the player stays. */
    public static net.minecraftforge.event.entity.EntityTeleportEvent.EnderPearl onEnderPearlLand(
            net.minecraft.server.level.ServerPlayer player, double x, double y, double z,
            net.minecraft.world.entity.projectile.ThrownEnderpearl pearl, float damage, net.minecraft.world.phys.HitResult hit) {
        var event = new net.minecraftforge.event.entity.EntityTeleportEvent.EnderPearl(player, x, y, z, pearl);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts the event of a chorus fruit teleport; cancelled, the entity stays. */
    public static net.minecraftforge.event.entity.EntityTeleportEvent.ChorusFruit onChorusFruitTeleport(
            net.minecraft.world.entity.LivingEntity entity, double x, double y, double z) {
        var event = new net.minecraftforge.event.entity.EntityTeleportEvent.ChorusFruit(entity, x, y, z);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts the event of an enderman's own teleport; cancelled, it stays. */
    public static net.minecraftforge.event.entity.EntityTeleportEvent.EnderEntity onEnderTeleport(
            net.minecraft.world.entity.LivingEntity entity, double x, double y, double z) {
        var event = new net.minecraftforge.event.entity.EntityTeleportEvent.EnderEntity(entity, x, y, z);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts a place event for the block; true when a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        BlockState against = snapshot.getLevel().m_8055_(snapshot.getPos().m_121945_(direction.m_122424_()));
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity));
    }
}
