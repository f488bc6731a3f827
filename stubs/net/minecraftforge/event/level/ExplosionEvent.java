// Stand-in for Forge's ExplosionEvent: a blast (Level.m_254849_) posts Detonate before it destroys its blocks.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** An explosion in a level. */
public class ExplosionEvent extends Event {

    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** The explosion is about to destroy these blocks. */
    public static class Detonate extends ExplosionEvent {

        private final List<BlockPos> affected;

        public Detonate(Level level, Explosion explosion, List<BlockPos> affected) {
            super(level, explosion);
            this.affected = affected;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affected;
        }
    }
}
