// Stand-in for Minecraft's RenderBuffers (the client's shared vertex buffers): a plain no-op.
package net.minecraft.client.renderer;

/** The shared buffers. */
public class RenderBuffers {

    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
