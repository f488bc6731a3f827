// Stand-in for Minecraft's TextureManager (the client's textures by id): a plain no-op.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Keeps nothing. */
public class TextureManager {

    /** register. */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
    }
}
