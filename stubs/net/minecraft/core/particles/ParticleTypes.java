// Stand-in for Minecraft's ParticleTypes (the vanilla particles; nothing is drawn here): only the members bsp_core calls.
package net.minecraft.core.particles;

public final class ParticleTypes {

    private ParticleTypes() {}

    /** The accelerator's sparks. */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(false);
}
