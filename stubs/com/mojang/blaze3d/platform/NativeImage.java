// Stand-in for Minecraft's NativeImage (an RGBA pixel image): keeps its pixels in a plain array.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image (pixels as ABGR ints). */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean clear) {
        this(width, height);
    }

    /** read: a PNG. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight());
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
            }
        }
        return out;
    }

    /** getWidth. */
    public int m_84982_() {
        return width;
    }

    /** getHeight. */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA. */
    public int m_84985_(int x, int y) {
        // Unlike Minecraft, which throws on coordinates outside the image, this stub checks no
        // bounds, so an x past the width reads or writes the next row.
        return pixels[y * width + x];
    }

    /** setPixelRGBA. */
    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /**
     * Frees nothing here; Minecraft's close releases the native pixel memory.
     */
    @Override
    public void close() {
    }
}
