package com.tortavik.bsp_core.trade;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * The hand-over's database operations — the only seam between a trade and
 * the database.
 */
public interface TradeDb {
    /**
     * Settle an attempt between two sides and their pieces. {@code ok} on the
     * result says whether the key was {@code "ok"}.
     */
    Settled settle(String attempt, UUID aId, long aPieces, UUID bId, long bPieces,
                   List<ItemStack> returns, @Nullable UUID aUsePlayerId,
                   @Nullable UUID bUsePlayerId, @Nullable UUID potDebtId) throws Exception;

    /** Record a side's offer in escrow for an attempt. */
    void escrow(String attempt, UUID player, List<ItemStack> items) throws Exception;

    /** What became of one attempt: its outcome, whether an escrow row exists, and its items. */
    record Recovered(String outcome, boolean escrowed, java.util.List<ItemStack> items) {}

    /** Ask what became of a player's escrow for an attempt. */
    Recovered recoverEscrow(String attempt, UUID player) throws Exception;

    /** Decide an attempt's outcome, aborting it if it is still undecided. */
    String decideAbort(String attempt) throws Exception;

    /** Take an offer back out of escrow. */
    List<ItemStack> takeEscrow(String attempt, UUID player) throws Exception;

    /** Take the items pending delivery to this player. */
    List<ItemStack> takePending(UUID player) throws Exception;

    /** Sweep stale entries as of {@code now}; returns how many were swept. */
    int sweep(long now) throws Exception;

    /** Settlement outcome; {@code ok} when the key is {@code "ok"}. */
    record Settled(String key, long aPieces, long bPieces) {
        /**
         * Exact, case-sensitive match on "ok". Any other key means not settled. A null key throws
         * here, so every Settled must carry a key.
         */
        public boolean ok() { return key.equals("ok"); }
    }
}
