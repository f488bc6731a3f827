// Stand-in for Forge's MobSpawnEvent: a mob spawns (never posted: nothing spawns in the stand-in).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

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
