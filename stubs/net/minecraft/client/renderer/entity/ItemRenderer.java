// Stand-in for Minecraft's ItemRenderer (draws items): a plain no-op.
package net.minecraft.client.renderer.entity;

/** Draws nothing. */
public class ItemRenderer {
}
