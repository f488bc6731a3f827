package com.tortavik.bsp_core.discord;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * What BSP-Core needs from the store it shares with the Discord bot.
 */
public interface LinkStore {

    /**
     * Writes the code with a time to live, deleting {@code previousCode} first when given.
     * {@code then} gets whether it worked.
     */
    void putCode(String code, @Nullable String previousCode, UUID player, String name,
                 int ttlSeconds, Consumer<Boolean> then);

    /**
     * Whether the player is linked. {@code then} may get {@code null} when the store could not
     * be asked.
     */
    void isLinked(UUID player, Consumer<Boolean> then);

    /**
     * Deletes the link and any outstanding code, and tells the bot. {@code then} gets whether it
     * worked.
     */
    void unlink(UUID player, @Nullable String pendingCode, Consumer<Boolean> then);

    /**
     * Reads and removes the player's undelivered-message note; {@code then} gets whether there
     * was one.
     */
    void takeUndelivered(UUID player, Consumer<Boolean> then);
}
