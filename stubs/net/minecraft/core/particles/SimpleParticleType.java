// Stand-in for Minecraft's SimpleParticleType (a particle with no options): only the members bsp_core calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {

    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }
}
