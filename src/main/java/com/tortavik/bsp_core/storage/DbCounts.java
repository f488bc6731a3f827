/*
 * Keeps shop purchase counts and rotating draws in database tables, and makes each change in one
 * transaction that row-locks what it touches. Counts are stored as the text "left|at", read by
 * count and written by text. lock makes sure a row exists before locking it, so locked can give
 * the caller's action both the shared count and the player's count for one card and direction,
 * then write both back. Draws are kept in the objects table as tag text built by save and read by
 * draw.
 */
package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.shop.CountStore;
import com.tortavik.bsp_core.shop.ShopLedger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;

/**
 * {@link CountStore} on the shared database: one row per count ("left|at") keyed by shop and
 * {@link CountStore#key}, and each rotating shop's draw as SNBT. Every change locks its rows.
 */
final class DbCounts implements CountStore {

    private final MySqlStore db;

    DbCounts(MySqlStore db) {
        this.db = db;
    }

    /**
     * Splits "left|at" at the bar, so "-1|0" gives left -1 and at 0; text without a bar, or with
     * parts that are not numbers, throws.
     */
    private static ShopLedger.Count count(Object value) {
        String[] p = MySqlStore.str(value).split("\\|");
        return new ShopLedger.Count(Integer.parseInt(p[0]), Long.parseLong(p[1]));
    }

    /**
     * The inverse of count, so text that one writes the other reads back to the same two numbers.
     */
    private static String text(ShopLedger.Count c) {
        return c.left + "|" + c.at;
    }

    /** The row, created as "not counted yet" when missing, locked for the transaction. */
    private ShopLedger.Count lock(Connection c, String shop, String key) throws SQLException {
        // The insert comes first so the SELECT ... FOR UPDATE always finds a row and row(...)[0]
        // has a value; a missing count is then locked like any other, and an existing row is left
        // as it is.
        MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("shop_counts") + " (shop, k, data) VALUES (?, ?, '-1|0')",
                shop, key);
        return count(MySqlStore.row(c, "SELECT data FROM " + db.t("shop_counts") + " WHERE shop = ? AND k = ?"
                + " FOR UPDATE", shop, key)[0]);
    }

    private void put(Connection c, String shop, String key, ShopLedger.Count count) throws SQLException {
        MySqlStore.update(c, "UPDATE " + db.t("shop_counts") + " SET data = ? WHERE shop = ? AND k = ?", text(count),
                shop, key);
    }

    private void drop(Connection c, String shop, String key) throws SQLException {
        MySqlStore.update(c, "DELETE FROM " + db.t("shop_counts") + " WHERE shop = ? AND k = ?", shop, key);
    }

    /**
     * The shared row is locked before the player's, in that order on every call. The action may
     * change both counts in place, and whatever they hold when it returns is what gets written,
     * inside the same transaction.
     */
    @Override
    public <T> T locked(String shop, int card, boolean selling, UUID player,
                        BiFunction<ShopLedger.Count, ShopLedger.Count, T> action) throws Exception {
        String allKey = CountStore.key(card, selling, null);
        String mineKey = CountStore.key(card, selling, player);
        return db.tx(c -> {
            ShopLedger.Count all = lock(c, shop, allKey);
            ShopLedger.Count mine = lock(c, shop, mineKey);
            T out = action.apply(all, mine);
            put(c, shop, allKey, all);
            // A player's row that counts nothing is not kept.
            if (mine.left < 0) drop(c, shop, mineKey);
            else put(c, shop, mineKey, mine);
            return out;
        });
    }

    @Override
    public Map<String, ShopLedger.Count> read(String shop) throws Exception {
        // Returns every stored key of the shop with its count, shared and per player; a shop with
        // no rows gives an empty map.
        return db.read(c -> {
            Map<String, ShopLedger.Count> out = new HashMap<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT k, data FROM " + db.t("shop_counts") + " WHERE shop = ?",
                    shop)) {
                out.put(MySqlStore.str(r[0]), count(r[1]));
            }
            return out;
        });
    }

    /** Drops the rows of cards {@code from} to {@code to}, shared and per player. */
    @Override
    public void reset(String shop, int from, int to) throws Exception {
        db.tx(c -> {
            for (Object[] r : MySqlStore.rows(c, "SELECT k FROM " + db.t("shop_counts") + " WHERE shop = ? FOR UPDATE",
                    shop)) {
                String k = MySqlStore.str(r[0]);
                // The card number is the part of the key before its first colon, so every player's
                // row and both directions of a card in range are dropped; both bounds count, e.g.
                // from 3 to 5 drops cards 3, 4 and 5.
                int card = Integer.parseInt(k.substring(0, k.indexOf(':')));
                if (card >= from && card <= to) drop(c, shop, k);
            }
            return null;
        });
    }

    @Override
    public void dropIf(String shop, int card, boolean selling, UUID player, int left, long at) throws Exception {
        // Deletes the row only while its text still equals left|at, so a count that changed after
        // the caller read it is kept.
        db.read(c -> MySqlStore.update(c, "DELETE FROM " + db.t("shop_counts") + " WHERE shop = ? AND k = ?"
                + " AND data = ?", shop, CountStore.key(card, selling, player), left + "|" + at));
    }

    /** Only the first server to ask moves its counts in; later ones get false. */
    @Override
    public boolean moveOnce(String serverId, Map<String, Map<String, ShopLedger.Count>> pending) throws Exception {
        return db.tx(c -> {
            // The state marker and the moved counts go in one transaction; INSERT IGNORE reports 0
            // rows when a marker is already there.
            if (MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("state") + " (k, v) VALUES ('shop_counts_moved', ?)",
                    serverId) == 0) {
                return false;
            }
            for (Map.Entry<String, Map<String, ShopLedger.Count>> shop : pending.entrySet()) {
                for (Map.Entry<String, ShopLedger.Count> e : shop.getValue().entrySet()) {
                    // INSERT IGNORE keeps any count the database already holds, so only keys it
                    // lacks are taken from pending.
                    MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("shop_counts") + " (shop, k, data)"
                            + " VALUES (?, ?, ?)", shop.getKey(), e.getKey(), text(e.getValue()));
                }
            }
            return true;
        });
    }

    @Override
    public ShopLedger.Draw drawLocked(String shop, UnaryOperator<ShopLedger.Draw> mutate) throws Exception {
        return db.tx(c -> {
            // Makes sure the shop's draw row exists so it can be read and rewritten in this
            // transaction, even for a shop that has never drawn.
            MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("objects") + " (kind, id, data, ms)"
                    + " VALUES ('shop_draw', ?, '', 0)", shop);
            // mutate receives the stored draw, and its result is what gets saved and returned.
            ShopLedger.Draw out = mutate.apply(draw(MySqlStore.parse(db.object(c, "shop_draw", shop, true))));
            db.putObject(c, "shop_draw", shop, save(out).toString());
            return out.copy();
        });
    }

    @Override
    public void dropDraw(String shop) throws Exception {
        db.read(c -> {
            // A later drawLocked for this shop inserts a new, empty row.
            db.deleteObject(c, "shop_draw", shop);
            return null;
        });
    }

    /**
     * Writes Shown and Used as int arrays and the three times under their own keys; draw reads
     * back the same keys.
     */
    private static CompoundTag save(ShopLedger.Draw d) {
        CompoundTag t = new CompoundTag();
        t.m_128385_("Shown", d.shown.stream().mapToInt(Integer::intValue).toArray());
        t.m_128385_("Used", d.used.stream().mapToInt(Integer::intValue).toArray());
        t.m_128356_("DrawnAt", d.drawnAt);
        t.m_128356_("NextAt", d.nextAt);
        t.m_128356_("ForShop", d.forShop);
        return t;
    }

    private static ShopLedger.Draw draw(CompoundTag t) {
        ShopLedger.Draw d = new ShopLedger.Draw();
        for (int i : t.m_128465_("Shown")) d.shown.add(i);
        for (int i : t.m_128465_("Used")) d.used.add(i);
        d.drawnAt = t.m_128454_("DrawnAt");
        d.nextAt = t.m_128454_("NextAt");
        d.forShop = t.m_128454_("ForShop");
        return d;
    }
}
