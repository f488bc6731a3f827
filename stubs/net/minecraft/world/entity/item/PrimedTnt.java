// Stand-in for Minecraft's PrimedTnt: lit TNT and who lit it (it never goes off here); only the members bsp_core calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {

    @Nullable
    private final LivingEntity owner;

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        super(level, UUID.randomUUID());
        this.owner = owner;
        m_6034_(x, y, z);
    }

    /** getOwner: who lit it. */
    @Nullable
    public LivingEntity m_19749_() { return owner; }

    @Override
    public Component m_7755_() { return Component.m_237115_("entity.minecraft.tnt"); }
}
