// Stand-in for Forge's ServerStartedEvent: posted by the stand-in host when the server has started.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server has started. */
public class ServerStartedEvent extends ServerLifecycleEvent {

    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
