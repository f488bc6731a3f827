// Stand-in for Minecraft's ArmorStand: an armour stand; none is made in the stand-in, bsp_core only tells it apart.
package net.minecraft.world.entity.decoration;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class ArmorStand extends LivingEntity {

    protected ArmorStand(Level level, UUID uuid) {
        super(level, uuid);
    }
}
