// Stand-in for Forge's LivingDropsEvent: what a dying entity drops.
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** The items a living entity drops as it dies; listeners may take some out. */
@Cancelable
public class LivingDropsEvent extends LivingEvent {

    private final Collection<ItemEntity> drops;

    /** Looting and a recent player hit change nothing the stand-in keeps. */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel,
                            boolean recentlyHit) {
        super(entity);
        this.drops = drops;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
