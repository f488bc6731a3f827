// Stand-in for Minecraft's SkullBlockRenderer (draws heads): a plain no-op.
package net.minecraft.client.renderer.blockentity;

/** Draws heads. */
public class SkullBlockRenderer {
}
