// Stand-in for Minecraft's ClientLevel (the client's copy of a level): never made by the no-op client.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The client's level. */
public class ClientLevel extends Level {

    /** getEntity: by its id; the stand-in's client holds no entities. */
    @javax.annotation.Nullable
    public net.minecraft.world.entity.Entity m_6815_(int id) { return null; }

    private ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }
}
