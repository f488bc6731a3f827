// Stand-in for Forge's ServerStoppingEvent: posted by the stand-in host when the server is stopping (players still online).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server is stopping (players still online). */
public class ServerStoppingEvent extends ServerLifecycleEvent {

    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
