package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Team lifecycle changes: a team was created or disbanded, a member joined
 * or left, leadership moved, or an alliance changed.
 */
public abstract class TeamEvent extends Event {

    /** Shared fields: every team event knows which server it landed on. */
    private final MinecraftServer server;
    private final UUID teamId;
    private final String teamName;

    /**
     * Every team event, the alliance ones included, carries the team id and name. Subtypes add the
     * player or the alliance facts.
     */
    protected TeamEvent(MinecraftServer server, UUID teamId, String teamName) {
        this.server = server;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    /** A new team was created. */
    public static class Created extends TeamEvent {
        private final UUID leader;

        /**
         * leader is stored as passed; nothing checks that it names a member of the team.
         */
        public Created(MinecraftServer server, UUID teamId, String teamName, UUID leader) {
            super(server, teamId, teamName);
            this.leader = leader;
        }

        public UUID getLeader() {
            return leader;
        }
    }

    /** A player joined. */
    public static class Joined extends TeamEvent {
        private final UUID player;

        public Joined(MinecraftServer server, UUID teamId, String teamName, UUID player) {
            super(server, teamId, teamName);
            this.player = player;
        }

        public UUID getPlayer() {
            return player;
        }
    }

    /**
     * A player stopped being a member: they left, were kicked, or the team
     * was disbanded.
     */
    public static class Left extends TeamEvent {
        private final UUID player;
        private final Reason reason;

        /**
         * Left with DISBANDED concerns a single member. Disbanded is a separate event that carries
         * the team and who disbanded it.
         */
        public enum Reason {LEFT, KICKED, DISBANDED}

        public Left(MinecraftServer server, UUID teamId, String teamName, UUID player, Reason reason) {
            super(server, teamId, teamName);
            this.player = player;
            this.reason = reason;
        }

        public UUID getPlayer() {
            return player;
        }

        public Reason getReason() {
            return reason;
        }
    }

    /** Leadership moved. */
    public static class LeaderChanged extends TeamEvent {
        private final UUID previous;
        private final UUID leader;

        /**
         * previous and leader are stored as passed; nothing checks that they differ.
         */
        public LeaderChanged(MinecraftServer server, UUID teamId, String teamName, UUID previous, UUID leader) {
            super(server, teamId, teamName);
            this.previous = previous;
            this.leader = leader;
        }

        public UUID getPrevious() {
            return previous;
        }

        public UUID getLeader() {
            return leader;
        }
    }

    /**
     * A team was disbanded.
     */
    public static class Disbanded extends TeamEvent {
        /** Who disbanded it, or null. */
        @Nullable
        private final UUID by;

        /**
         * by may be null and is returned unchanged, so callers of getBy must check for it.
         */
        public Disbanded(MinecraftServer server, UUID teamId, String teamName, @Nullable UUID by) {
            super(server, teamId, teamName);
            this.by = by;
        }

        @Nullable
        public UUID getBy() {
            return by;
        }
    }

    /**
     * The team joined an alliance.
     */
    public static class Allied extends AllianceEvent {
        /**
         * Allied, AllianceLeft, AllianceBroken and AllyTeleportRequest extend AllianceEvent, which
         * is declared further down. Nested types can refer to each other in any order.
         */
        public Allied(MinecraftServer server, UUID teamId, String teamName,
                      UUID allianceId, String allianceName) {
            super(server, teamId, teamName, allianceId, allianceName);
        }
    }

    /**
     * The team left an alliance.
     */
    public static class AllianceLeft extends AllianceEvent {
        private final boolean ended;

        public AllianceLeft(MinecraftServer server, UUID teamId, String teamName,
                            UUID allianceId, String allianceName, boolean ended) {
            super(server, teamId, teamName, allianceId, allianceName);
            this.ended = ended;
        }

        public boolean isEnded() {
            return ended;
        }
    }

    /**
     * An alliance was broken.
     */
    public static class AllianceBroken extends AllianceEvent {
        private final UUID thief;
        private final UUID owner;
        private final boolean ended;

        /**
         * thief, owner and ended are stored as passed, with no null check and no check that thief
         * and owner differ.
         */
        public AllianceBroken(MinecraftServer server, UUID teamId, String teamName,
                              UUID allianceId, String allianceName,
                              UUID thief, UUID owner, boolean ended) {
            super(server, teamId, teamName, allianceId, allianceName);
            this.thief = thief;
            this.owner = owner;
            this.ended = ended;
        }

        public UUID getThief() {
            return thief;
        }

        public UUID getOwner() {
            return owner;
        }

        public boolean isEnded() {
            return ended;
        }
    }

    /**
     * A member asked to teleport to a teammate, who may be on another server.
     */
    public static class TeleportRequest extends TeamEvent {
        /**
         * The requester is a live ServerPlayer on this server. The target is only a UUID, a name
         * and a server name, since the target may be elsewhere.
         */
        private final ServerPlayer player;
        private final UUID target;
        private final String targetName;
        private final String targetServer;
        /**
         * The only mutable field in these events. It starts false and has no way to be cleared, so
         * once set it stays set for every later reader of this same event object.
         */
        private boolean handled;

        public TeleportRequest(MinecraftServer server, UUID teamId, String teamName,
                               ServerPlayer player, UUID target, String targetName, String targetServer) {
            super(server, teamId, teamName);
            this.player = player;
            this.target = target;
            this.targetName = targetName;
            this.targetServer = targetServer;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public UUID getTarget() {
            return target;
        }

        public String getTargetName() {
            return targetName;
        }

        /** The server the target is on. */
        public String getTargetServer() {
            return targetServer;
        }

        /** Call once the request has been taken care of, so something else doesn't try it too. */
        public void setHandled() {
            this.handled = true;
        }

        public boolean isHandled() {
            return handled;
        }
    }

    /**
     * A member asked to teleport to an ally, who may be on another server.
     */
    public static class AllyTeleportRequest extends AllianceEvent {
        /**
         * Same fields and handled flag as TeleportRequest, but it extends AllianceEvent, so it
         * also carries the alliance id and name. Neither type extends the other, so a listener for
         * one does not receive the other.
         */
        private final ServerPlayer player;
        private final UUID target;
        private final String targetName;
        private final String targetServer;
        /**
         * Separate from TeleportRequest's flag. Setting it here has no effect on any team teleport
         * request.
         */
        private boolean handled;

        public AllyTeleportRequest(MinecraftServer server, UUID teamId, String teamName,
                                   UUID allianceId, String allianceName,
                                   ServerPlayer player, UUID target, String targetName,
                                   String targetServer) {
            super(server, teamId, teamName, allianceId, allianceName);
            this.player = player;
            this.target = target;
            this.targetName = targetName;
            this.targetServer = targetServer;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public UUID getTarget() {
            return target;
        }

        public String getTargetName() {
            return targetName;
        }

        /** The server the target is on. */
        public String getTargetServer() {
            return targetServer;
        }

        /** Call once the request has been taken care of, so something else doesn't try it too. */
        public void setHandled() {
            this.handled = true;
        }

        public boolean isHandled() {
            return handled;
        }
    }

    /**
     * The alliance facts shared by every alliance event.
     */
    public abstract static class AllianceEvent extends TeamEvent {
        /**
         * Abstract, so it reaches listeners only through a subtype. A listener for AllianceEvent
         * receives all of its subtypes.
         */
        private final UUID allianceId;
        private final String allianceName;

        /**
         * Protected, so only subtypes call it. The alliance values are stored as passed, with no
         * null check.
         */
        protected AllianceEvent(MinecraftServer server, UUID teamId, String teamName,
                                UUID allianceId, String allianceName) {
            super(server, teamId, teamName);
            this.allianceId = allianceId;
            this.allianceName = allianceName;
        }

        public UUID getAllianceId() {
            return allianceId;
        }

        public String getAllianceName() {
            return allianceName;
        }
    }
}
