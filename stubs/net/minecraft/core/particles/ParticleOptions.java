// Stand-in for Minecraft's ParticleOptions (a particle and its settings, as sent to clients): only the members bsp_core calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
