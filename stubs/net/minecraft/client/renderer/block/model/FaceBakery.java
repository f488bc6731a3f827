// Stand-in for Minecraft's FaceBakery (bakes model faces into quads): a plain no-op.
package net.minecraft.client.renderer.block.model;

/** Bakes model faces into quads. */
public class FaceBakery {
}
