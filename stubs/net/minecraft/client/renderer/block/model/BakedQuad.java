// Stand-in for Minecraft's BakedQuad (one textured face of a baked model): its face and sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {

    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(Direction direction, TextureAtlasSprite sprite) {
        this.direction = direction;
        this.sprite = sprite;
    }

    /** getDirection. */
    public Direction m_111306_() { return direction; }

    /** getSprite. */
    public TextureAtlasSprite m_173410_() { return sprite; }
}
