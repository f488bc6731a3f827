// Stand-in for Minecraft's DynamicTexture (a texture drawn from an image): keeps its image, uploads nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture over an image. */
public class DynamicTexture extends AbstractTexture {

    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height);
    }

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** getPixels. */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** setPixels: the image in place of the one it had. */
    public void m_117988_(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** upload. */
    public void m_117985_() {
    }
}
