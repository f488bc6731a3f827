package com.tortavik.bsp_core.discord;

import com.google.gson.JsonObject;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * The {@link LinkStore} on Redis, with keys under the configured Discord channel name.
 */
public final class RedisLinkStore implements LinkStore {

    /**
     * Read from the config on every call, and shared by all keys, the unlink publish and the alert
     * publish. Changing it moves every key.
     */
    static String channel() {
        return BSPConfig.getOr(BSPConfig.DISCORD_REDIS_CHANNEL, "bsp_core:discord");
    }

    static String codeKey(String code) {
        return channel() + ":code:" + code;
    }

    static String linkedKey(UUID player) {
        return channel() + ":linked:" + player;
    }

    /** A note that a message to the player could not be delivered; taken on the next login. */
    static String undeliveredKey(UUID player) {
        return channel() + ":undelivered:" + player;
    }

    /** The value stored under a code key, for the bot to read when the code is redeemed. */
    public static String codeValue(UUID player, String name, long expiresAt) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("player", player.toString());
        o.addProperty("name", name);
        o.addProperty("server", DiscordAlerts.serverName());
        o.addProperty("expiresAt", expiresAt);
        return o.toString();
    }

    /** The message published on the channel when a player unlinks. */
    public static String unlinkMessage(UUID player, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("type", "unlink");
        o.addProperty("player", player.toString());
        o.addProperty("sentAt", now);
        return o.toString();
    }

    @Override
    public void putCode(String code, @Nullable String previousCode, UUID player, String name,
                        int ttlSeconds, Consumer<Boolean> then) {
        // This expiry is computed separately from the local one in DiscordLinks, so the two can
        // differ slightly.
        String value = codeValue(player, name, System.currentTimeMillis() + ttlSeconds * 1000L);
        NetworkStorage.redis("save a Discord link code", r -> {
            // EX gives the key the same lifetime as the local pending code, after which Redis
            // drops it.
            if (previousCode != null) r.call("DEL", codeKey(previousCode));
            r.call("SET", codeKey(code), value, "EX", String.valueOf(ttlSeconds));
            return Boolean.TRUE;
        }, ok -> then.accept(ok != null));
    }

    @Override
    public void isLinked(UUID player, Consumer<Boolean> then) {
        // Any reply other than 1 reads as not linked.
        NetworkStorage.redis("read a Discord link",
                r -> "1".equals(String.valueOf(r.call("EXISTS", linkedKey(player)))), then);
    }

    @Override
    public void unlink(UUID player, @Nullable String pendingCode, Consumer<Boolean> then) {
        // The keys are deleted before the unlink message is published.
        String message = unlinkMessage(player, System.currentTimeMillis());
        NetworkStorage.redis("end a Discord link", r -> {
            r.call("DEL", linkedKey(player));
            if (pendingCode != null) r.call("DEL", codeKey(pendingCode));
            r.call("PUBLISH", channel(), message);
            return Boolean.TRUE;
        }, ok -> then.accept(ok != null));
    }

    @Override
    public void takeUndelivered(UUID player, Consumer<Boolean> then) {
        // One DEL, not an EXISTS and then a DEL that a racing login could slip between.
        NetworkStorage.redis("read a Discord delivery note",
                r -> "1".equals(String.valueOf(r.call("DEL", undeliveredKey(player)))), then);
    }
}
