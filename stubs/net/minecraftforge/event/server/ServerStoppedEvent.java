// Stand-in for Forge's ServerStoppedEvent: posted by the stand-in host when the server has stopped.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {

    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
