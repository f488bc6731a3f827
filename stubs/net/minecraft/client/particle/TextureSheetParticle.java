// Stand-in for Minecraft's TextureSheetParticle (a particle drawn from a sprite sheet): a plain no-op.
package net.minecraft.client.particle;

/** A particle drawn from a sprite sheet. */
public abstract class TextureSheetParticle extends Particle {
}
