/*
 * Keeps, per world, a book of buy orders keyed by id and a list of fill attempts whose answer was
 * lost, and writes both into the world's saved data. Each mutator marks the data changed only when
 * something actually changed. NetworkOrders takes a copy of the unsure list, asks the database to
 * settle those attempts, then drops each settled one by attempt id. Entries added after that copy
 * was taken stay in the list. Loading rebuilds both collections in their saved order.
 */
package com.tortavik.bsp_core.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld-stored book of open orders and the fills whose answer was lost
 *  on the wire: the seller's items wait here until the database can say what
 *  became of them ({@link NetworkOrders#settle}). */
public class OrderLedger extends SavedData {
        private static final String DATA_NAME = "bsp_core_orders";

        /** A fill whose answer was lost: the seller's items, kept until the
         *  database settles the attempt. */
        public record Unsure(String attempt, UUID seller, List<ItemStack> items) {}

        /**
         * Insertion order is kept, and putting an existing id replaces the value in place without
         * moving it, so open() ranks an order by when its id first went in.
         */
        private final Map<String, BuyOrder> orders = new LinkedHashMap<>();
        private final List<Unsure> unsure = new ArrayList<>();

        /** The world's order book; created on first use. */
        public static OrderLedger get(MinecraftServer server) {
                // Fetched through the overworld, so every dimension shares one ledger; load runs
                // when saved data exists, otherwise a fresh ledger is made.
                return server.m_129783_().m_8895_()
                                .m_164861_(OrderLedger::load, OrderLedger::new, DATA_NAME);
        }

        public void put(BuyOrder order) {
                orders.put(order.id, order);
                m_77762_();
        }

        @Nullable
        public BuyOrder get(String id) {
                return orders.get(id);
        }

        @Nullable
        public BuyOrder remove(String id) {
                BuyOrder o = orders.remove(id);
                if (o != null) m_77762_();
                return o;
        }

        /** Open orders, the last put first. */
        public List<BuyOrder> open() {
                List<BuyOrder> out = new ArrayList<>(orders.values());
                // A reversed copy: ids first put as a, b, c come back c, b, a, and callers may
                // change the list without touching the book.
                Collections.reverse(out);
                return out;
            }

        public void addUnsure(Unsure u) {
                unsure.add(u);
                m_77762_();
        }

        public List<Unsure> unsure() {
                // A copy, so a caller iterating it while the database works sees no later adds or
                // drops.
                return new ArrayList<>(unsure);
        }

        public void dropUnsure(String attempt) {
                // Removes every entry with this attempt id; an unknown id changes nothing and
                // marks nothing.
                if (unsure.removeIf(u -> u.attempt().equals(attempt))) m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
                ListTag os = new ListTag();
                orders.values().forEach(o -> os.add(o.save()));
                tag.m_128365_("Orders", os);
                ListTag us = new ListTag();
                // Each attempt is written with its seller and stacks, so the seller's items
                // outlive a restart until settled.
                for (Unsure u : unsure) {
                        CompoundTag t = new CompoundTag();
                        t.m_128359_("Attempt", u.attempt());
                        t.m_128362_("Seller", u.seller());
                        ListTag items = new ListTag();
                        u.items().forEach(s -> items.add(s.m_41739_(new CompoundTag())));
                        t.m_128365_("Items", items);
                        us.add(t);
                }
                tag.m_128365_("Unsure", us);
                return tag;
        }

        public static OrderLedger load(CompoundTag tag) {
                OrderLedger ledger = new OrderLedger();
                ListTag os = tag.m_128437_("Orders", 10);
                for (int i = 0; i < os.size(); i++) {
                        BuyOrder o = BuyOrder.load(os.m_128728_(i));
                        // A repeated id in the saved list keeps the last order, at the first one's
                        // position.
                        ledger.orders.put(o.id, o);
                }
                ListTag us = tag.m_128437_("Unsure", 10);
                for (int i = 0; i < us.size(); i++) {
                        CompoundTag t = us.m_128728_(i);
                        List<ItemStack> items = new ArrayList<>();
                        ListTag it = t.m_128437_("Items", 10);
                        for (int j = 0; j < it.size(); j++) {
                                ItemStack s = ItemStack.m_41712_(it.m_128728_(j));
                                // Stacks that load empty are left out, so an attempt may come back
                                // with fewer items than it was saved with.
                                if (!s.m_41619_()) items.add(s);
                        }
                        ledger.unsure.add(new Unsure(t.m_128461_("Attempt"), t.m_128342_("Seller"), items));
                }
                return ledger;
        }
}
