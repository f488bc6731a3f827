// Stand-in for Forge's ServerStartingEvent: posted by the stand-in host when the server is starting (before commands are registered).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server is starting (before commands are registered). */
public class ServerStartingEvent extends ServerLifecycleEvent {

    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
