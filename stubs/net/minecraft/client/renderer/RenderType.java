// Stand-in for Minecraft's RenderType (how a layer of geometry is drawn): plain no-op values.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A render layer; every factory returns the one shared layer. */
public class RenderType {

    private static final RenderType ANY = new RenderType();

    /** solid. */
    public static RenderType m_110451_() {
        return ANY;
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return ANY;
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return ANY;
    }

    public static RenderType m_110460_(ResourceLocation texture, boolean outline) {
        return ANY;
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return ANY;
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return ANY;
    }

    public static RenderType m_110466_() {
        return ANY;
    }

    public static RenderType m_110502_() {
        return ANY;
    }

    public static RenderType m_110504_() {
        return ANY;
    }

    public static RenderType m_269058_() {
        return ANY;
    }

    public static RenderType m_286086_() {
        return ANY;
    }

    /** setupRenderState. */
    public void m_110185_() {
    }

    /** clearRenderState. */
    public void m_110188_() {
    }
}
