// Stand-in for Minecraft's VertexBuffer (a buffer of vertices kept on the graphics card): a plain no-op.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

/** Keeps and draws nothing. */
public class VertexBuffer implements AutoCloseable {

    public VertexBuffer(Usage usage) {
    }

    /** How often the buffer changes. */
    public enum Usage {
        STATIC
    }

    /** bind. */
    public void m_85921_() {
    }

    /** unbind. */
    public static void m_85931_() {
    }

    /** upload. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
    }

    /** drawWithShader. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }
}
