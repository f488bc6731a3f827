// Stand-in for Minecraft's Explosion: a blast at a point with its radius; only what bsp_core and its callers name.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {

    @Nullable private final Entity source;
    private final Vec3 centre;
    private final float radius;

    /** Stand-in-only: a blast of {@code radius} at {@code centre}, set off by {@code source}. */
    public Explosion(@Nullable Entity source, Vec3 centre, float radius) {
        this.source = source;
        this.centre = centre;
        this.radius = radius;
    }

    /** Stand-in-only: what set it off. */
    @Nullable
    public Entity source() { return source; }

    /** Stand-in-only: where it went off. */
    public Vec3 centre() { return centre; }

    /** Stand-in-only: how far it reaches, in blocks. */
    public float radius() { return radius; }
}
