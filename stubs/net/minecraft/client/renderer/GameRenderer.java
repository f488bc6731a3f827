// Stand-in for Minecraft's GameRenderer (draws a frame): a plain no-op.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws nothing. */
public class GameRenderer {

    private final Camera camera = new Camera();

    /** getMainCamera. */
    public Camera m_109153_() {
        return camera;
    }

    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() {
        return null;
    }

    /** getPositionTexShader. */
    public static ShaderInstance m_172817_() {
        return null;
    }
}
