// Stand-in for Minecraft's Arrow: an arrow shot by an entity (nothing flies here); only the members bsp_core calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Arrow extends Projectile {

    public Arrow(Level level, LivingEntity shooter) {
        super(level, UUID.randomUUID(), shooter);
        m_6034_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_());
    }

    @Override
    public Component m_7755_() { return Component.m_237115_("entity.minecraft.arrow"); }
}
