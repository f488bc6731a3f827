/*
 * Forge event type for score updates: the abstract base holds only the server, and its one
 * subtype, Changed, carries a player's id, name, points, the applied delta, totems and best tier.
 */
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Score state changed.
 */
public abstract class ScoreEvent extends Event {

    private final MinecraftServer server;

    protected ScoreEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * A player's points changed.
     */
    public static class Changed extends ScoreEvent {
        private final UUID player;
        private final String name;
        private final int points;
        /** The change just applied. */
        private final int delta;
        private final int totems;
        private final int bestTier;

        /**
         * Every value is stored exactly as passed, with no range checks. Points and delta are
         * separate arguments, so nothing here ties one to the other.
         */
        public Changed(MinecraftServer server, UUID player, String name,
                       int points, int delta, int totems, int bestTier) {
            super(server);
            this.player = player;
            this.name = name;
            this.points = points;
            this.delta = delta;
            this.totems = totems;
            this.bestTier = bestTier;
        }

        public UUID getPlayer() {
            return player;
        }

        public String getName() {
            return name;
        }

        public int getPoints() {
            return points;
        }

        public int getDelta() {
            return delta;
        }

        public int getTotems() {
            return totems;
        }

        public int getBestTier() {
            return bestTier;
        }
    }
}
