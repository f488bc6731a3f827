// Stand-in for Forge's ServerLifecycleHooks: the running server, set by the stand-in host.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Access to the running server. */
public final class ServerLifecycleHooks {

    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return current;
    }

    /** Stand-in only: the host sets the server when it starts one and clears it when it stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        current = server;
    }
}
