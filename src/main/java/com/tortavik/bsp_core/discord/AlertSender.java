package com.tortavik.bsp_core.discord;

/** Where a {@link DiscordAlert} goes once made. */
@FunctionalInterface
public interface AlertSender {
    /**
     * Receives each alert in place of the Redis publish while registered.
     */
    void send(DiscordAlert alert);
}
