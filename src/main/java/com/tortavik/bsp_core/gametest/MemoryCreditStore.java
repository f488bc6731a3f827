/*
 * Holds credit kinds and tickets in insertion-ordered maps, using an injected clock for every
 * timestamp. Spending checks all claims first and only then takes pieces, so a refused spend
 * changes nothing. The first spend on a ticket starts its time window and claims an unowned ticket
 * for the player. Each write stamps updatedMs, which changedSince filters on. Land plots are kept
 * per server and dropped or hidden once their last write is over a week old.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.credit.CreditTicket;

import java.util.UUID;

/**
 * A credit store in memory for the game tests, carrying the spend rules for balance, window
 * and owner.
 */
final class MemoryCreditStore implements CreditStore {
    final java.util.Map<String, CreditKind> kinds = new java.util.LinkedHashMap<>();
    final java.util.Map<String, CreditTicket> tickets = new java.util.LinkedHashMap<>();
    /**
     * Supplies now() and the plot write times, so tests control every timestamp.
     */
    private final java.util.function.LongSupplier clock;
    MemoryCreditStore(java.util.function.LongSupplier clock) { this.clock = clock; }
    /**
     * Copies a ticket through a save and load round trip, so the stored ticket and the caller's
     * are separate objects.
     */
    private static CreditTicket copy(CreditTicket t) { return CreditTicket.load(t.save()); }
    @Override public long now() { return clock.getAsLong(); }
    @Override public void writeKind(CreditKind kind) { kinds.put(kind.id, kind.copy()); }
    @Override public void deleteKind(String id) { kinds.remove(id); }
    @Override public boolean kindExists(String id) { return kinds.containsKey(id); }
    @Override public java.util.List<CreditKind> readKinds() {
        java.util.List<CreditKind> out = new java.util.ArrayList<>();
        kinds.values().forEach(k -> out.add(k.copy()));
        return out;
    }
    /**
     * Refuses a serial already stored. Otherwise it stores a copy stamped with the current time.
     */
    @Override public boolean insertTicket(CreditTicket ticket) {
        if (tickets.containsKey(ticket.serial)) return false;
        CreditTicket t = copy(ticket);
        t.updatedMs = now();
        tickets.put(t.serial, t);
        return true;
    }
    @Override public java.util.List<CreditTicket> readTickets(java.util.Collection<String> serials) {
        java.util.List<CreditTicket> out = new java.util.ArrayList<>();
        for (String s : serials) {
            CreditTicket t = tickets.get(s);
            if (t != null) out.add(copy(t));
        }
        return out;
    }
    /**
     * Includes tickets updated exactly at sinceMs.
     */
    @Override public java.util.List<CreditTicket> changedSince(long sinceMs) {
        java.util.List<CreditTicket> out = new java.util.ArrayList<>();
        tickets.values().stream().filter(t -> t.updatedMs >= sinceMs).forEach(t -> out.add(copy(t)));
        return out;
    }
    /**
     * Returns the spend time, or -1 if any claim fails. The first pass validates every claim and
     * the second applies them all. Pieces are summed per serial, so claims of 6 and 5 against a
     * ticket with 10 left fail at the second (11 > 10).
     */
    @Override public long spend(java.util.List<Claim> claims, UUID player, String name) {
        long now = now();
        java.util.Map<String, Long> wanted = new java.util.HashMap<>();
        for (Claim c : claims) {
            CreditTicket t = tickets.get(c.serial());
            long want = wanted.merge(c.serial(), c.pieces(), Long::sum);
            // Refused if the ticket is missing, voided or short, owned by another player, or its
            // window has closed. The window closes once firstUseMs + durationMs is at or before
            // now. A zero firstUseMs or durationMs means no window check.
            if (t == null || t.voided || t.left < want
                    || (t.owner != null && !t.owner.equals(player))
                    || (t.firstUseMs != 0 && c.durationMs() != 0 && t.firstUseMs + c.durationMs() <= now))
                return -1;
        }
        for (Claim c : claims) {
            CreditTicket t = tickets.get(c.serial());
            t.left -= c.pieces();
            // The first spend fixes firstUseMs, which starts the claim windows.
            if (t.firstUseMs == 0) t.firstUseMs = now;
            // An unowned ticket becomes the spender's, with the name given.
            if (t.owner == null) { t.owner = player; t.ownerName = name; }
            t.updatedMs = now;
        }
        return now;
    }
    /**
     * Adds the pieces back to a ticket that exists and is not voided, with no upper limit on left.
     */
    @Override public boolean refund(String serial, long pieces) {
        CreditTicket t = tickets.get(serial);
        if (t == null || t.voided) return false;
        t.left += pieces;
        t.updatedMs = now();
        return true;
    }
    @Override public void voidTicket(String serial) {
        CreditTicket t = tickets.get(serial);
        if (t != null) { t.voided = true; t.updatedMs = now(); }
    }
    @Override public void warned(String serial, int warned) {
        CreditTicket t = tickets.get(serial);
        // Warned flags are OR'ed in, so bits already set stay set.
        if (t != null) { t.warned |= warned; t.updatedMs = now(); }
    }
    /**
     * Server id to that server's last written plot list.
     */
    final java.util.Map<String, java.util.List<LandPlot>> plots = new java.util.LinkedHashMap<>();
    /**
     * Server id to the clock time of its last replacePlots.
     */
    final java.util.Map<String, Long> plotsWritten = new java.util.LinkedHashMap<>();
    @Override public void replacePlots(String server, java.util.List<LandPlot> rows) {
        plots.put(server, java.util.List.copyOf(rows));
        plotsWritten.put(server, clock.getAsLong());
        // Drops the servers whose plots were last written over a week ago.
        long cutoff = clock.getAsLong() - 7L * 24 * 60 * 60 * 1000L;
        // The cutoff is 604800000 ms (seven days) before now. Strictly older entries leave both
        // maps.
        plotsWritten.entrySet().removeIf(e -> {
            boolean old = e.getValue() < cutoff;
            if (old) plots.remove(e.getKey());
            return old;
        });
    }
    /**
     * Skips servers last written before the same seven-day cutoff, even if no replacePlots has
     * removed them yet. A server with no write time counts as 0 and is skipped.
     */
    @Override public java.util.List<LandPlot> readPlots() {
        long cutoff = clock.getAsLong() - 7L * 24 * 60 * 60 * 1000L;
        java.util.List<LandPlot> out = new java.util.ArrayList<>();
        plots.forEach((server, rows) -> {
            if (plotsWritten.getOrDefault(server, 0L) >= cutoff) out.addAll(rows);
        });
        return out;
    }
}
