// Stand-in for Forge's MobSpawnEvent: a mob spawns, or is asked whether it may.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

/** A mob spawning in a level. */
public abstract class MobSpawnEvent extends LivingEvent {

    private final LevelAccessor level;

    protected MobSpawnEvent(LivingEntity mob, LevelAccessor level) {
        super(mob);
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /**
     * Whether a natural spawn may take place at a position, asked before the mob exists; a DENY
     * result refuses it.
     */
    @net.minecraftforge.eventbus.api.HasResult
    public static class SpawnPlacementCheck extends net.minecraftforge.eventbus.api.Event {

        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;

        /** {@code defaultResult} is the game's own answer, which the stand-in does not keep. */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos,
                                   RandomSource random, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public ServerLevelAccessor getLevel() {
            return level;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }
    }

    /** The mob is about to be finalised; cancelling the spawn keeps it out of the level. */
    public static class FinalizeSpawn extends MobSpawnEvent {

        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        public FinalizeSpawn(LivingEntity mob, LevelAccessor level, MobSpawnType spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public void setSpawnCancelled(boolean cancel) {
            spawnCancelled = cancel;
        }

        public boolean isSpawnCancelled() {
            return spawnCancelled;
        }
    }
}
