/*
 * Forge event types for season changes, sharing an abstract base that holds the server. Ended
 * records which season ended, who ended it and whether it was a full or season reset; its two
 * shorter constructors chain to the full one, which normalizes the flags in one place. Wiped names
 * a player whose season data is being cleared and whether they are new.
 */
package com.tortavik.bsp_core.api.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class SeasonEvent extends Event {

    /** Shared fields: every season event knows which server it landed on. */
    private final MinecraftServer server;

    protected SeasonEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * The season ended.
     */
    public static class Ended extends SeasonEvent {
        /** The season that just ended. */
        private final int endedNumber;
        /** Always true when {@link #seasonReset} is true. */
        private final boolean fullReset;
        /** Who ended it. */
        private final String by;
        private final boolean seasonReset;
        private final boolean origin;
        /** Reset instant; 0 unless {@link #seasonReset} is true. */
        private final long resetMs;

        /**
         * Chains with seasonReset false, origin true and resetMs 0, so fullReset keeps whatever
         * value the caller passes.
         */
        public Ended(MinecraftServer server, int endedNumber, boolean fullReset, String by) {
            this(server, endedNumber, fullReset, by, false, true, 0L);
        }

        public Ended(MinecraftServer server, int endedNumber, boolean fullReset,
                     String by, boolean seasonReset, boolean origin) {
            // Passes resetMs 0, so even with seasonReset true the stored reset instant from this
            // constructor is 0.
            this(server, endedNumber, fullReset, by, seasonReset, origin, 0L);
        }

        public Ended(MinecraftServer server, int endedNumber, boolean fullReset,
                     String by, boolean seasonReset, boolean origin, long resetMs) {
            super(server);
            // Example: seasonReset false with resetMs 1000 stores 0, while seasonReset true with
            // resetMs 1000 stores 1000.
            this.resetMs = seasonReset ? resetMs : 0L;
            this.endedNumber = endedNumber;
            // Example: fullReset false with seasonReset true stores true, so isFullReset reports
            // true for every season reset whatever the caller passed.
            this.fullReset = fullReset || seasonReset;
            this.by = by;
            this.seasonReset = seasonReset;
            this.origin = origin;
        }

        public boolean isSeasonReset() {
            return seasonReset;
        }

        public boolean isOrigin() {
            return origin;
        }

        /** Reset instant; 0 unless this is a season reset. */
        public long getResetMs() {
            return resetMs;
        }

        public int getEndedNumber() {
            return endedNumber;
        }

        public boolean isFullReset() {
            return fullReset;
        }

        public String getBy() {
            return by;
        }
    }

    /**
     * This server's season data is being wiped for a player.
     */
    public static class Wiped extends SeasonEvent {
        private final ServerPlayer player;
        /** The season that just ended. */
        private final int endedNumber;
        private final boolean newPlayer;

        public Wiped(MinecraftServer server, ServerPlayer player, int endedNumber) {
            // Defaults newPlayer to false.
            this(server, player, endedNumber, false);
        }

        public Wiped(MinecraftServer server, ServerPlayer player,
                     int endedNumber, boolean newPlayer) {
            super(server);
            this.player = player;
            this.endedNumber = endedNumber;
            this.newPlayer = newPlayer;
        }

        public boolean isNewPlayer() {
            return newPlayer;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public int getEndedNumber() {
            return endedNumber;
        }
    }
}
