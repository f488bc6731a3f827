// Stand-in for Minecraft's BufferUploader (uploads built buffers to the graphics card): a plain no-op.
package com.mojang.blaze3d.vertex;

/** Draws nothing. */
public final class BufferUploader {

    private BufferUploader() {}

    /** drawWithShader. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
