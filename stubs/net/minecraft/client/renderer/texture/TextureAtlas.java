// Stand-in for Minecraft's TextureAtlas (a sheet of sprites): hands out whole-sheet sprites.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite sheet. */
public class TextureAtlas extends AbstractTexture {

    /** getSprite. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return new TextureAtlasSprite();
    }
}
