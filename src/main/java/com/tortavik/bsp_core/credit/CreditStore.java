package com.tortavik.bsp_core.credit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The shared store of store credit across servers. The ledger on this server is a cache of it.
 */
public interface CreditStore {

    /** How long plots are kept, in seconds. */
    long PLOTS_KEPT_SECONDS = 604800L;

    /** The store's own clock. */
    long now() throws Exception;

    /** Creates, or rewrites, a credit type. */
    void writeKind(CreditKind kind) throws Exception;

    /** Deletes a credit type. */
    void deleteKind(String kindId) throws Exception;

    /** Whether a credit type exists in the store. */
    boolean kindExists(String kindId) throws Exception;

    /** Every credit type on the network. */
    List<CreditKind> readKinds() throws Exception;

    /** Writes a new ticket. Returns false when one was already there. */
    boolean insertTicket(CreditTicket ticket) throws Exception;

    /** Reads the tickets with the given serials. */
    List<CreditTicket> readTickets(Collection<String> serials) throws Exception;

    /** The tickets changed since {@code syncedAt}. */
    List<CreditTicket> changedSince(long syncedAt) throws Exception;

    /**
     * Spends every claim in one step for {@code owner}. Returns the time it was done, or a negative
     * value when it could not be done.
     */
    long spend(List<Claim> claims, java.util.UUID owner, String ownerName) throws Exception;

    /**
     * Puts {@code pieces} back on a ticket. Returns false when it could not be put back.
     */
    boolean refund(String serial, long pieces) throws Exception;

    /** Marks a ticket as voided. */
    void voidTicket(String serial) throws Exception;

    /** Marks a ticket as warned at {@code stage}. */
    void warned(String serial, int stage) throws Exception;

    /** Replaces the plots recorded for {@code server}. */
    void replacePlots(String server, java.util.List<LandPlot> plots) throws Exception;

    /** Every plot recorded on any server. */
    java.util.List<LandPlot> readPlots() throws Exception;

    /** One plot as a server has it. */
    record LandPlot(String server, String dimension, String id, String name) {
    }

    /**
     * One claim on a ticket: which ticket, how many pieces off it, and its kind's duration.
     */
    record Claim(String serial, long pieces, long durationMs) {
    }
}
