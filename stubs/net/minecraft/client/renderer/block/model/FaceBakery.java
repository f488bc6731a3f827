// Stand-in for Minecraft's FaceBakery (bakes a model face into a quad): the quad keeps its face and sprite.
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class FaceBakery {

    /** bakeQuad. */
    public BakedQuad m_111600_(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite,
                               Direction direction, BlockModelRotation rotation, @Nullable Object elementRotation,
                               boolean shade, ResourceLocation model) {
        return new BakedQuad(direction, sprite);
    }
}
