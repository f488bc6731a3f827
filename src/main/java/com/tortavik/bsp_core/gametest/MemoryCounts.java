/*
 * Keeps shop counts and per-shop draws in plain hash maps, with every method synchronized on the
 * one instance. A compare made inside locked or drawLocked and the write that follows happen with
 * no other call between them. Values go in and out as copies, so callers never hold a stored
 * object. Tests can inject work inside the lock through two hooks and count calls through two
 * counters. moveOnce merges migrated counts a single time only.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.shop.CountStore;
import com.tortavik.bsp_core.shop.ShopLedger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * The count store in memory: every per shop map under the one store lock, compare and write
 * together — and the moved flag moving once.
 */
final class MemoryCounts implements CountStore {
    /**
     * Shop id to count key to count. The keys come from CountStore.key and start with the card
     * number and a colon.
     */
    final Map<String, Map<String, ShopLedger.Count>> rows = new HashMap<>();
    final Map<String, ShopLedger.Draw> draws = new HashMap<>();
    /**
     * Set by the first moveOnce and never cleared.
     */
    private boolean moved;
    /** Runs inside every locked call, under the store lock — tests slip races in here. */
    Runnable duringLock = () -> {};
    /** Runs inside every drawLocked call, under the store lock — tests slip races in here. */
    Runnable duringDraw = () -> {};
    /**
     * Incremented by each drawLocked call.
     */
    int drawCalls;
    /**
     * Incremented by each whole-shop read.
     */
    int fullReads;

    /**
     * Hands the change function copies of the shop-wide row and the player's row, missing rows as
     * new Counts, and stores what it leaves. The shop-wide row is written back even when it was
     * missing and left unchanged.
     */
    @Override public synchronized <T> T locked(String shop, int card, boolean selling, UUID player,
                                                 BiFunction<ShopLedger.Count, ShopLedger.Count, T> change) {
        duringLock.run();
        Map<String, ShopLedger.Count> m = rows.computeIfAbsent(shop, k -> new HashMap<>());
        String allKey = CountStore.key(card, selling, null);
        String mineKey = CountStore.key(card, selling, player);
        // Working on copies keeps the stored rows unchanged until change returns, and later edits
        // to the objects passed in do not reach the store.
        ShopLedger.Count all = m.getOrDefault(allKey, new ShopLedger.Count()).copy();
        ShopLedger.Count mine = m.getOrDefault(mineKey, new ShopLedger.Count()).copy();
        T out = change.apply(all, mine);
        // A negative left on the player's row removes that row.
        m.put(allKey, all.copy());
        if (mine.left < 0) m.remove(mineKey); else m.put(mineKey, mine.copy());
        return out;
    }

    @Override public synchronized Map<String, ShopLedger.Count> read(String shop) {
        fullReads++;
        Map<String, ShopLedger.Count> out = new HashMap<>();
        rows.getOrDefault(shop, Map.of()).forEach((k, v) -> out.put(k, v.copy()));
        return out;
    }

    /**
     * Removes every row, shop-wide and per player, whose card lies in from..to inclusive. For
     * example, 3..5 removes cards 3, 4 and 5. An unknown shop is a no-op.
     */
    @Override public synchronized void reset(String shop, int from, int to) {
        rows.getOrDefault(shop, new HashMap<>())
                .keySet().removeIf(k -> {
                    // The card number is the key text before the first colon.
                    int card = Integer.parseInt(k.substring(0, k.indexOf(':')));
                    return card >= from && card <= to;
                });
    }

    /**
     * Deletes the player's row only if its left and at still equal the values given. A row changed
     * since they were read is kept.
     */
    @Override public synchronized void dropIf(String shop, int card, boolean selling,
                                                UUID player, int left, long at) {
        Map<String, ShopLedger.Count> m = rows.getOrDefault(shop, new HashMap<>());
        ShopLedger.Count c = m.get(CountStore.key(card, selling, player));
        if (c != null && c.left == left && c.at == at) m.remove(CountStore.key(card, selling, player));
    }

    /**
     * Runs the change on a copy of the shop's draw, stores a copy of the result, and returns
     * another copy, so neither the caller nor the function keeps a live reference.
     */
    @Override public synchronized ShopLedger.Draw drawLocked(String shop,
                                                               UnaryOperator<ShopLedger.Draw> change) {
        drawCalls++;
        duringDraw.run();
        ShopLedger.Draw d = draws.getOrDefault(shop, new ShopLedger.Draw()).copy();
        ShopLedger.Draw out = change.apply(d);
        draws.put(shop, out.copy());
        return out.copy();
    }

    /**
     * Returns at most two rows, the card's shop-wide row and the player's row, each only if
     * present. A null player gives the same key twice and so one row.
     */
    @Override public synchronized Map<String, ShopLedger.Count> readCard(String shop, int card,
                                                                          boolean selling, UUID player) {
        Map<String, ShopLedger.Count> m = rows.getOrDefault(shop, Map.of());
        Map<String, ShopLedger.Count> out = new HashMap<>();
        for (String k : List.of(CountStore.key(card, selling, null),
                CountStore.key(card, selling, player))) {
            if (m.containsKey(k)) out.put(k, m.get(k).copy());
        }
        return out;
    }

    @Override public synchronized ShopLedger.Draw readDraw(String shop) {
        return draws.getOrDefault(shop, new ShopLedger.Draw()).copy();
    }

    @Override public synchronized void dropDraw(String shop) { draws.remove(shop); }

    /**
     * Only the first call merges and returns true. Every later call returns false whatever the
     * serverId. putIfAbsent leaves rows already in the store as they are.
     */
    @Override public synchronized boolean moveOnce(String serverId,
            Map<String, Map<String, ShopLedger.Count>> counts) {
        if (moved) return false;
        moved = true;
        counts.forEach((shop, m) -> m.forEach((k, v) -> rows.computeIfAbsent(shop, s -> new HashMap<>())
                .putIfAbsent(k, v.copy())));
        return true;
    }
}
