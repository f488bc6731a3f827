// Stand-in for Minecraft's VertexConsumer (a sink of vertices being drawn): a plain no-op.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Takes vertices and draws nothing; every call returns this sink for chaining. */
public interface VertexConsumer {

    /** vertex. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color. */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords. */
    VertexConsumer m_7122_(int u, int v);

    /** uv2. */
    VertexConsumer m_7120_(int u, int v);

    /** normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** defaultColor. */
    void m_7404_(int r, int g, int b, int a);

    /** unsetDefaultColor. */
    void m_141991_();

    /** vertex (transformed). */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    /** normal (transformed). */
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    /** overlayCoords (packed). */
    default VertexConsumer m_86008_(int packedOverlay) {
        return this;
    }

    /** uv2 (packed). */
    default VertexConsumer m_85969_(int packedLight) {
        return this;
    }

    /** vertex (all at once). */
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
    }
}
