// Stand-in for Minecraft's PoseStack (the render transform stack): a plain no-op.
package com.mojang.blaze3d.vertex;

/** Transforms nothing. */
public class PoseStack {

    /** pushPose. */
    public void m_85836_() {
    }

    /** popPose. */
    public void m_85849_() {
    }

    /** translate. */
    public void m_252880_(float x, float y, float z) {
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
    }
}
