package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A reset for a single player.
 */
public abstract class PlayerResetEvent extends Event {

    /** Shared fields: every reset event knows which server it landed on. */
    private final MinecraftServer server;
    private final UUID player;
    private final String name;
    private final long resetMs;

    /**
     * The reset instant is stored as passed; no range is checked.
     */
    protected PlayerResetEvent(MinecraftServer server, UUID player, String name, long resetMs) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.resetMs = resetMs;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getPlayer() {
        return player;
    }

    public String getName() {
        return name;
    }

    public long getResetMs() {
        return resetMs;
    }

    /**
     * A player reset was recorded.
     */
    public static class Forgotten extends PlayerResetEvent {
        private final boolean origin;
        /** Who performed the reset. */
        private final String by;

        /**
         * Takes the player by UUID, so that player need not be online here. Cleared instead needs
         * the live ServerPlayer.
         */
        public Forgotten(MinecraftServer server, UUID player, String name, long resetMs,
                         boolean origin, String by) {
            super(server, player, name, resetMs);
            this.origin = origin;
            this.by = by;
        }

        public boolean isOrigin() {
            return origin;
        }

        public String getBy() {
            return by;
        }
    }

    /** The player's data is being cleared while they are on this server. */
    public static class Cleared extends PlayerResetEvent {
        /** The affected player. */
        private final ServerPlayer entity;

        public Cleared(MinecraftServer server, ServerPlayer entity, String name, long resetMs) {
            // The UUID is read from entity, so entity must be non-null. getPlayer() returns the
            // value m_20148_() gave at construction.
            super(server, entity.m_20148_(), name, resetMs);
            this.entity = entity;
        }

        public ServerPlayer getEntity() {
            return entity;
        }
    }
}
