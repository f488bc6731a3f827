// Stand-in for Minecraft's ThrownEnderpearl: a thrown pearl, named by the pearl's landing event; it never flies here.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends Projectile {

    public ThrownEnderpearl(Level level, LivingEntity owner) {
        super(level, UUID.randomUUID(), owner);
    }

    @Override
    public Component m_7755_() {
        return Component.m_237115_("entity.minecraft.ender_pearl");
    }
}
