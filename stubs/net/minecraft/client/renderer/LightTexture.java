// Stand-in for Minecraft's LightTexture (the light map): packs and unpacks block and sky light.
package net.minecraft.client.renderer;

/** Packed light: block light in bits 4-7, sky light in bits 20-23. */
public class LightTexture {

    /** block light of a packed value. */
    public static int m_109883_(int packed) {
        return (packed >> 4) & 0xF;
    }

    /** sky light of a packed value. */
    public static int m_109894_(int packed) {
        return (packed >> 20) & 0xF;
    }

    /** pack. */
    public static int m_109885_(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
