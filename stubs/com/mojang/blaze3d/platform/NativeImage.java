// Stand-in for Minecraft's NativeImage (an RGBA pixel image): keeps its pixels in a plain array.
package com.mojang.blaze3d.platform;

/** An image. */
public class NativeImage {

    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA. */
    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }
}
