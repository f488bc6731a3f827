// Stand-in for Minecraft's SpriteSet (the sprites a particle type may show): only the members bsp_core calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {

    /** get: one sprite chosen at random. */
    TextureAtlasSprite m_213979_(RandomSource random);
}
