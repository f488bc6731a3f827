// Stand-in for Forge's LivingDropsEvent: what a dying entity drops (never posted: nothing dies in the stand-in).
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** The items a living entity drops as it dies; listeners may take some out. */
@Cancelable
public class LivingDropsEvent extends LivingEvent {

    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, Collection<ItemEntity> drops) {
        super(entity);
        this.drops = drops;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
