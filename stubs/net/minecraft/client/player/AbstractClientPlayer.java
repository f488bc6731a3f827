// Stand-in for Minecraft's AbstractClientPlayer (a player as the client sees it): never made by the no-op client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player on the client. */
public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** getSkinTextureLocation. */
    public ResourceLocation m_108560_() {
        return DefaultPlayerSkin.m_118627_(m_36316_().getId());
    }
}
