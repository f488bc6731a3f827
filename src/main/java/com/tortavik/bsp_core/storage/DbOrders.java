/*
 * Runs buy orders against the database, with each step in one transaction. place checks the
 * buyer's cap on open orders, takes what the order holds from the buyer and stores the order. fill
 * locks an open order, pays the seller for up to what is left, sends the tax to the pot and the
 * goods to the buyer's Collect box; close gives back what is still held. fill and settleFill both
 * claim the attempt id in the batches table, and only the first to claim it acts.
 */
package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.OrderDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * {@link OrderDb} on the shared database: buy orders as SNBT with their state; what an order holds
 * is taken from the buyer when placed, paid to sellers as it fills (less the tax, to the pot) and
 * given back when it closes. Each fill leaves its attempt id, so a lost answer can be settled.
 */
final class DbOrders implements OrderDb {

    private final MySqlStore db;

    DbOrders(MySqlStore db) {
        this.db = db;
    }

    @Nullable
    private BuyOrder lock(Connection c, String id) throws SQLException {
        // Only open orders are locked and returned; a done, closed or unknown id gives null.
        Object[] r = MySqlStore.row(c, "SELECT data FROM " + db.t("orders") + " WHERE id = ? AND state = 'open'"
                + " FOR UPDATE", id);
        return r == null ? null : BuyOrder.load(MySqlStore.parse(MySqlStore.str(r[0])));
    }

    private void save(Connection c, BuyOrder o, String state) throws SQLException {
        MySqlStore.update(c, "UPDATE " + db.t("orders") + " SET data = ?, state = ? WHERE id = ?", o.save().toString(),
                state, o.id);
    }

    @Override
    public Done place(BuyOrder order, int maxOrders) throws Exception {
        return db.tx(c -> {
            // Counting comes before any change, so a buyer at the cap is turned away with no money
            // moved.
            Object[] n = MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("orders") + " WHERE buyer = ? AND state = 'open'",
                    order.buyer);
            if (MySqlStore.num(n[0]) >= maxOrders) return Done.no("orders");
            BankAccount buyer = db.lockAccount(c, order.buyer);
            if (buyer.pieces < order.held()) return Done.no("short");
            buyer.pieces -= order.held();
            db.writeMoney(c, order.buyer, buyer);
            MySqlStore.update(c, "INSERT INTO " + db.t("orders") + " (id, buyer, state, data) VALUES (?, ?, 'open', ?)",
                    order.id, order.buyer, order.save().toString());
            return new Done("ok", order, 0, 0, 0, 0, false, buyer.pieces, -1);
        });
    }

    @Override
    public List<BuyOrder> orders() throws Exception {
        return db.read(c -> {
            List<BuyOrder> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT data FROM " + db.t("orders") + " WHERE state = 'open'")) {
                out.add(BuyOrder.load(MySqlStore.parse(MySqlStore.str(r[0]))));
            }
            return out;
        });
    }

    @Override
    public Done fill(String id, UUID seller, int count, String attempt, long now) throws Exception {
        return db.tx(c -> {
            BuyOrder o = lock(c, id);
            if (o == null || o.endedBy(now) || o.toGo() <= 0) return Done.no("gone");
            if (o.buyer.equals(seller)) return Done.no("own");
            // An attempt already settled as lost never fills afterwards.
            if (MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("batches") + " (id, ms) VALUES (?, ?)", attempt,
                    now) == 0) {
                return Done.no("gone");
            }
            // A fill larger than what is left takes only what is left: count 10 against 4 to go at
            // 25 each gives n 4 and pay 100, from which BuyOrders.tax keeps a share for the pot.
            int n = Math.min(count, o.toGo());
            long pay = n * o.each;
            long tax = BuyOrders.tax(pay);
            BankAccount s = db.lockAccount(c, seller);
            BankAccount pot = db.lockAccount(c, Market.POT);
            // The buyer is not charged here, because the pieces were taken when the order was
            // placed.
            s.pieces += pay - tax;
            pot.pieces += tax;
            db.writeMoney(c, seller, s);
            db.writeMoney(c, Market.POT, pot);
            BuyOrder after = o.filledBy(n);
            // An order with nothing left to go is saved as done, and lock no longer finds it after
            // that.
            boolean closed = after.toGo() <= 0;
            save(c, after, closed ? "done" : "open");
            DbMarket.collect(db, c, o.buyer, BuyOrders.stacks(o.item(), n));
            return new Done("ok", after, n, pay - tax, tax, 0, closed, s.pieces, pot.pieces);
        });
    }

    @Override
    public Done close(String id) throws Exception {
        return db.tx(c -> {
            BuyOrder o = lock(c, id);
            if (o == null) return Done.no("gone");
            // held() of the order as it stands now, so after partial fills only the rest goes
            // back.
            long refund = o.held();
            BankAccount buyer = db.lockAccount(c, o.buyer);
            buyer.pieces += refund;
            db.writeMoney(c, o.buyer, buyer);
            save(c, o, "closed");
            return new Done("ok", o, 0, 0, 0, refund, false, buyer.pieces, -1);
        });
    }

    @Override
    public boolean committed(String id) throws Exception {
        // True for an order in any state, not only an open one.
        return db.read(c -> MySqlStore.row(c, "SELECT 1 FROM " + db.t("orders") + " WHERE id = ?", id) != null);
    }

    /** A fill that never went in gives the seller's items back through their Collect box. */
    @Override
    public void settleFill(String attempt, UUID seller, List<ItemStack> items) throws Exception {
        db.tx(c -> {
            // 1 means no fill had claimed this attempt, so the seller's items are returned and a
            // later fill with it is refused; 0 means the fill went in or the attempt was settled
            // before, and nothing is given.
            if (MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("batches") + " (id, ms) VALUES (?, ?)", attempt,
                    System.currentTimeMillis()) == 1) {
                DbMarket.collect(db, c, seller, items);
            }
            return null;
        });
    }
}
