// Stand-in for Forge's LivingHurtEvent: a living entity is about to take damage (never posted: nothing is hurt in the stand-in).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** The damage a living entity is about to take; listeners may change it. */
@Cancelable
public class LivingHurtEvent extends LivingEvent {

    private float amount;

    public LivingHurtEvent(LivingEntity entity, float amount) {
        super(entity);
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
