// Stand-in for Minecraft's OverlayTexture (the hurt and flash overlay): only the no-overlay value.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates. */
public class OverlayTexture {

    /** NO_OVERLAY. */
    public static final int f_118083_ = 0;
}
