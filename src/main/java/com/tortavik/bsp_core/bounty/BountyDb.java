package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.bank.BankTransaction;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Storage for bounties: placing, hunters, endings, claims and the history of
 * closed bounties.
 */
public interface BountyDb {

    /** Stores a newly placed bounty, refused past {@code maxOpen} open bounties of its placer. */
    Done place(Bounty bounty, int maxOpen) throws Exception;

    /** Whether the bounty with this id was stored. */
    boolean placed(String bountyId) throws Exception;

    /** Every open bounty. */
    List<Bounty> open() throws Exception;

    /** Recent closed bounties. */
    List<BountyStore.Closed> closed(int limit) throws Exception;

    /** Adds a hunter, who may hold up to {@code maxPerHunter} open bounties. */
    Done accept(String bountyId, Bounty.Hunter hunter, int maxPerHunter, long nowMs) throws Exception;

    /** Removes a hunter. */
    Done abandon(String bountyId, UUID player) throws Exception;

    /** Closes a bounty for the given reason; {@code by} is who closed it. */
    Done end(String bountyId, BountyStore.Ending how, String by, long nowMs) throws Exception;

    /** Claims a bounty for the hunter's kill at {@code killMs}. */
    Done claim(String bountyId, UUID hunter, String hunterName,
            long killMs, long nowMs) throws Exception;

    /** Adds time to the end, capped at {@code capMs} ({@link Bounties#extendedEnd}); the answer keeps the end before. */
    Done extend(String bountyId, long addMs, long nowMs, long capMs) throws Exception;

    /** Sets the bounty's notes. */
    Done setNotes(String bountyId, String notes) throws Exception;

    /** Forgets the settled bounties closed before {@code beforeMs}. */
    void sweep(long beforeMs) throws Exception;

    /** A player balance changed by a write, with the bank row for it. */
    record Moved(UUID id, long piecesAfter, BankTransaction row) {}

    /**
     * Outcome of a bounty write. {@code key} is "ok" on success, otherwise the
     * reason; {@code moved} lists the player balances the write changed.
     */
    record Done(String key, @Nullable Bounty bounty, boolean bonusPaid, List<Moved> moved,
            List<UUID> boxes, long endsBefore) {
        public Done(String key, @Nullable Bounty bounty, boolean bonusPaid, List<Moved> moved, List<UUID> boxes) {
            // Writes built with this constructor report endsBefore as 0.
            this(key, bounty, bonusPaid, moved, boxes, 0);
        }

        public static Done no(String key, @Nullable Bounty bounty) {
            // A refusal has no bonus paid, no balances moved and no boxes.
            return new Done(key, bounty, false, List.<Moved>of(), List.<UUID>of());
        }

        public static Done no(String key) {
            // A refusal that carries no bounty.
            return no(key, null);
        }

        public boolean ok() {
            // Any other key is a failure reason. key must not be null, or this throws.
            return key.equals("ok");
        }
    }
}
