// Stand-in for Minecraft's TextureTarget (a frame buffer drawn into a texture): a plain no-op.
package com.mojang.blaze3d.pipeline;

/** A frame buffer backed by a texture. */
public class TextureTarget extends RenderTarget {

    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
