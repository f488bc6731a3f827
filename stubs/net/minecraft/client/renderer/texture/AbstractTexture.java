// Stand-in for Minecraft's AbstractTexture (a texture on the graphics card): a plain no-op.
package net.minecraft.client.renderer.texture;

/** A texture. */
public abstract class AbstractTexture {
}
