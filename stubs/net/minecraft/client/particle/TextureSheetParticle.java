// Stand-in for Minecraft's TextureSheetParticle (a square particle showing a sprite): the sprite picked only.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {

    /** sprite. */
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** pickSprite: one of the set's sprites. */
    protected void m_108335_(SpriteSet sprites) {
        this.f_108321_ = sprites.m_213979_(f_107223_);
    }
}
