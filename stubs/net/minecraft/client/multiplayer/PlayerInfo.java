// Stand-in for Minecraft's PlayerInfo (a tab-list entry on the client): never made by the no-op client.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;

/** A tab-list entry. */
public class PlayerInfo {

    private PlayerInfo() {}

    /** getSkinLocation. */
    public ResourceLocation m_105337_() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
