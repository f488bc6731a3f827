// Stand-in for Minecraft's DefaultPlayerSkin (the default skins): one skin for everyone.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The default skin. */
public final class DefaultPlayerSkin {

    private DefaultPlayerSkin() {}

    /** getDefaultSkin. */
    public static ResourceLocation m_118627_(UUID id) {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
