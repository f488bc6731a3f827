// Stand-in for Minecraft's Particle (a particle on the client): a plain no-op.
package net.minecraft.client.particle;

/** A particle on the client. */
public abstract class Particle {
}
