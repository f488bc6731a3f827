// Stand-in for Minecraft's LocalPlayer (the client's own player): never made, as the no-op client joins no world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's player. */
public class LocalPlayer extends Player {

    private LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_7500_() {
        return false;
    }
}
