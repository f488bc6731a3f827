// Stand-in for Minecraft's ModelManager (the baked models and atlases): a plain no-op.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Models and sheets. */
public class ModelManager {

    /** The model under an id (none are baked here). */
    public BakedModel getModel(ResourceLocation id) {
        return null;
    }

    /** getAtlas. */
    public TextureAtlas m_119428_(ResourceLocation atlas) {
        return new TextureAtlas();
    }
}
