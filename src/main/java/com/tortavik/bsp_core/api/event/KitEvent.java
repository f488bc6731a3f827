package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Kits changed, or a player received or is owed one.
 */
public abstract class KitEvent extends Event {

    /** How it came to the player. */
    public enum How {
        /**
         * Only Owed and Given carry a How; Changed has no player, so it has none.
         */
        FIRST_JOIN, REDEEMED, REWARD, ADMIN, TEST
    }

    /** Shared fields: every kit event knows which kit and which server. */
    private final MinecraftServer server;
    private final String kitId;
    private final String kitName;

    /**
     * Protected, so an event is built only through a subtype. The three values are stored as
     * passed, with no null checks.
     */
    protected KitEvent(MinecraftServer server, String kitId, String kitName) {
        this.server = server;
        this.kitId = kitId;
        this.kitName = kitName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getKitId() {
        return kitId;
    }

    public String getKitName() {
        return kitName;
    }

    /**
     * A kit changed. {@code deleted} tells whether the kit was removed.
     */
    public static final class Changed extends KitEvent {
        private final boolean deleted;
        /**
         * Stored as passed; nothing here ties it to deleted.
         */
        private final boolean heard;

        /**
         * Changed is final, while Owed and Given are not, so no subtype of Changed can be posted.
         */
        public Changed(MinecraftServer server, String kitId, String kitName,
                       boolean deleted, boolean heard) {
            super(server, kitId, kitName);
            this.deleted = deleted;
            this.heard = heard;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isHeard() {
            return heard;
        }
    }

    /**
     * A kit is owed to a player.
     */
    public static class Owed extends KitEvent {
        private final java.util.UUID player;
        private final How how;

        /**
         * Owed and Given carry the same fields, so only the event type tells whether the kit is
         * still owed or already given.
         */
        public Owed(MinecraftServer server, String kitId, String kitName,
                    java.util.UUID player, How how) {
            super(server, kitId, kitName);
            this.player = player;
            this.how = how;
        }

        public java.util.UUID getPlayer() {
            return player;
        }

        public How getHow() {
            return how;
        }
    }

    /**
     * A player was given a kit.
     */
    public static class Given extends KitEvent {
        private final java.util.UUID player;
        private final How how;

        public Given(MinecraftServer server, String kitId, String kitName,
                     java.util.UUID player, How how) {
            super(server, kitId, kitName);
            this.player = player;
            this.how = how;
        }

        public java.util.UUID getPlayer() {
            return player;
        }

        public How getHow() {
            return how;
        }
    }
}
