package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketDb;
import com.tortavik.bsp_core.market.MarketLot;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * {@link MarketDb} on the shared database: lots (open, sold or closed) with their stacks as SNBT,
 * the Collect boxes one stack a row, and the write-behind batches already taken. Money moves in
 * the same transaction as the lot.
 */
final class DbMarket implements MarketDb {

    private final MySqlStore db;

    DbMarket(MySqlStore db) {
        this.db = db;
    }

    @Nullable
    private MarketLot lockLot(Connection c, String id) throws SQLException {
        Object[] r = MySqlStore.row(c, "SELECT data FROM " + db.t("market_lots") + " WHERE id = ? AND state = 'open'"
                + " FOR UPDATE", id);
        return r == null ? null : MarketLot.load(MySqlStore.parse(MySqlStore.str(r[0])));
    }

    private void insertLot(Connection c, MarketLot lot) throws SQLException {
        MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("market_lots") + " (id, seller, state, ends_ms, listed_ms, data)"
                + " VALUES (?, ?, 'open', ?, ?, ?)", lot.id, lot.seller, lot.endsMs, lot.listedMs, lot.save().toString());
    }

    private void setState(Connection c, String id, String state) throws SQLException {
        MySqlStore.update(c, "UPDATE " + db.t("market_lots") + " SET state = ? WHERE id = ?", state, id);
    }

    /** Puts stacks in a player's Collect box. */
    static void collect(MySqlStore db, Connection c, UUID player, List<ItemStack> items) throws SQLException {
        for (ItemStack s : items) {
            MySqlStore.update(c, "INSERT INTO " + db.t("market_collect") + " (seller, stack) VALUES (?, ?)", player,
                    s.m_41739_(new CompoundTag()).toString());
        }
    }

    private List<ItemStack> stacks(List<Object[]> rows) {
        List<ItemStack> out = new ArrayList<>();
        for (Object[] r : rows) out.add(ItemStack.m_41712_(MySqlStore.parse(MySqlStore.str(r[0]))));
        return out;
    }

    /** Lists a lot, taking the listing tax from the seller into the pot. */
    @Override
    public Done list(MarketLot lot, long tax, int maxLots) throws Exception {
        return db.tx(c -> {
            Object[] n = MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("market_lots") + " WHERE seller = ?"
                    + " AND state = 'open'", lot.seller);
            if (MySqlStore.num(n[0]) >= maxLots) return Done.no("lots");
            BankAccount seller = db.lockAccount(c, lot.seller);
            BankAccount pot = db.lockAccount(c, Market.POT);
            if (seller.pieces < tax) return Done.no("short");
            seller.pieces -= tax;
            pot.pieces += tax;
            db.writeMoney(c, lot.seller, seller);
            db.writeMoney(c, Market.POT, pot);
            insertLot(c, lot);
            return new Done("ok", lot, seller.pieces, -1, pot.pieces);
        });
    }

    /** Whether a lot or a write-behind batch with this id went in. */
    @Override
    public boolean committed(String id) throws Exception {
        return db.read(c -> MySqlStore.row(c, "SELECT 1 FROM " + db.t("market_lots") + " WHERE id = ?", id) != null
                || MySqlStore.row(c, "SELECT 1 FROM " + db.t("batches") + " WHERE id = ?", id) != null);
    }

    /**
     * Writes what a server held while the database was away, once per batch: its lots go on the
     * market; an unsure listing that never went in hands its stacks to the seller's Collect box.
     */
    @Override
    public void flush(String batchId, List<MarketLot> lots, List<MarketLot> unsure, Map<UUID, List<ItemStack>> boxes)
            throws Exception {
        db.tx(c -> {
            if (MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("batches") + " (id, ms) VALUES (?, ?)", batchId,
                    System.currentTimeMillis()) == 0) {
                return null;
            }
            for (MarketLot lot : lots) insertLot(c, lot);
            for (MarketLot lot : unsure) {
                if (MySqlStore.row(c, "SELECT 1 FROM " + db.t("market_lots") + " WHERE id = ?", lot.id) == null) {
                    collect(db, c, lot.seller, lot.items());
                }
            }
            for (Map.Entry<UUID, List<ItemStack>> e : boxes.entrySet()) collect(db, c, e.getKey(), e.getValue());
            return null;
        });
    }

    @Override
    public List<String> openIds() throws Exception {
        return db.read(c -> {
            List<String> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT id FROM " + db.t("market_lots") + " WHERE state = 'open'"
                    + " ORDER BY listed_ms DESC, id")) {
                out.add(MySqlStore.str(r[0]));
            }
            return out;
        });
    }

    @Override
    public List<MarketLot> lots(List<String> ids) throws Exception {
        if (ids.isEmpty()) return List.of();
        String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));
        return db.read(c -> {
            List<MarketLot> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT data FROM " + db.t("market_lots") + " WHERE id IN (" + marks
                    + ")", ids.toArray())) {
                out.add(MarketLot.load(MySqlStore.parse(MySqlStore.str(r[0]))));
            }
            return out;
        });
    }

    /** The buyer pays price and tax; the seller gets the price, the pot the tax, the buyer's box the stacks. */
    @Override
    public Done buy(String lotId, UUID buyer, long tax, long nowMs) throws Exception {
        return db.tx(c -> {
            MarketLot lot = lockLot(c, lotId);
            if (lot == null || nowMs >= lot.endsMs) return Done.no("gone");
            if (lot.seller.equals(buyer)) return Done.no("own");
            BankAccount b = db.lockAccount(c, buyer);
            if (b.pieces < lot.price + tax) return Done.no("short");
            BankAccount s = db.lockAccount(c, lot.seller);
            BankAccount pot = db.lockAccount(c, Market.POT);
            b.pieces -= lot.price + tax;
            s.pieces += lot.price;
            pot.pieces += tax;
            db.writeMoney(c, buyer, b);
            db.writeMoney(c, lot.seller, s);
            db.writeMoney(c, Market.POT, pot);
            setState(c, lotId, "sold");
            collect(db, c, buyer, lot.items());
            return new Done("ok", lot, b.pieces, s.pieces, pot.pieces);
        });
    }

    /** Takes a lot off the market; its stacks go to the seller's Collect box. */
    @Override
    public Done close(String lotId) throws Exception {
        return db.tx(c -> {
            MarketLot lot = lockLot(c, lotId);
            if (lot == null) return Done.no("gone");
            setState(c, lotId, "closed");
            collect(db, c, lot.seller, lot.items());
            return new Done("ok", lot, -1, -1, -1);
        });
    }

    @Override
    public void addCollect(UUID seller, List<ItemStack> items) throws Exception {
        db.tx(c -> {
            collect(db, c, seller, items);
            return null;
        });
    }

    /** Marks the box's stacks as taken by this attempt and hands them over; {@link #taken} deletes them. */
    @Override
    public List<ItemStack> takeCollect(UUID seller, String attempt) throws Exception {
        return db.tx(c -> {
            MySqlStore.update(c, "UPDATE " + db.t("market_collect") + " SET attempt = ?, taken_ms = ? WHERE seller = ?"
                    + " AND attempt IS NULL", attempt, System.currentTimeMillis(), seller);
            return stacks(MySqlStore.rows(c, "SELECT stack FROM " + db.t("market_collect") + " WHERE attempt = ?"
                    + " ORDER BY id", attempt));
        });
    }

    @Override
    public void taken(String attempt) throws Exception {
        db.read(c -> MySqlStore.update(c, "DELETE FROM " + db.t("market_collect") + " WHERE attempt = ?", attempt));
    }

    @Override
    public void untake(String attempt) throws Exception {
        db.read(c -> MySqlStore.update(c, "UPDATE " + db.t("market_collect") + " SET attempt = NULL WHERE attempt = ?",
                attempt));
    }

    @Override
    public List<ItemStack> peekCollect(UUID seller) throws Exception {
        return db.read(c -> stacks(MySqlStore.rows(c, "SELECT stack FROM " + db.t("market_collect")
                + " WHERE seller = ? AND attempt IS NULL ORDER BY id", seller)));
    }

    /** Puts back stacks whose emptying never finished within the grace time. */
    @Override
    public void sweep(long now) throws Exception {
        db.read(c -> MySqlStore.update(c, "UPDATE " + db.t("market_collect") + " SET attempt = NULL"
                + " WHERE attempt IS NOT NULL AND taken_ms < ?", now - Market.SWEEP_GRACE_MS));
    }
}
