// Stand-in for Minecraft's Projectile (an arrow, a trident...): only the members bsp_core calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {

    @Nullable private final Entity owner;

    protected Projectile(Level level, UUID uuid, @Nullable Entity owner) {
        super(level, uuid);
        this.owner = owner;
    }

    /** getOwner: who fired it. */
    @Nullable
    public Entity m_19749_() { return owner; }
}
