// Stand-in for Minecraft's ClientLevel (the client's copy of a level): never made by the no-op client.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The client's level. */
public class ClientLevel extends Level {

    private ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }
}
