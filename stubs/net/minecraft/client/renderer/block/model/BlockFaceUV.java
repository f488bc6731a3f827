// Stand-in for Minecraft's BlockFaceUV (the texture coordinates of a model face): a plain no-op.
package net.minecraft.client.renderer.block.model;

/** The texture coordinates of a model face. */
public class BlockFaceUV {
}
