package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Network sync for the store-credit {@link CreditLedger}. Kind and ticket changes made here are written to
 * the network store (or to a test store), and changes announced by other servers are read back into the
 * local ledger. Hints travel as {@code k:<id>} (kind changed), {@code k:-<id>} (kind deleted) and
 * {@code t:<serial>[,<serial>...]} (tickets changed). Writes that fail are remembered and retried on the
 * next read.
 */
public final class CreditSync {

    /**
     * Static members only; never instantiated.
     */
    private CreditSync() {}

    /** Test backend; when set, it replaces the network store. */
    @Nullable
    private static CreditStore testStore;

    /**
     * Consulted only while testStore is set; down() goes to the network store otherwise.
     */
    private static boolean testDown;

    /** Install the test backend, clearing everything tied to a previous one. */
    public static void useStore(@Nullable CreditStore store) {
        testStore = store;
        // Resetting the catch-up point, fetch limits and pending writes keeps state from a
        // previous backend from being retried or used as the starting point against the new one.
        testDown = false;
        lastChange = 0L;
        FETCHED.clear();
        UNWRITTEN_KINDS.clear();
        UNDELETED_KINDS.clear();
        UNWRITTEN_TICKETS.clear();
    }

    /** Make the test backend unreachable. Only meaningful with a test store set. */
    public static void useDown(boolean down) {
        testDown = down;
    }

    /** Is there a store to sync with at all? */
    public static boolean on() {
        return testStore != null || NetworkStorage.enabled();
    }

    /** Is the store currently unreachable? */
    public static boolean down() {
        return testStore != null ? testDown : NetworkStorage.down();
    }

    /**
     * Run {@code work} against the store through {@link NetworkStorage#credit}, or directly against the test
     * store when one is installed. {@code then} receives the answer, or {@code null} when the store was down
     * or the work failed.
     */
    static <T> void run(String what, NetworkStorage.CreditWork<T> work, @Nullable String notice, Consumer<T> then) {
        // Read into a local once so the null check and the call use the same store.
        CreditStore current = testStore;
        if (current == null) {
            NetworkStorage.credit(what, work, notice, then);
            return;
        }
        // Stays null when the test store is down or the work throws, which callers treat as
        // failure; here the work and then run at once on the calling thread.
        T answer = null;
        if (!testDown) {
            try {
                answer = work.run(current);
            } catch (Exception e) {
                BSPCore.LOGGER.error("Store credit test store: could not {}: {}", what, e.toString());
            }
        }
        then.accept(answer);
    }

    /** Completion for writes whose outcome nobody needs. */
    private static <T> void ignore(T answer) {}

    /** Kinds and tickets whose write failed; they are written again on the next read. */
    private static final Set<String> UNWRITTEN_KINDS = new HashSet<>();

    private static final Set<String> UNWRITTEN_TICKETS = new HashSet<>();

    /** Kinds whose delete failed; they are deleted again on the next read. */
    private static final Set<String> UNDELETED_KINDS = new HashSet<>();

    /** When each serial may next be fetched by {@link #fetch}; at most once a minute per serial. */
    private static final Map<String, Long> FETCHED = new HashMap<>();

    /** A kind was defined or changed: write a snapshot of it, remembering it for a retry if that fails. */
    static void kindSaved(CreditKind kind) {
        if (!on()) return;
        UNDELETED_KINDS.remove(kind.id);
        CreditKind copy = kind.copy();
        run("write a store credit kind", store -> {
            store.writeKind(copy);
            return Boolean.TRUE;
        }, "k:" + kind.id, ok -> {
            // Only the id is kept; the retry writes whatever the ledger holds for that id at the
            // time.
            if (ok == null) UNWRITTEN_KINDS.add(kind.id);
        });
    }

    /** A kind was deleted: delete its row. */
    static void kindDeleted(String id) {
        if (!on()) return;
        run("delete a store credit kind", store -> {
            store.deleteKind(id);
            // The "k:-" hint lets other servers drop the kind without a store read (see heard).
            return Boolean.TRUE;
        }, "k:-" + id, ok -> {
            if (ok == null) UNDELETED_KINDS.add(id);
        });
    }

    /**
     * A ticket was issued: insert its row. A serial already taken on the store is logged as an error; the
     * local copy then follows the network's record. A failed write is remembered for a retry.
     */
    static void minted(CreditTicket ticket) {
        if (!on()) return;
        // load builds a new instance from a fresh tag, so later changes to ticket do not reach
        // this queued write.
        CreditTicket copy = CreditTicket.load(ticket.save());
        run("write a store credit ticket", store -> {
            // A taken serial still returns TRUE, so the ticket is not queued for a retry.
            if (!store.insertTicket(copy)) {
                BSPCore.LOGGER.error(
                        "Store credit: serial {} is already taken on the network; this copy of the ticket will follow the network's record",
                        copy.serial);
            }
            return Boolean.TRUE;
        }, null, ok -> {
            if (ok == null) UNWRITTEN_TICKETS.add(copy.serial);
        });
    }

    /** A ticket was voided: void it in the store and tell {@code then} whether that succeeded. */
    static void voided(String serial, Consumer<Boolean> then) {
        // With no store there is nothing to void remotely, so the local void counts as done.
        if (!on()) {
            then.accept(true);
            return;
        }
        run("void a store credit ticket", store -> {
            store.voidTicket(serial);
            return Boolean.TRUE;
        }, "t:" + serial, ok -> then.accept(ok != null));
    }

    /** An expiry warning went out: record it in the store. */
    static void warned(String serial, int warned) {
        if (!on()) return;
        run("note a store credit warning", store -> {
            store.warned(serial, warned);
            return Boolean.TRUE;
        }, null, CreditSync::ignore);
    }

    /** Read the whole store into the ledger; {@code prune} lets kinds missing from the store be dropped. */
    public static void load(MinecraftServer server, boolean prune) {
        read(server, 0L, prune, "read store credit");
    }

    /**
     * Bring the ledger current: read the tickets changed since the last known change (with a ten-second
     * overlap), the whole kind library, and settle pending writes; then republish the plots.
     */
    public static void catchUp(MinecraftServer server) {
        if (server == null || !on()) return;
        // Rewinds ten seconds from the last change, e.g. 1,000,000 reads from 990,000; below
        // 10,000 it clamps to 0, a full read. Kinds are pruned only when migrated here or on a
        // test store.
        read(server, Math.max(0L, lastChange - 10000L), NetworkStorage.migratedHere() || testStore != null, "catch up on store credit");
        CreditPlots.publish(server, false);
    }

    /** One read's answer: all kinds, the tickets changed since the asked time, and the store's clock. */
    private record Read(java.util.List<CreditKind> kinds, java.util.List<CreditTicket> tickets, long now) {}

    /** Write pending kinds and tickets, then read the kinds, the tickets changed since {@code since}, and the store's now. */
    private static void read(MinecraftServer server, long since, boolean prune, String what) {
        CreditLedger local = CreditLedger.get(server);
        java.util.List<CreditKind> kindsToWrite = new java.util.ArrayList<>();
        for (String id : java.util.List.copyOf(UNWRITTEN_KINDS)) {
            CreditKind k = local.kind(id);
            // Ids whose kind or ticket is no longer in the ledger are not written.
            if (k != null) kindsToWrite.add(k.copy());
        }
        java.util.List<String> kindsToDelete = new java.util.ArrayList<>();
        for (String id : java.util.List.copyOf(UNDELETED_KINDS)) {
            if (local.kind(id) == null) kindsToDelete.add(id);
        }
        java.util.List<CreditTicket> ticketsToWrite = new java.util.ArrayList<>();
        for (String serial : java.util.List.copyOf(UNWRITTEN_TICKETS)) {
            CreditTicket t = local.ticket(serial);
            if (t != null) ticketsToWrite.add(CreditTicket.load(t.save()));
        }
        run(what, store -> {
            for (CreditKind kindToWrite : kindsToWrite) store.writeKind(kindToWrite);
            for (String kindToDelete : kindsToDelete) store.deleteKind(kindToDelete);
            for (CreditTicket ticketToWrite : ticketsToWrite) store.insertTicket(ticketToWrite);
            // Pending writes run first in the same work, so the read that follows already includes
            // them.
            return new Read(store.readKinds(), store.changedSince(since), store.now());
        }, null, read -> {
            // On failure the pending sets and lastChange stay as they were, so the next catch-up
            // repeats the same window.
            if (read == null) return;
            // Only what this pass wrote is cleared; ids queued while it ran stay pending.
            kindsToWrite.forEach(kindToWrite -> UNWRITTEN_KINDS.remove(kindToWrite.id));
            // A delete made again is told to the other servers, as the first would have been.
            kindsToDelete.forEach(kindToDelete -> {
                UNDELETED_KINDS.remove(kindToDelete);
                kindDeleted(kindToDelete);
            });
            ticketsToWrite.forEach(ticketToWrite -> UNWRITTEN_TICKETS.remove(ticketToWrite.serial));
            CreditLedger now = CreditLedger.get(server);
            now.adoptKinds(read.kinds(), prune);
            for (CreditTicket ticket : read.tickets()) now.adoptTicket(ticket);
            // max keeps lastChange from moving back when the store's clock is behind a row time
            // seen in reload.
            lastChange = Math.max(lastChange, read.now());
        });
    }

    /**
     * A change hint from another server: a deleted kind is removed at once, a changed kind re-reads the kind
     * library, and changed tickets are reloaded if this ledger knows them.
     */
    public static void heard(MinecraftServer server, String payload) {
        CreditLedger ledger = CreditLedger.get(server);
        // "k:-" also starts with "k:", so the delete case must be tested first.
        if (payload.startsWith("k:-")) {
            ledger.removeKind(payload.substring(3));
        } else if (payload.startsWith("k:")) {
            run("read store credit kinds", CreditStore::readKinds, null, kinds -> {
                if (kinds != null) CreditLedger.get(server).adoptKinds(kinds, false);
            });
        } else if (payload.startsWith("t:")) {
            java.util.List<String> known = new java.util.ArrayList<>();
            // Serials this ledger has never held are skipped; they come in with the next
            // catch-up's changed tickets.
            for (String serial : payload.substring(2).split(","))
                if (ledger.ticket(serial) != null) known.add(serial);
            reload(server, known, null);
        }
    }

    /**
     * Ask the store about these tickets and load whatever it answers into the ledger. {@code then} runs once
     * the answer is in, or at once when there is nothing to ask.
     */
    public static void reload(MinecraftServer server, Collection<String> serials, @Nullable Runnable then) {
        // then still runs exactly once when nothing is asked.
        if (serials.isEmpty() || !on()) {
            if (then != null) then.run();
            return;
        }
        // A fixed copy, so later changes to serials do not alter the query.
        java.util.List<String> list = java.util.List.copyOf(serials);
        run("read store credit tickets", store -> store.readTickets(list), null, rows -> {
            if (rows != null) {
                CreditLedger ledger = CreditLedger.get(server);
                for (CreditTicket row : rows) {
                    ledger.adoptTicket(row);
                    // Later catch-ups start no earlier than the newest reloaded ticket, less ten
                    // seconds.
                    lastChange = Math.max(lastChange, row.updatedMs);
                }
            }
            // Runs whether or not the read succeeded.
            if (then != null) then.run();
        });
    }

    /** The newest change applied; where the next catch-up read picks up. */
    private static long lastChange = 0L;

    /** Reload one ticket from the store, at most once a minute per serial. */
    static void fetch(MinecraftServer server, String serial) {
        long now = System.currentTimeMillis();
        Long next = FETCHED.get(serial);
        if (!on() || (next != null && now < next)) return;
        // Past 4096 entries, deadlines already passed are dropped; entries still within their
        // minute stay, so the map can stay above 4096.
        if (FETCHED.size() > 4096) FETCHED.values().removeIf(at -> at < now);
        // The slot is taken before the read, so a failed reload also waits; fetched at 10,000
        // means no retry before 70,000.
        FETCHED.put(serial, now + 60_000L);
        reload(server, java.util.List.of(serial), null);
    }
}
