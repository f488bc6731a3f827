// Stand-in for Minecraft's Sheets (the render types of block and chest sheets): plain no-op values.
package net.minecraft.client.renderer;

/** Sheet render types. */
public final class Sheets {

    private Sheets() {}

    public static RenderType m_110790_() {
        return RenderType.m_110466_();
    }

    public static RenderType m_110792_() {
        return RenderType.m_110466_();
    }
}
