package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** Server only. The shared order list, the order-side twin of
 *  {@link NetworkMarket}: it places, fills, and closes orders in the
 *  database on a worker thread and hands each outcome back to the server
 *  thread, so the server never waits on the network. The database decides;
 *  this object keeps a snapshot of the open orders and moves the money it
 *  is told about in the bank. */
public final class NetworkOrders implements OrderStore {
        private final OrderDb db;
        private final Executor worker;
        private final Consumer<Runnable> onServer;
        private final Runnable announce;
        private final Function<MinecraftServer, OrderLedger> held;
        private final Consumer<UUID> boxChanged;
        private List<BuyOrder> open = new ArrayList<>();
        /** A read of the database is underway. The snapshot is handed out as it
         *  was; a read asked for meanwhile waits for this one to land. */
        private boolean refreshing;
        /** A read was asked for while one was already running: go again once
         *  when it lands. */
        private boolean refreshAgain;
        /** Lost fill answers are being settled (one batch at a time). */
        private boolean settling;
        /** When the snapshot was read (0 before the first read lands). */
        private long readMs;
        /** Work waiting for the next read; it runs when that snapshot lands.
         *  Written on the server thread alone, like the snapshot. */
        private final List<Runnable> afterRefresh = new ArrayList<>();
        /** The readers riding the read in flight, waiting for it to land. */
        private final List<Runnable> riding = new ArrayList<>();

        public NetworkOrders(OrderDb db, Executor worker, Consumer<Runnable> onServer, Runnable announce,
                        Function<MinecraftServer, OrderLedger> held, Consumer<UUID> boxChanged) {
                this.db = db;
                this.worker = worker;
                this.onServer = onServer;
                this.announce = announce;
                this.held = held;
                this.boxChanged = boxChanged;
        }

        /** Runs the database work off the server thread and hands the outcome
         *  back on it. A failure is logged and reported with whether the
         *  database was left untouched. */
        private <T> void run(String what, Callable<T> work, Consumer<T> done, Consumer<Boolean> failed) {
                // The work and any throw stay on the worker. Both callbacks go through onServer,
                // so done and failed run on the server thread and can touch the snapshot and flags
                // without locking.
                worker.execute(() -> {
                        T result;
                        try {
                                result = work.call();
                        } catch (Exception e) {
                                // Only the exception's toString is logged, with no stack trace.
                                BSPCore.LOGGER.error("BSP-Core orders: could not {}: {}", what, e.toString());
                                // Only MarketDb.Untouched counts as untouched. Any other throw,
                                // including one partway through a call, is treated as an answer
                                // that may have been lost.
                                boolean untouched = e instanceof MarketDb.Untouched;
                                onServer.accept(() -> failed.accept(untouched));
                                return;
                        }
                        onServer.accept(() -> done.accept(result));
                });
        }

        /** Swap one order in the local snapshot: put it where the order was, or
         *  take it out when it is gone; an order not yet in the snapshot goes
         *  to the front. Never resorted. */
        private void changed(String id, @Nullable BuyOrder now) {
                // This builds a new list and swaps it in rather than editing in place. Every entry
                // with the id is replaced, or dropped when now is null, so duplicates all become
                // now. Example: [a, b, c] with b changed to b2 gives [a, b2, c]; a new d gives [d,
                // a, b, c].
                List<BuyOrder> next = new ArrayList<>(open.size() + 1);
                boolean placed = false;
                for (BuyOrder o : open) {
                        if (!o.id.equals(id)) { next.add(o); continue; }
                        if (now != null) { next.add(now); placed = true; }
                }
                if (now != null && !placed) next.add(0, now);
                open = next;
        }

        /** Read the open orders from the database and resort the snapshot,
         *  newest first. While a read is underway, one more runs after it. */
        public void refresh(MinecraftServer server) {
                // Lost fills are retried on every refresh, even when this call only rides a read
                // that is already running.
                settle(server);
                if (refreshing) { refreshAgain = true; return; }
                refreshing = true;
                // Readers queued so far ride this read. Readers queued after it starts wait in
                // afterRefresh for the next read.
                riding.addAll(afterRefresh);
                afterRefresh.clear();
                // A failed read still ends the read, so the riders run against the old snapshot
                // instead of waiting for good.
                run("read the buy orders", db::orders, read -> {
                        List<BuyOrder> next = new ArrayList<>(read);
                        // Orders are sorted newest placedMs first, with ties broken by id so equal
                        // times keep a fixed order.
                        next.sort(Comparator.comparingLong((BuyOrder o) -> o.placedMs).reversed()
                                        .thenComparing(o -> o.id));
                        open = next;
                        // readMs moves only when a read succeeds. A failed read keeps both the old
                        // snapshot and its time.
                        readMs = Market.now();
                        refreshDone(server);
                }, untouched -> refreshDone(server));
        }

        /** When the snapshot was read (0 before the first read lands). */
        @Override public long readMs() {
                return readMs;
        }

        /** Run one reader once a read has landed - starting or riding a read. */
        @Override public void refresh(MinecraftServer server, Runnable then) {
                afterRefresh.add(then);
                refresh(server);
        }

        /** A read ended. Every reader waiting on it runs; a read that came in
         *  meanwhile starts the next. */
        private void refreshDone(MinecraftServer server) {
                refreshing = false;
                // Riders are copied and cleared before the follow-up read starts, because that
                // read moves afterRefresh into riding. Those readers belong to the next read, not
                // this one.
                List<Runnable> done = new ArrayList<>(riding);
                riding.clear();
                if (refreshAgain) {
                        refreshAgain = false;
                        refresh(server);
                }
                // This read's riders run only after the follow-up read has been started.
                NetworkMarket.runWaiting(done);
        }

        /** Ask the database to settle the fills whose answer was lost. Each
         *  drops out of the ledger only once the database has settled it, so a
         *  failure is retried on a later refresh. */
        private void settle(MinecraftServer server) {
                OrderLedger ledger = held.apply(server);
                List<OrderLedger.Unsure> waiting = ledger.unsure();
                // Only one settle batch runs at a time. waiting is a copy, so entries added to the
                // ledger meanwhile wait for a later refresh.
                if (waiting.isEmpty() || settling) return;
                settling = true;
                run("settle the fills whose answer was lost", () -> {
                        List<String> done = new ArrayList<>();
                        for (OrderLedger.Unsure u : waiting) {
                                // Any throw here fails the whole batch. Nothing is dropped, not
                                // even attempts already settled before it, and all of them are
                                // sent again later.
                                db.settleFill(u.attempt(), u.seller(), u.items());
                                done.add(u.attempt());
                        }
                        return done;
                }, done -> {
                        settling = false;
                        done.forEach(ledger::dropUnsure);
                        // Every seller in the batch gets a box-changed call, once per entry.
                        waiting.forEach(u -> boxChanged.accept(u.seller()));
                        BSPCore.LOGGER.info("BSP-Core orders: settled {} fill(s) whose answer was lost", done.size());
                }, untouched -> settling = false);
        }

        /** Ask the database to open a buy order and then put it on the
         *  snapshot, recording the buyer's charge in the bank. A refusal moves
         *  nothing. When the answer is lost, the database is asked whether the
         *  order went in. */
        @Override public void place(MinecraftServer server, BuyOrder order, int maxOrders,
                        Consumer<Answer> then) {
                run("place a buy order", () -> db.place(order, maxOrders), d -> {
                        if (!d.ok()) { then.accept(Answer.no(d.key())); return; }
                        // The order goes on the snapshot only once the database has accepted it.
                        // The bank records -order.held() against the buyer.
                        changed(order.id, order);
                        Bank.changedInDatabase(server, order.buyer, d.pieces(), BankTransaction.Type.MARKET,
                                        "Market", "order placed: " + order.describe() + " at "
                                                        + Bank.format(order.each) + " each", -order.held());
                        announce.run();
                        then.accept(new Answer("ok", order, 0, 0, 0L, 0L, 0L, false));
                }, untouched -> {
                        // Untouched means the order did not go in, so no second question is asked.
                        if (untouched) { then.accept(Answer.no("unreachable")); return; }
                        run("ask whether a buy order went in", () -> db.committed(order.id), in -> {
                                // Either way the buyer's bank and the snapshot are reread.
                                Bank.refresh(server, order.buyer);
                                // This reread lands later and replaces the snapshot, including the
                                // order that changed puts in just below.
                                refresh(server);
                                if (in) {
                                        changed(order.id, order);
                                        announce.run();
                                        then.accept(new Answer("ok", order, 0, 0, 0L, 0L, 0L, false));
                                } else {
                                        then.accept(Answer.no("unreachable"));
                                }
                        }, u -> {
                                // The database could not say either way. The caller gets "unsure"
                                // and nothing is put on the snapshot.
                                Bank.refresh(server, order.buyer);
                                refresh(server);
                                then.accept(Answer.no("unsure"));
                        });
                });
        }

        /** The snapshot. */
        @Override public List<BuyOrder> open(MinecraftServer server) {
                // A copy is returned, so callers cannot change the snapshot.
                return new ArrayList<>(open);
        }

        /** Ask the database to fill an order from a seller; the money it moved
         *  (seller, tax pot) is recorded in the bank here. When the answer is
         *  lost, the seller's items are kept in the ledger under the attempt id
         *  until the database settles it. A gone order is dropped from the
         *  snapshot. */
        @Override public void fill(MinecraftServer server, BuyOrder seen, UUID seller, String sellerName, int count,
                        Consumer<Answer> then) {
                // The attempt id is made before the call, so the same id reaches the database and,
                // if the answer is lost, the ledger entry that settle sends back.
                String attempt = "o-" + UUID.randomUUID();
                run("fill a buy order", () -> db.fill(seen.id, seller, count, attempt, Market.now()), d -> {
                        if (!d.ok()) {
                                // Only "gone" drops the order from the snapshot; other refusals
                                // leave it as it is.
                                if (d.key().equals("gone")) changed(seen.id, null);
                                then.accept(Answer.no(d.key()));
                                return;
                        }
                        BuyOrder after = d.order();
                        // A fill that closed the order takes it off the snapshot. Otherwise the
                        // database's updated order replaces the old one.
                        changed(after.id, d.closed() ? null : after);
                        Bank.changedInDatabase(server, seller, d.pieces(), BankTransaction.Type.MARKET,
                                        after.buyerName, "filled an order: " + d.sent() + " "
                                                        + after.item().m_41786_().getString()
                                                        + " (tax " + Bank.format(d.tax()) + ")", d.paid());
                        // The tax pot gets an entry only when tax was taken.
                        if (d.tax() > 0L) Bank.changedInDatabase(server, Market.POT, d.potPieces(),
                                        BankTransaction.Type.TAX, sellerName,
                                        "order tax, order " + after.id, d.tax());
                        boxChanged.accept(after.buyer);
                        // When fewer than count units were taken, the seller's box changes too.
                        if (d.sent() < count) boxChanged.accept(seller);
                        announce.run();
                        then.accept(new Answer("ok", after, d.sent(), 0, d.paid(), d.tax(), 0L, d.closed()));
                }, untouched -> {
                        if (untouched) { then.accept(Answer.no("unreachable")); return; }
                        // The answer went missing mid-call; the database may or may
                        // not have taken the items. Keep them in the ledger until
                        // the database settles the attempt.
                        held.apply(server).addUnsure(new OrderLedger.Unsure(attempt, seller, BuyOrders.stacks(seen.item(), count)));
                        // The ledger entry above is built from seen.item() and count, not from
                        // what the database took.
                        BSPCore.LOGGER.warn("BSP-Core orders: the answer to {}'s fill of order {} ({} items) was lost; "
                                        + "the items wait here until the database can say", sellerName, seen.id, count);
                        Bank.refresh(server, seller);
                        refresh(server);
                        then.accept(Answer.no("unsure"));
                });
        }

        /** Ask the database to close an order and record the refund of the
         *  unfilled remainder in the buyer's bank. */
        @Override public void close(MinecraftServer server, String id, Consumer<Answer> then) {
                // The buyer is read from the snapshot before the call. It is null when the order
                // is not there, and then a lost answer rereads only the snapshot.
                UUID buyer = open.stream().filter(o -> o.id.equals(id)).map(o -> o.buyer).findFirst().orElse(null);
                run("close a buy order", () -> db.close(id), d -> {
                        if (!d.ok()) {
                                if (d.key().equals("gone")) changed(id, null);
                                then.accept(Answer.no(d.key()));
                                return;
                        }
                        changed(id, null);
                        BuyOrder o = d.order();
                        // The success path takes the buyer from the database's order, not from the
                        // lookup above. A zero refund records nothing.
                        if (d.refund() > 0L) Bank.changedInDatabase(server, o.buyer, d.pieces(),
                                        BankTransaction.Type.MARKET, "Market", "order closed: " + o.toGo()
                                                        + " " + o.item().m_41786_().getString() + " not sent", d.refund());
                        announce.run();
                        then.accept(new Answer("ok", o, 0, 0, 0L, 0L, d.refund(), false));
                }, untouched -> {
                        if (!untouched) {
                                // The answer went missing; the order may already be
                                // closed. Reread the buyer's bank and the snapshot.
                                if (buyer != null) Bank.refresh(server, buyer);
                                refresh(server);
                        }
                        then.accept(Answer.no(untouched ? "unreachable" : "unsure"));
                });
        }
}
