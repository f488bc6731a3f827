package com.tortavik.bsp_core.discord;

import com.google.gson.JsonObject;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;

/**
 * One event BSP-Core reports to the Discord bot: a steal warning, a steal's outcome, or a plain
 * channel ping. Serialised as JSON for the bot.
 */
public record DiscordAlert(Type type, @Nullable UUID player, String server, String world,
        int x, int y, int z, String thief, int secondsLeft, String reason, long sentAt) {

    /** The message schema version written into every alert. */
    public static final int VERSION = 1;

    /**
     * The key, not the constant name, is the JSON "type" value. Renaming a constant leaves the
     * output unchanged; changing a key does not.
     */
    public enum Type {
        /** A steal has started and the owner is being warned. */
        WARNING("warning"),
        /** The steal ended without the totem being taken. */
        SAVED("saved"),
        /** The steal succeeded. */
        STOLEN("stolen"),
        /** A ping for this server's channel, without a player on it. */
        CHANNEL("channel");

        public final String key;

        Type(String key) {
            this.key = key;
        }
    }

    /** The channel's ping, carrying only the server and the time. */
    public static DiscordAlert channel(String server, long now) {
        // The empty world, zeroed coordinates and null player are never written, because toJson
        // stops after the common fields for CHANNEL.
        return new DiscordAlert(Type.CHANNEL, null, server, "", 0, 0, 0, "", 0, "", now);
    }

    public static DiscordAlert warning(UUID owner, String server, GlobalPos where,
                                       String thief, int secondsLeft, long now) {
        // Only WARNING carries secondsLeft. The reason stays empty, and toJson does not write it
        // for this type.
        return new DiscordAlert(Type.WARNING, owner, server, where.m_122640_().m_135782_().toString(),
                where.m_122646_().m_123341_(), where.m_122646_().m_123342_(), where.m_122646_().m_123343_(),
                thief, secondsLeft, "", now);
    }

    public static DiscordAlert outcome(UUID owner, String server, GlobalPos where, String thief,
                                       boolean stolen, String reasonKey, long now) {
        // Only SAVED writes a reason, so the word is worked out just for that case. secondsLeft is
        // 0 here and is not written.
        return new DiscordAlert(stolen ? Type.STOLEN : Type.SAVED, owner, server,
                where.m_122640_().m_135782_().toString(), where.m_122646_().m_123341_(),
                where.m_122646_().m_123342_(), where.m_122646_().m_123343_(),
                thief, 0, stolen ? "" : reason(reasonKey), now);
    }

    /**
     * Maps a steal-ending translation key to the short reason word sent to the bot, so no raw
     * translation key leaves the server.
     */
    static String reason(String reasonKey) {
        return switch (reasonKey) {
            case "message.bsp_core.steal.failed_thief_gone" -> "interrupted";
            case "message.bsp_core.steal.failed_left" -> "left";
            case "message.bsp_core.steal.totem_gone" -> "totem_gone";
            case "message.bsp_core.steal.cancelled_admin" -> "cancelled";
            // Any other key falls back to a neutral "ended".
            default -> "ended";
        };
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("v", VERSION);
        o.addProperty("type", type.key);
        o.addProperty("server", server);
        o.addProperty("sentAt", sentAt);
        if (type == Type.CHANNEL) {
            return o.toString();
        }
        // String.valueOf writes a null player as the text "null" rather than dropping the field.
        // Only CHANNEL is built with a null player, and it has returned above.
        o.addProperty("player", String.valueOf(player));
        o.addProperty("world", world);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("thief", thief);
        // Fields by type: secondsLeft only for WARNING, reason only for SAVED. STOLEN gets
        // neither.
        if (type == Type.WARNING) {
            o.addProperty("secondsLeft", secondsLeft);
        }
        if (type == Type.SAVED) {
            o.addProperty("reason", reason);
        }
        return o.toString();
    }
}
