// Stand-in for Minecraft's Animal: an animal that breeds (cows, sheep...); none is made in the stand-in, bsp_core only tells it apart.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Animal extends LivingEntity {

    protected Animal(Level level, UUID uuid) {
        super(level, uuid);
    }
}
