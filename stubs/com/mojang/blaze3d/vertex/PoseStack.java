// Stand-in for Minecraft's PoseStack (the render transform stack): a plain no-op, the pose stays the identity.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Transforms nothing. */
public class PoseStack {

    private final Pose pose = new Pose();

    /** One pose: position and normal matrices. */
    public static final class Pose {

        private final Matrix4f matrix = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        /** pose. */
        public Matrix4f m_252922_() {
            return matrix;
        }

        /** normal. */
        public Matrix3f m_252943_() {
            return normal;
        }
    }

    /** pushPose. */
    public void m_85836_() {
    }

    /** popPose. */
    public void m_85849_() {
    }

    /** last. */
    public Pose m_85850_() {
        return pose;
    }

    /** clear: whether only the bottom pose is left. */
    public boolean m_85851_() {
        return true;
    }

    /** setIdentity. */
    public void m_166856_() {
    }

    /** translate. */
    public void m_85837_(double x, double y, double z) {
    }

    /** translate. */
    public void m_252880_(float x, float y, float z) {
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
    }

    /** mulPose. */
    public void m_252781_(Quaternionf rotation) {
    }
}
