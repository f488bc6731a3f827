// Stand-in for Minecraft's ParticleProvider (makes particles of a type): a plain no-op.
package net.minecraft.client.particle;

/** Makes particles of a type. */
public interface ParticleProvider<T> {
}
