// Stand-in for Minecraft's LocalPlayer (the client's own player): never made, as the no-op client joins no world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's player. */
public class LocalPlayer extends AbstractClientPlayer {

    private LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_7500_() {
        return false;
    }
}
