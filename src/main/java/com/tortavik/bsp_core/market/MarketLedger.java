/*
 * Holds the market board as world saved data: live lots in insertion order, per-player Collect
 * boxes, unsure lots, attempt ids whose deletion is owed, and at most one batch in flight. Callers
 * pull pending work with batch(), which moves all live lots, unsure lots and boxes into one batch
 * and empties the live maps. They call batchWritten() once it is stored; until then batch() keeps
 * returning that same batch. Every change marks the data dirty, and saving and loading round-trip
 * all five parts, the batch included, so a write cut short can be tried again under its attempt
 * id.
 */
package com.tortavik.bsp_core.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** The board as SavedData: live lots keyed by id, each player's Collect box, and
 * the write-behind state (unsure lots, pending deletes and the batch in flight). */
public class MarketLedger extends SavedData {
    private static final String DATA_NAME = "bsp_core_market";

    /** One write in flight, saved with the ledger until it is written. */
    public record Batch(String attempt, List<MarketLot> lots, List<MarketLot> unsure,
                        Map<UUID, List<ItemStack>> boxes) {
        public boolean isEmpty() {
            return lots.isEmpty() && unsure.isEmpty() && boxes.isEmpty();
        }
    }

    private final Map<String, MarketLot> lots = new LinkedHashMap<>();
    private final Map<UUID, List<ItemStack>> collect = new HashMap<>();
    private final Map<String, MarketLot> unsure = new LinkedHashMap<>();
    /** Attempt ids whose deletion is still owed. */
    private final List<String> deletes = new ArrayList<>();

    /** The batch in flight, saved with the ledger. */
    @Nullable
    private Batch batch;

    /**
     * Loads the ledger from the overworld's data storage under DATA_NAME, or creates an empty one,
     * so the whole server shares a single board.
     */
    public static MarketLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MarketLedger::load, MarketLedger::new, DATA_NAME);
    }

    /**
     * Putting an id that is already present replaces the lot but keeps its old position in the
     * LinkedHashMap, so open() still orders it by first insertion.
     */
    public void put(MarketLot lot) {
        lots.put(lot.id, lot);
        m_77762_();
    }

    @Nullable
    public MarketLot get(String id) {
        return lots.get(id);
    }

    @Nullable
    public MarketLot remove(String id) {
        MarketLot lot = lots.remove(id);
        if (lot != null) {
            m_77762_();
        }
        return lot;
    }

    /** Newest first. */
    public List<MarketLot> open() {
        // Reversing the insertion-ordered values gives newest first. The result is a fresh list,
        // so callers can change it without touching the ledger.
        List<MarketLot> out = new ArrayList<>(lots.values());
        Collections.reverse(out);
        return out;
    }

    public void addCollect(UUID player, List<ItemStack> items) {
        // Only non-empty stacks are copied in. A call holding only empty stacks for a player with
        // no box would leave an empty list, which the check below removes so collect never keeps
        // an empty box.
        List<ItemStack> box = collect.computeIfAbsent(player, k -> new ArrayList<>());
        for (ItemStack s : items) {
            if (!s.m_41619_()) {
                box.add(s.m_41777_());
            }
        }
        if (box.isEmpty()) {
            collect.remove(player);
        }
        m_77762_();
    }

    /** Read and clear a box. */
    public List<ItemStack> takeCollect(UUID player) {
        // The removed list itself is returned, so the caller now owns it. A player without a box
        // gets a new empty list, and the ledger is marked dirty only when a box existed.
        List<ItemStack> box = collect.remove(player);
        if (box != null) {
            m_77762_();
        }
        return box == null ? new ArrayList<>() : box;
    }

    /** A copy of the box, left in place. */
    public List<ItemStack> peekCollect(UUID player) {
        List<ItemStack> out = new ArrayList<>();
        collect.getOrDefault(player, List.of()).forEach(s -> out.add(s.m_41777_()));
        return out;
    }

    /** Remove the n oldest stacks. */
    public void dropCollect(UUID player, int n) {
        List<ItemStack> box = collect.get(player);
        if (box == null) {
            return;
        }
        // An n larger than the box clears it, and an emptied box is removed as in addCollect. For
        // example, a box of 5 stacks with n = 2 keeps its three newest.
        box.subList(0, Math.min(n, box.size())).clear();
        if (box.isEmpty()) {
            collect.remove(player);
        }
        m_77762_();
    }

    public List<UUID> collectors() {
        return new ArrayList<>(collect.keySet());
    }

    // ── crash-safety ───────────────────────────────────────────────────────────

    public void putUnsure(MarketLot lot) {
        unsure.put(lot.id, lot);
        m_77762_();
    }

    /**
     * Deletes never go into a batch. They stay listed until dropDeletes removes the ones reported
     * done.
     */
    public void addDelete(String attempt) {
        deletes.add(attempt);
        m_77762_();
    }

    public List<String> deletes() {
        return new ArrayList<>(deletes);
    }

    public void dropDeletes(List<String> done) {
        deletes.removeAll(done);
        m_77762_();
    }

    /** The batch to write next: the one already in flight if there is one,
     * otherwise one made from everything pending right now, provided there is
     * anything at all. Everything it takes leaves the live maps at once. */
    public @Nullable Batch batch(Supplier<String> newAttempt) {
        // While a batch is in flight, new work piles up in the live maps and waits for the next
        // batch. Boxes are copied into new lists and the live maps cleared, so each item sits
        // either in a live box or in the batch, never both.
        if (batch == null && (!lots.isEmpty() || !unsure.isEmpty() || !collect.isEmpty())) {
            Map<UUID, List<ItemStack>> boxes = new HashMap<>();
            collect.forEach((p, items) -> boxes.put(p, new ArrayList<>(items)));
            batch = new Batch(newAttempt.get(), new ArrayList<>(lots.values()),
                    new ArrayList<>(unsure.values()), boxes);
            lots.clear();
            unsure.clear();
            collect.clear();
            m_77762_();
        }
        return batch;
    }

    /** The in-flight batch was written: forget it. */
    public void batchWritten() {
        // The attempt id is not checked here. This must be called only after the batch from
        // batch() has been stored, because its contents no longer exist anywhere else in the
        // ledger.
        batch = null;
        m_77762_();
    }

    /** A copy of a player's items inside the in-flight batch. */
    public List<ItemStack> batchFor(UUID player) {
        // Items moved from a live box into the in-flight batch are missing from peekCollect, so
        // this returns copies of them for the same player. The list is empty when no batch is in
        // flight.
        List<ItemStack> out = new ArrayList<>();
        if (batch != null) {
            batch.boxes().getOrDefault(player, List.of())
                    .forEach(s -> out.add(s.m_41777_()));
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag ls = new ListTag();
        lots.values().forEach(l -> ls.add(l.save()));
        tag.m_128365_("Lots", ls);
        tag.m_128365_("Collect", boxesTag(collect));
        ListTag us = new ListTag();
        unsure.values().forEach(l -> us.add(l.save()));
        tag.m_128365_("Unsure", us);
        ListTag ds = new ListTag();
        deletes.forEach(d -> ds.add(StringTag.m_129297_(d)));
        tag.m_128365_("Deletes", ds);
        if (batch != null) {
            CompoundTag b = new CompoundTag();
            b.m_128359_("Attempt", batch.attempt());
            ListTag bl = new ListTag();
            batch.lots().forEach(l -> bl.add(l.save()));
            b.m_128365_("Lots", bl);
            ListTag bu = new ListTag();
            batch.unsure().forEach(l -> bu.add(l.save()));
            b.m_128365_("Unsure", bu);
            b.m_128365_("Collect", boxesTag(batch.boxes()));
            tag.m_128365_("Batch", b);
        }
        return tag;
    }

    private static ListTag boxesTag(Map<UUID, List<ItemStack>> map) {
        ListTag boxes = new ListTag();
        map.forEach((id, items) -> {
            CompoundTag b = new CompoundTag();
            b.m_128362_("Player", id);
            ListTag it = new ListTag();
            // Each player's box becomes one compound holding the player UUID and an Items list
            // with one saved compound per stack.
            items.forEach(s -> it.add(s.m_41739_(new CompoundTag())));
            b.m_128365_("Items", it);
            boxes.add(b);
        });
        return boxes;
    }

    private static Map<UUID, List<ItemStack>> boxesOf(ListTag boxes) {
        Map<UUID, List<ItemStack>> out = new HashMap<>();
        for (int i = 0; i < boxes.size(); i++) {
            CompoundTag b = boxes.m_128728_(i);
            List<ItemStack> items = new ArrayList<>();
            ListTag it = b.m_128437_("Items", 10);
            for (int j = 0; j < it.size(); j++) {
                ItemStack s = ItemStack.m_41712_(it.m_128728_(j));
                // Empty stacks are skipped on load, and a box left with none is not restored,
                // matching the rule that collect never holds an empty box.
                if (!s.m_41619_()) {
                    items.add(s);
                }
            }
            if (!items.isEmpty()) {
                out.put(b.m_128342_("Player"), items);
            }
        }
        return out;
    }

    private static List<MarketLot> lotsOf(ListTag ls) {
        List<MarketLot> out = new ArrayList<>();
        for (int i = 0; i < ls.size(); i++) {
            out.add(MarketLot.load(ls.m_128728_(i)));
        }
        return out;
    }

    public static MarketLedger load(CompoundTag tag) {
        MarketLedger ledger = new MarketLedger();
        // The numbers are NBT tag type ids: 10 reads a list of compounds and 8 a list of strings,
        // and a missing key yields an empty list. Lots are re-inserted in saved order, which came
        // from the LinkedHashMap, so newest-first order survives a restart.
        ListTag ls = tag.m_128437_("Lots", 10);
        for (int i = 0; i < ls.size(); i++) {
            MarketLot lot = MarketLot.load(ls.m_128728_(i));
            ledger.lots.put(lot.id, lot);
        }
        ledger.collect.putAll(boxesOf(tag.m_128437_("Collect", 10)));
        lotsOf(tag.m_128437_("Unsure", 10)).forEach(l -> ledger.unsure.put(l.id, l));
        ListTag ds = tag.m_128437_("Deletes", 8);
        for (int i = 0; i < ds.size(); i++) {
            ledger.deletes.add(ds.m_128778_(i));
        }
        if (tag.m_128441_("Batch")) {
            CompoundTag b = tag.m_128469_("Batch");
            // Restoring the batch keeps its attempt id. After a restart, batch() returns this same
            // batch, and the interrupted write can be tried again under that id.
            ledger.batch = new Batch(b.m_128461_("Attempt"),
                    lotsOf(b.m_128437_("Lots", 10)),
                    lotsOf(b.m_128437_("Unsure", 10)),
                    boxesOf(b.m_128437_("Collect", 10)));
        }
        return ledger;
    }
}
