/*
 * Events for a totem changing state at a dimension-qualified position, built on the Forge event
 * base class. The abstract base fixes the server, position and owner at construction, and each
 * nested subclass adds the data for one kind of change: placement, removal, owner change, and a
 * steal's start and end. Every field is final, so an event's data cannot change after it is
 * created.
 */
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A totem changing state at a position.
 */
public abstract class TotemEvent extends Event {
    private final MinecraftServer server;
    private final GlobalPos where;
    /**
     * Null stands for a totem with no owner, so readers of getOwner must check for it; the Placed
     * constructor is the only one whose owner parameter is not marked nullable.
     */
    @Nullable private final UUID owner;

    protected TotemEvent(MinecraftServer server, GlobalPos where, @Nullable UUID owner) {
        this.server = server;
        this.where = where;
        this.owner = owner;
    }

    public MinecraftServer getServer() { return server; }
    public GlobalPos getWhere() { return where; }
    @Nullable public UUID getOwner() { return owner; }

    /** A totem has been placed. */
    public static class Placed extends TotemEvent {
        public Placed(MinecraftServer server, GlobalPos where, UUID owner) {
            super(server, where, owner);
        }
    }

    /** A totem has been removed. */
    public static class Removed extends TotemEvent {
        public Removed(MinecraftServer server, GlobalPos where, @Nullable UUID owner) {
            super(server, where, owner);
        }
    }

    /** The totem's owner has changed. */
    public static class OwnerChanged extends TotemEvent {
        /**
         * The owner before the change, while the inherited getOwner gives the new one; either side
         * may be null, covering a change from or to no owner.
         */
        @Nullable private final UUID previous;

        public OwnerChanged(MinecraftServer server, GlobalPos where,
                            @Nullable UUID previous, @Nullable UUID owner) {
            super(server, where, owner);
            this.previous = previous;
        }

        @Nullable public UUID getPrevious() { return previous; }
    }

    /** Someone has started stealing a totem, taking the given number of seconds. */
    public static class StealStarted extends TotemEvent {
        private final UUID thief;
        private final String thiefName;
        /**
         * Stored exactly as passed, with no check here that it is positive.
         */
        private final int seconds;

        public StealStarted(MinecraftServer server, GlobalPos where,
                            @Nullable UUID owner, UUID thief, String thiefName, int seconds) {
            super(server, where, owner);
            this.thief = thief;
            this.thiefName = thiefName;
            this.seconds = seconds;
        }

        public UUID getThief() { return thief; }
        public String getThiefName() { return thiefName; }
        public int getSeconds() { return seconds; }
    }

    /** A steal has ended, successfully or not. */
    public static class StealEnded extends TotemEvent {
        private final UUID thief;
        private final String thiefName;
        private final boolean success;
        /**
         * Kept for both outcomes, so a successful steal also carries a key.
         */
        private final String reasonKey;

        public StealEnded(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                          UUID thief, String thiefName, boolean success, String reasonKey) {
            super(server, where, owner);
            this.thief = thief;
            this.thiefName = thiefName;
            this.success = success;
            this.reasonKey = reasonKey;
        }

        public UUID getThief() { return thief; }
        public String getThiefName() { return thiefName; }
        public boolean isSuccess() { return success; }
        /** The reason's translation key. */
        public String getReasonKey() { return reasonKey; }
    }
}
