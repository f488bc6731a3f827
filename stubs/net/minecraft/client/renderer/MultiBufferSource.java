// Stand-in for Minecraft's MultiBufferSource (hands out a vertex sink per render type): a plain no-op.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Vertex sinks by render type. */
public interface MultiBufferSource {

    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** Sinks drawn in batches. */
    class BufferSource implements MultiBufferSource {

        private final BufferBuilder sink = new BufferBuilder();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return sink;
        }

        /** endBatch. */
        public void m_109911_() {
        }
    }
}
