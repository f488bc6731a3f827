// Stand-in for Minecraft's WaterAnimal: a creature of the water (squid, fish...); none is made in the stand-in, bsp_core only tells it apart.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends LivingEntity {

    protected WaterAnimal(Level level, UUID uuid) {
        super(level, uuid);
    }
}
