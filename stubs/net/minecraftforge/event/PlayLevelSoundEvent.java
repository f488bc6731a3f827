// Stand-in for Forge's PlayLevelSoundEvent: a sound about to play in a level (never posted: the stand-in plays none).
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A sound about to play. */
@Cancelable
public abstract class PlayLevelSoundEvent extends Event {

    private final Level level;
    private final Holder<SoundEvent> sound;
    private final SoundSource source;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source) {
        this.level = level;
        this.sound = sound;
        this.source = source;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public SoundSource getSource() {
        return source;
    }

    /** A sound at a position. */
    public static class AtPosition extends PlayLevelSoundEvent {

        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source) {
            super(level, sound, source);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
