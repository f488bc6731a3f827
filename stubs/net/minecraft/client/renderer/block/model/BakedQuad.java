// Stand-in for Minecraft's BakedQuad (one face of a baked model): a plain no-op.
package net.minecraft.client.renderer.block.model;

/** One face of a baked model. */
public class BakedQuad {
}
