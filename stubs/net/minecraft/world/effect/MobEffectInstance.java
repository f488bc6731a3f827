// Stand-in for Minecraft's MobEffectInstance (an effect on an entity, its strength and how long it lasts).
package net.minecraft.world.effect;

public class MobEffectInstance {

    private final MobEffect effect;
    private final int duration;
    private final int amplifier;

    /** The first tier, for {@code duration} ticks. */
    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** getEffect. */
    public MobEffect m_19544_() { return effect; }

    /** getDuration, in ticks from when it was given. */
    public int m_19557_() { return duration; }

    /** getAmplifier: 0 for the first tier. */
    public int m_19564_() { return amplifier; }
}
