// Stand-in for Minecraft's TextureAtlasSprite (one sprite on a sheet): covers the whole sheet.
package net.minecraft.client.renderer.texture;

/** A sprite; its 16 pixels map onto 0..1 of the sheet. */
public class TextureAtlasSprite {

    /** getU. */
    public float m_118367_(double u) {
        return (float) (u / 16);
    }

    /** getV. */
    public float m_118393_(double v) {
        return (float) (v / 16);
    }
}
