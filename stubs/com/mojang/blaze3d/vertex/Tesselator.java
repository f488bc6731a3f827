// Stand-in for Minecraft's Tesselator (the shared immediate-mode buffer): a plain no-op.
package com.mojang.blaze3d.vertex;

/** The shared buffer. */
public class Tesselator {

    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance. */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder. */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end. */
    public void m_85914_() {
        builder.m_231175_();
    }
}
