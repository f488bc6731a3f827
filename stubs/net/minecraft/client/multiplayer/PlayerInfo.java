// Stand-in for Minecraft's PlayerInfo (a tab-list entry on the client): never made by the no-op client.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

/** A tab-list entry. */
public class PlayerInfo {

    private PlayerInfo() {}

    /** getProfile. */
    public GameProfile m_105312_() {
        return null;
    }

    /** getSkinLocation. */
    public ResourceLocation m_105337_() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
