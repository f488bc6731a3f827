// Stand-in for Minecraft's RenderTarget (an off-screen frame buffer): a plain no-op.
package com.mojang.blaze3d.pipeline;

/** A frame buffer. */
public abstract class RenderTarget {

    /** width, height. */
    public int f_83915_;
    public int f_83916_;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** bindWrite. */
    public void m_83947_(boolean setViewport) {
    }

    /** resize. */
    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** clear. */
    public void m_83954_(boolean onOsx) {
    }

    /** destroyBuffers. */
    public void m_83930_() {
    }

    /** setClearColor. */
    public void m_83931_(float r, float g, float b, float a) {
    }

    /** getColorTextureId. */
    public int m_83975_() {
        return 0;
    }
}
