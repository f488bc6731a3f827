// Stand-in for Minecraft's BlockElementFace (a face of a model element): a plain no-op.
package net.minecraft.client.renderer.block.model;

/** A face of a model element. */
public class BlockElementFace {
}
