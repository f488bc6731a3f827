package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/**
 * The bounty board kept in a {@link BountyDb}: the work runs on the worker, answers come back on
 * the server thread, and a local copy of the open and settled bounties answers reads.
 */
public final class NetworkBounties implements BountyStore {
    /** The most settled bounties kept in the local list. */
    private static final int HISTORY = 500;

    /** How long a settled bounty is kept in the database before {@link #sweep} forgets it. */
    public static final long KEEP_CLOSED_MS = 7776000000L;

    private final BountyDb db;
    private final Executor worker;
    /**
     * Hands a task to the server thread. Every answer from run() goes through it.
     */
    private final Consumer<Runnable> onServer;
    private final Runnable announce;
    /**
     * The ledger that holds coin placements whose outcome is not yet known.
     */
    private final Function<MinecraftServer, BountyLedger> held;
    private final Consumer<UUID> boxChanged;

    /**
     * These lists are only changed by code on the server thread. A refresh replaces them whole.
     */
    private List<Bounty> open = new ArrayList<>();
    private List<Closed> closed = new ArrayList<>();

    /** A refresh is reading right now. */
    private boolean refreshing;
    /** Another refresh was asked for while one was reading: read again when it is done. */
    private boolean refreshAgain;
    /**
     * Changes made while a refresh is reading are kept here. They are cleared when a refresh
     * starts and when it ends.
     */
    private final java.util.Map<String, Bounty> changedDuring = new java.util.HashMap<>();
    private final java.util.Set<String> removedDuring = new java.util.HashSet<>();
    private final List<Closed> closedDuring = new ArrayList<>();

    public NetworkBounties(BountyDb db, Executor worker, Consumer<Runnable> onServer, Runnable announce,
                           Function<MinecraftServer, BountyLedger> held, Consumer<UUID> boxChanged) {
        this.db = db;
        this.worker = worker;
        this.onServer = onServer;
        this.announce = announce;
        this.held = held;
        this.boxChanged = boxChanged;
    }

    /**
     * Run {@code work} on the worker and hand its answer back on the server thread.
     * {@code failed} learns whether the failure was a
     * {@link com.tortavik.bsp_core.market.MarketDb.Untouched}.
     */
    private <T> void run(String what, java.util.concurrent.Callable<T> work,
                         Consumer<T> done, Consumer<Boolean> failed) {
        // Success and failure both go through onServer, so done and failed never run on the worker
        // thread.
        worker.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                BSPCore.LOGGER.error("BSP-Core bounty: could not {}: {}", what, e.toString());
                // true means the failure was an Untouched. Callers treat false as "it may have
                // gone through".
                boolean untouched = e instanceof com.tortavik.bsp_core.market.MarketDb.Untouched;
                onServer.accept(() -> failed.accept(untouched));
                return;
            }
            onServer.accept(() -> done.accept(result));
        });
    }

    /** Put a bounty into the open list, replacing the one with the same id or going on top. */
    private void put(Bounty b) {
        boolean found = false;
        for (int i = 0; i < open.size(); i++) {
            if (open.get(i).id.equals(b.id)) {
                open.set(i, b);
                found = true;
                break;
            }
        }
        // A bounty not already in the list goes on top.
        if (!found) open.add(0, b);
        // Kept aside so the refresh in flight does not overwrite it
        if (refreshing) changedDuring.put(b.id, b);
    }

    private void drop(String id) {
        open.removeIf(b -> b.id.equals(id));
        if (refreshing) {
            removedDuring.add(id);
            // It also leaves changedDuring, so the merge cannot bring a dropped bounty back.
            changedDuring.remove(id);
        }
    }

    private void addClosed(Closed c) {
        // Newest first. The oldest entries fall off past HISTORY.
        closed.add(0, c);
        while (closed.size() > HISTORY) closed.remove(closed.size() - 1);
        // Kept aside so the refresh in flight does not lose it
        if (refreshing) closedDuring.add(c);
    }

    /** What one refresh read: the open bounties and the settled history. */
    private record Fresh(List<Bounty> open, List<Closed> closed) {
    }

    /**
     * Settle any unsure placements, then re-read the open and settled bounties in one trip.
     * Changes made while the read was out are merged back over its answer.
     */
    public void refresh(MinecraftServer server) {
        // Unsure placements are asked about on every call, even when the read itself is put off.
        settleHeld(server);
        if (refreshing) {
            // One read at a time: read again once the one in flight is done
            refreshAgain = true;
            return;
        }
        refreshing = true;
        changedDuring.clear();
        removedDuring.clear();
        closedDuring.clear();
        run("read the bounties",
                () -> new Fresh(db.open(), db.closed(HISTORY)),
                f -> {
                    // The reply, with the changes it raced merged back over it; new ones go on top
                    List<Bounty> next = new ArrayList<>();
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    for (Bounty b : f.open()) {
                        // A bounty dropped while the read was out stays dropped, even if the read
                        // still returned it.
                        if (removedDuring.contains(b.id)) continue;
                        next.add(changedDuring.getOrDefault(b.id, b));
                        seen.add(b.id);
                    }
                    for (Bounty b : changedDuring.values()) {
                        // A bounty changed during the read that the read did not return goes on
                        // top.
                        if (!seen.contains(b.id)) next.add(0, b);
                    }
                    open = next;
                    List<Closed> hist = new ArrayList<>(f.closed());
                    for (Closed c : closedDuring) {
                        // Matching is by bounty id, so a settlement the read already has is not
                        // added twice.
                        if (hist.stream().noneMatch(x -> x.bounty().id.equals(c.bounty().id))) {
                            hist.add(0, c);
                        }
                    }
                    closed = hist;
                    refreshDone(server);
                },
                // A failed read just ends the refresh
                untouched -> refreshDone(server));
    }

    private void refreshDone(MinecraftServer server) {
        refreshing = false;
        changedDuring.clear();
        removedDuring.clear();
        closedDuring.clear();
        // However many refreshes were asked for during the read, only one more read follows.
        if (refreshAgain) {
            refreshAgain = false;
            refresh(server);
        }
    }

    /** Ask the database to forget bounties older than {@link #KEEP_CLOSED_MS}. */
    public void sweep() {
        // KEEP_CLOSED_MS is 7776000000 ms, which is 90 days.
        long before = Bounties.now() - KEEP_CLOSED_MS;
        run("forget old bounties",
                () -> {
                    db.sweep(before);
                    return true;
                },
                ok -> {
                },
                untouched -> {
                });
    }

    /**
     * Ask the database about each placement the held ledger is unsure of. A coin bounty that
     * never went in gives its coins and fee back to the placer's Collect box.
     */
    private void settleHeld(MinecraftServer server) {
        BountyLedger ledger = held.apply(server);
        for (Bounty b : ledger.unsure()) {
            run("ask whether a bounty went in", () -> db.placed(b.id), in -> {
                // null means an earlier answer already settled this bounty, so its coins go back
                // at most once.
                if (ledger.dropUnsure(b.id) == null) return;
                if (in) {
                    BSPCore.LOGGER.info(
                            "BSP-Core bounty: bounty {} on {} is on the board after all", b.id, b.targetName);
                    return;
                }
                // Never went in: the held coins and the fee, as copper, go to the placer's Collect box
                CoinTier tier = b.tier();
                if (tier != null) {
                    Market.store(server).addCollect(server, b.placer, b.coinPart(0, b.held()));
                    // The fee is turned into whole copper coins, and any remainder is not
                    // returned. For example, a fee of 250 at 100 pieces per copper and a copper
                    // value of 1 gives 2 copper. The Math.max guards keep both divisors at least
                    // 1.
                    Market.store(server).addCollect(server, b.placer, Bounty.coinStacks(CoinTier.COPPER,
                            b.fee / Math.max(1L, Bounties.piecesPerCopper()) / Math.max(1, CoinTier.COPPER.value())));
                }
                BSPCore.LOGGER.info(
                        "BSP-Core bounty: bounty {} on {} never went in: its coins went to {}'s Collect box",
                        b.id, b.targetName, b.placerName);
            }, untouched -> {
                // No answer: it stays unsure until a later refresh asks again
            });
        }
    }

    private void apply(MinecraftServer server, BountyDb.Done d) {
        for (BountyDb.Moved m : d.moved()) {
            // Each balance the database moved is recorded with Bank. Every changed Collect box is
            // then reported.
            Bank.changedAndLoggedInDatabase(server, m.id(), m.piecesAfter(),
                    m.row().type(), m.row().with(), m.row().detail(), m.row().pieces());
        }
        d.boxes().forEach(boxChanged);
    }

    // ------------------------------------------------------------------
    // the verbs

    @Override
    public void place(MinecraftServer server, Bounty b, Consumer<String> then) {
        // This is read on the server thread before the work goes to the worker.
        int maxOpen = Bounties.maxOpen();
        run("place a bounty",
                () -> db.place(b, maxOpen),
                d -> {
                    if (!d.ok()) {
                        then.accept(d.key());
                        return;
                    }
                    // The local list and balances change only after the database confirms the
                    // placement.
                    put(b);
                    apply(server, d);
                    announce.run();
                    then.accept("ok");
                },
                untouched -> {
                    // Untouched means the database did not take the placement. Any other failure
                    // may have gone through, so the database is asked.
                    if (untouched) {
                        then.accept("unreachable");
                    } else settlePlace(server, b, then);
                });
    }

    /**
     * The answer to a placement was lost: ask the database whether the bounty went in. With no
     * answer, a coin bounty waits in the held ledger as unsure; otherwise the placer's bank is
     * refreshed.
     */
    private void settlePlace(MinecraftServer server, Bounty b, Consumer<String> then) {
        run("ask whether a bounty went in",
                () -> db.placed(b.id),
                in -> {
                    // If the database says the bounty is not there, the placement is reported as
                    // not made.
                    if (!in) {
                        then.accept("unreachable");
                        return;
                    }
                    BSPCore.LOGGER.warn(
                            "BSP-Core bounty: the answer to placing bounty {} was lost, but it is on the board",
                            b.id);
                    put(b);
                    Bank.refresh(server, b.placer);
                    announce.run();
                    then.accept("ok");
                },
                untouched -> {
                    BSPCore.LOGGER.warn(
                            "BSP-Core bounty: the answer to placing bounty {} was lost; {}", b.id,
                            b.coins()
                                    ? "its coins wait here until the database can say"
                                    : "the placer's bank shows whether it went in");
                    // A coin bounty waits here, and settleHeld asks about it again on each
                    // refresh.
                    if (b.coins()) held.apply(server).putUnsure(b);
                    else Bank.refresh(server, b.placer);
                    then.accept("unsure");
                });
    }

    @Override
    public java.util.List<Bounty> open(MinecraftServer server) {
        // The caller gets a copy, so it cannot change the local list.
        return new ArrayList<>(open);
    }

    @Override
    public java.util.List<Closed> closed(MinecraftServer server) {
        return new ArrayList<>(closed);
    }

    /** A resolved change: fold it in and announce it, drop a gone bounty, and pass the answer on. */
    private void changed(BountyDb.Done d, String id, Consumer<Answer> then) {
        // An answer with a bounty updates it, "gone" drops it, and any other refusal leaves the
        // local list alone.
        if (d.ok() && d.bounty() != null) {
            put(d.bounty());
            announce.run();
        } else if (d.key().equals("gone")) {
            drop(id);
        }
        then.accept(new Answer(d.key(), d.bounty(), false, d.endsBefore()));
    }

    @Override
    public void accept(MinecraftServer server, String id, Bounty.Hunter hunter, int maxPerHunter,
                       Consumer<Answer> then) {
        // The time is taken on the server thread, before the work is queued.
        long now = Bounties.now();
        run("accept a bounty",
                () -> db.accept(id, hunter, maxPerHunter, now),
                d -> changed(d, id, then),
                u -> then.accept(new Answer("unreachable", null)));
    }

    @Override
    public void abandon(MinecraftServer server, String id, UUID hunter, Consumer<Answer> then) {
        run("drop a bounty",
                () -> db.abandon(id, hunter),
                d -> changed(d, id, then),
                u -> then.accept(new Answer("unreachable", null)));
    }

    @Override
    public void extend(MinecraftServer server, String id, long addMs, long now, long capMs,
                       Consumer<Answer> then) {
        run("extend a bounty",
                () -> db.extend(id, addMs, now, capMs),
                d -> changed(d, id, then),
                u -> then.accept(new Answer("unreachable", null)));
    }

    @Override
    public void setNotes(MinecraftServer server, String id, String notes,
                         Consumer<Answer> then) {
        run("change a bounty's notes",
                () -> db.setNotes(id, notes),
                d -> changed(d, id, then),
                u -> then.accept(new Answer("unreachable", null)));
    }

    @Override
    public void end(MinecraftServer server, String id, Ending ending, String by,
                    Consumer<Answer> then) {
        if (ending == Ending.CLAIMED) throw new IllegalArgumentException("a claim goes through claim()");
        long now = Bounties.now();
        run("close a bounty",
                () -> db.end(id, ending, by, now),
                d -> {
                    // A refusal that still names the bounty refreshes it; success or gone drops it
                    if (!d.ok() && !d.key().equals("gone")) {
                        if (d.bounty() != null) put(d.bounty());
                    } else drop(id);
                    if (d.ok()) {
                        // The closed record uses the bounty as the database returned it, with the
                        // time taken before the call.
                        addClosed(new Closed(d.bounty(), ending, now, null, "", by, false));
                        apply(server, d);
                        announce.run();
                    }
                    then.accept(new Answer(d.key(), d.bounty()));
                },
                u -> then.accept(new Answer("unreachable", null)));
    }

    @Override
    public void claim(MinecraftServer server, String id, UUID hunter, String hunterName, long killMs,
                      Consumer<Answer> then) {
        long now = Bounties.now();
        run("claim a bounty",
                () -> db.claim(id, hunter, hunterName, killMs, now),
                d -> {
                    // Both a claim and a bounty already gone leave the open list. Other refusals
                    // leave it untouched.
                    if (d.ok() || d.key().equals("gone")) drop(id);
                    if (d.ok()) {
                        addClosed(new Closed(d.bounty(), Ending.CLAIMED, now,
                                hunter, hunterName, hunterName, d.bonusPaid()));
                        apply(server, d);
                        announce.run();
                    }
                    then.accept(new Answer(d.key(), d.bounty(), d.bonusPaid()));
                },
                u -> then.accept(new Answer("unreachable", null)));
    }
}
