// Stand-in for Minecraft's ParticleType (a registered kind of particle; nothing is drawn): only the members bsp_core calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T> {

    /** {@code overrideLimiter}: whether the client's particle setting is ignored (no effect here). */
    protected ParticleType(boolean overrideLimiter) {}
}
