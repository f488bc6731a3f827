// Stand-in for Forge's ServerLifecycleEvent: base of the server start/stop events the stand-in host posts.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** A server lifecycle step. */
public abstract class ServerLifecycleEvent extends Event {

    protected final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
