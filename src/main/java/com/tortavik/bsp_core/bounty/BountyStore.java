package com.tortavik.bsp_core.bounty;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Where the bounty board keeps what it knows: open bounties, settled ones, and
 * the operations that change them. Results arrive through callbacks.
 */
public interface BountyStore {

    /** How a bounty left the board. */
    enum Ending {
        /** A hunter claimed the kill. */
        CLAIMED,
        /** Cancelled by the placer. */
        CANCELLED,
        /** Ran out of time. */
        EXPIRED,
        /** Removed from the board. */
        REMOVED,
        /** Removed without a refund. */
        REMOVED_NO_REFUND,
        /** Ended because the target is staff. */
        TARGET_STAFF
    }

    /** A settled bounty kept for the log. */
    record Closed(Bounty bounty, Ending ending, long closedMs,
                  @Nullable UUID hunter, String hunterName, String by,
                  boolean bonusPaid) {
    }

    /** An answer from the store; {@code key} is "ok" on success. */
    record Answer(String key, @Nullable Bounty bounty, boolean bonusPaid,
                  /** Where the deadline stood before the change, for commands that move it. */
                  long endsBefore) {
        public Answer(String key, @Nullable Bounty bounty) {
            // The short forms leave bonusPaid false and endsBefore 0, for answers that move no
            // deadline.
            this(key, bounty, false, 0);
        }

        public Answer(String key, @Nullable Bounty bounty, boolean bonusPaid) {
            // Only the deadline is left at 0 here.
            this(key, bounty, bonusPaid, 0);
        }

        public boolean ok() {
            // Only the exact key "ok" is success; every other key is passed on as the result shown
            // on the screen.
            return key.equals("ok");
        }
    }

    /** Adds a new bounty; {@code done} receives the result key. */
    void place(MinecraftServer server, Bounty bounty, Consumer<String> done);

    /** Everything open. */
    List<Bounty> open(MinecraftServer server);

    /** The settled ones, for the log. */
    List<Closed> closed(MinecraftServer server);

    /** Adds a hunter to a bounty, capped at {@code maxHunters}. */
    void accept(MinecraftServer server, String id, Bounty.Hunter hunter,
                int maxHunters, Consumer<Answer> done);

    /** A hunter walks away from a bounty. */
    void abandon(MinecraftServer server, String id, UUID player,
                 Consumer<Answer> done);

    /** Closes an open bounty with the given ending. */
    void end(MinecraftServer server, String id, Ending ending, String by,
             Consumer<Answer> done);

    /** Claims a kill for a hunter and closes the bounty. */
    void claim(MinecraftServer server, String id, UUID hunter, String hunterName,
               long killMs, Consumer<Answer> done);

    /** Adds {@code addMs} to an open bounty's time, capped at {@code capMs}. The answer's
     *  {@code endsBefore} is where the deadline stood before. */
    void extend(MinecraftServer server, String id, long addMs, long now,
                long capMs, Consumer<Answer> done);

    /** Rewrites the notes on an open bounty. */
    void setNotes(MinecraftServer server, String id, String notes,
                  Consumer<Answer> done);

}
