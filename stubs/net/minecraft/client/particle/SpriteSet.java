// Stand-in for Minecraft's SpriteSet (the sprites of a particle type): a plain no-op.
package net.minecraft.client.particle;

/** The sprites of a particle type. */
public interface SpriteSet {
}
