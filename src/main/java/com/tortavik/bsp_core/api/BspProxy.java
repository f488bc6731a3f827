package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.proxy.ProxyRelay;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The proxy relay for cross-server chat.
 */
public final class BspProxy {
    private BspProxy() {}

    /** The messaging channel the proxy relay is on. */
    public static final ResourceLocation CHANNEL = ProxyRelay.CHANNEL;

    /** True when the proxy relay is enabled. */
    public static boolean relayEnabled() {
        return ProxyRelay.enabled();
    }

    /** Relay a player's chat message to the other servers through the proxy. */
    public static void relayChat(ServerPlayer player, Component message) {
        // This does not check relayEnabled itself; callers who care should check it first.
        ProxyRelay.relay(player, message);
    }
}
