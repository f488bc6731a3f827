// Stand-in for Minecraft's BufferBuilder (a buffer vertices are written into): a plain no-op.
package com.mojang.blaze3d.vertex;

/** Takes vertices and keeps none. */
public class BufferBuilder implements VertexConsumer {

    private boolean building;
    private int vertices;

    public BufferBuilder() {
    }

    /** A builder with room for this many bytes to begin with. */
    public BufferBuilder(int capacity) {
    }

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        building = true;
        vertices = 0;
    }

    /** building. */
    public boolean m_85732_() {
        return building;
    }

    /** end. */
    public RenderedBuffer m_231175_() {
        building = false;
        return new RenderedBuffer(new DrawState(vertices));
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    /** What a finished buffer holds; vertexCount. */
    public record DrawState(int f_85734_) {}

    /** A finished buffer. */
    public static class RenderedBuffer {

        private final DrawState state;

        RenderedBuffer(DrawState state) {
            this.state = state;
        }

        /** drawState. */
        public DrawState m_231198_() {
            return state;
        }

        /** release. */
        public void m_231200_() {
        }
    }
}
