// Stand-in for Forge's LivingDamageEvent: a living entity is about to take damage (posted by whoever deals it).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDamageEvent extends LivingEvent {

    private final DamageSource source;

    public LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    /** The blow and how much it takes (no caller reads the amount, so it is not kept). */
    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        this(entity, source);
    }

    public DamageSource getSource() { return source; }
}
