/*
 * Wraps another VertexConsumer and forwards each call to it, but multiplies the fourth int
 * argument of the two four-int calls by alpha, rounding the result.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Forwards every vertex element to another consumer, scaling the alpha of each colour by
 *  {@code alpha}; everything else passes straight through. */
public record FaintConsumer(VertexConsumer to, float alpha) implements VertexConsumer {
    /**
     * Each chained call returns this wrapper rather than the wrapped one, so the rest of a call
     * chain still goes through the scaling.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { to.m_5483_(x, y, z); return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        // For example, a = 200 and alpha = 0.5f gives Math.round(100.0f) = 100.
        to.m_6122_(r, g, b, Math.round(a * alpha)); return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { to.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { to.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { to.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { to.m_5601_(x, y, z); return this; }
    @Override public void m_5752_() { to.m_5752_(); }
    /**
     * Applies the same rounding and scaling to the void four-int form.
     */
    @Override public void m_7404_(int r, int g, int b, int a) { to.m_7404_(r, g, b, Math.round(a * alpha)); }
    @Override public void m_141991_() { to.m_141991_(); }
}
