// Stand-in for Minecraft's BakedModel (a model ready to draw): a plain no-op.
package net.minecraft.client.resources.model;

/** A model ready to draw. */
public interface BakedModel {
}
