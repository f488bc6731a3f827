// Stand-in for Minecraft's TextureManager (the client's textures by id): a plain no-op.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Keeps nothing. */
public class TextureManager {

    /** register: under a made-up id. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        return new ResourceLocation("minecraft", "dynamic/" + name);
    }

    /** release. */
    public void m_118513_(ResourceLocation id) {
    }

    /** register. */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
    }
}
