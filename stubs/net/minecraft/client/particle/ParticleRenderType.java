// Stand-in for Minecraft's ParticleRenderType (how particles are drawn): plain no-op values.
package net.minecraft.client.particle;

/** A particle layer. */
public interface ParticleRenderType {

    /** PARTICLE_SHEET_TRANSLUCENT. */
    ParticleRenderType f_107431_ = new ParticleRenderType() { };
}
