// Stand-in for Forge's ClientPlayerNetworkEvent: client join/leave events (never posted: the no-op client joins nothing).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The client's connection to a server changed. */
public abstract class ClientPlayerNetworkEvent extends Event {

    /** The client left the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
