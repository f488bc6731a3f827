/*
 * Settles trades between two players through the database, with one outcome row per attempt that
 * is decided once. Each side's offer waits in an escrow row keyed by attempt and player. settle
 * moves the pieces and marks the attempt done, while decideAbort and sweep mark undecided attempts
 * aborted. Whichever decides first wins, since each one writes its outcome only while the outcome
 * is still empty. Items owed to a player collect in a single row under PENDING and leave through
 * takePending.
 */
package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.trade.TradeDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * {@link TradeDb} on the shared database: each attempt's outcome ("done" or "aborted", decided
 * once), the offers held in escrow per attempt and player, and the items waiting to be delivered
 * to a player (an escrow row under the {@link #PENDING} attempt).
 */
final class DbTrades implements TradeDb {

    /** The escrow "attempt" under which items wait for delivery to their player. */
    private static final String PENDING = "#pending";

    private final MySqlStore db;

    DbTrades(MySqlStore db) {
        this.db = db;
    }

    static String text(List<ItemStack> items) {
        ListTag list = new ListTag();
        // Stacks for which s.m_41619_() is true are left out, so items may give back fewer stacks
        // than were passed in.
        for (ItemStack s : items) if (!s.m_41619_()) list.add(s.m_41739_(new CompoundTag()));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", list);
        return tag.toString();
    }

    static List<ItemStack> items(String text) {
        List<ItemStack> out = new ArrayList<>();
        // Reads back the "Items" list that text wrote, in the same order.
        ListTag list = MySqlStore.parse(text).m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) out.add(ItemStack.m_41712_(list.m_128728_(i)));
        return out;
    }

    /** The decided outcome, "" while undecided. */
    private String outcome(Connection c, String attempt, boolean lock) throws SQLException {
        // With lock set, the outcome row stays locked until the transaction ends, so a second
        // settle or abort for the same attempt waits for this one.
        Object[] r = MySqlStore.row(c, "SELECT outcome FROM " + db.t("trade_outcomes") + " WHERE attempt = ?"
                + (lock ? " FOR UPDATE" : ""), attempt);
        return r == null ? "" : MySqlStore.str(r[0]);
    }

    @Nullable
    private List<ItemStack> escrowed(Connection c, String attempt, UUID player) throws SQLException {
        // Null means there is no row, which callers treat differently from a row that holds no
        // stacks; a row that is found stays locked.
        Object[] r = MySqlStore.row(c, "SELECT items FROM " + db.t("trade_escrow") + " WHERE attempt = ? AND player = ?"
                + " FOR UPDATE", attempt, player);
        return r == null ? null : items(MySqlStore.str(r[0]));
    }

    /** Adds items to what waits for the player. */
    private void toPending(Connection c, UUID player, List<ItemStack> items) throws SQLException {
        // Returning early on an empty list means no pending row is written when there is nothing
        // to add.
        if (items.isEmpty()) return;
        List<ItemStack> all = escrowed(c, PENDING, player);
        List<ItemStack> next = all == null ? new ArrayList<>() : new ArrayList<>(all);
        next.addAll(items);
        // REPLACE rewrites the whole row, holding the old stacks with the new ones added after
        // them.
        MySqlStore.update(c, "REPLACE INTO " + db.t("trade_escrow") + " (attempt, player, items, ms) VALUES (?, ?, ?, ?)",
                PENDING, player, text(next), System.currentTimeMillis());
    }

    /**
     * Moves both sides' pieces in one transaction and decides the attempt done. For a hand-over
     * between servers, {@code returns} (this host's offer) waits for {@code bUsePlayerId}, and the
     * escrow of {@code aUsePlayerId} for this attempt waits for {@code potDebtId}.
     */
    @Override
    public Settled settle(String attempt, UUID aId, long aPieces, UUID bId, long bPieces, List<ItemStack> returns,
                          @Nullable UUID aUsePlayerId, @Nullable UUID bUsePlayerId, @Nullable UUID potDebtId)
            throws Exception {
        return db.tx(c -> {
            // The empty outcome row goes in first so there is always a row to lock; a repeated
            // settle then sees "done" and moves no money a second time.
            MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("trade_outcomes") + " (attempt, outcome, ms)"
                    + " VALUES (?, '', ?)", attempt, System.currentTimeMillis());
            String decided = outcome(c, attempt, true);
            if (decided.equals("aborted")) return new Settled("aborted", -1, -1);
            if (decided.equals("done")) return new Settled("done", -1, -1);
            // Accounts are locked in the order of their UUID text, so two settles over the same
            // pair take the locks in the same order.
            boolean aFirst = aId.toString().compareTo(bId.toString()) < 0;
            BankAccount first = db.lockAccount(c, aFirst ? aId : bId);
            BankAccount second = db.lockAccount(c, aFirst ? bId : aId);
            BankAccount a = aFirst ? first : second;
            BankAccount b = aFirst ? second : first;
            // A shortfall returns before anything is written, and the outcome stays undecided.
            if (a.pieces < aPieces) return new Settled("short_a", -1, -1);
            if (b.pieces < bPieces) return new Settled("short_b", -1, -1);
            // Each side gains the other's pieces and loses its own: a holding 50 and offering 30
            // against b's 10 ends with 30.
            a.pieces += bPieces - aPieces;
            b.pieces += aPieces - bPieces;
            db.writeMoney(c, aId, a);
            db.writeMoney(c, bId, b);
            if (bUsePlayerId != null) toPending(c, bUsePlayerId, returns);
            if (aUsePlayerId != null && potDebtId != null) {
                List<ItemStack> theirs = escrowed(c, attempt, aUsePlayerId);
                if (theirs != null) {
                    toPending(c, potDebtId, theirs);
                    // The escrow row is emptied rather than deleted, so recoverEscrow still finds
                    // a row, now with no stacks.
                    MySqlStore.update(c, "UPDATE " + db.t("trade_escrow") + " SET items = ? WHERE attempt = ?"
                            + " AND player = ?", text(List.of()), attempt, aUsePlayerId);
                }
            }
            MySqlStore.update(c, "UPDATE " + db.t("trade_outcomes") + " SET outcome = 'done' WHERE attempt = ?", attempt);
            return new Settled("ok", a.pieces, b.pieces);
        });
    }

    @Override
    public void escrow(String attempt, UUID player, List<ItemStack> items) throws Exception {
        // REPLACE means a second escrow for the same attempt and player overwrites the first.
        db.tx(c -> MySqlStore.update(c, "REPLACE INTO " + db.t("trade_escrow") + " (attempt, player, items, ms)"
                + " VALUES (?, ?, ?, ?)", attempt, player, text(items), System.currentTimeMillis()));
    }

    @Override
    public Recovered recoverEscrow(String attempt, UUID player) throws Exception {
        return db.tx(c -> {
            List<ItemStack> held = escrowed(c, attempt, player);
            // The outcome is read without a lock, and the flag tells whether an escrow row existed
            // at all.
            return new Recovered(outcome(c, attempt, false), held != null, held == null ? List.of() : held);
        });
    }

    /** Decides an undecided attempt as aborted; the outcome as it stands after. */
    @Override
    public String decideAbort(String attempt) throws Exception {
        return db.tx(c -> {
            // Inserts "aborted" where no row exists, then changes only an empty outcome to
            // aborted, so a done attempt stays done and the returned value shows which side won.
            MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("trade_outcomes") + " (attempt, outcome, ms)"
                    + " VALUES (?, 'aborted', ?)", attempt, System.currentTimeMillis());
            MySqlStore.update(c, "UPDATE " + db.t("trade_outcomes") + " SET outcome = 'aborted' WHERE attempt = ?"
                    + " AND outcome = ''", attempt);
            return outcome(c, attempt, true);
        });
    }

    @Override
    public List<ItemStack> takeEscrow(String attempt, UUID player) throws Exception {
        return db.tx(c -> {
            List<ItemStack> held = escrowed(c, attempt, player);
            // The delete runs whether or not a row was found; with no row the result is an empty
            // list.
            MySqlStore.update(c, "DELETE FROM " + db.t("trade_escrow") + " WHERE attempt = ? AND player = ?", attempt,
                    player);
            return held == null ? List.of() : held;
        });
    }

    @Override
    public List<ItemStack> takePending(UUID player) throws Exception {
        return takeEscrow(PENDING, player);
    }

    /** Escrow older than {@code before} whose attempt did not finish goes back to its owner; the stacks moved. */
    @Override
    public int sweep(long before) throws Exception {
        return db.tx(c -> {
            int n = 0;
            for (Object[] r : MySqlStore.rows(c, "SELECT attempt, player, items FROM " + db.t("trade_escrow")
                    + " WHERE attempt <> ? AND ms < ? FOR UPDATE", PENDING, before)) {
                String attempt = MySqlStore.str(r[0]);
                MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("trade_outcomes") + " (attempt, outcome, ms)"
                        + " VALUES (?, 'aborted', ?)", attempt, System.currentTimeMillis());
                MySqlStore.update(c, "UPDATE " + db.t("trade_outcomes") + " SET outcome = 'aborted' WHERE attempt = ?"
                        + " AND outcome = ''", attempt);
                // A done attempt keeps its escrow row; only stacks of aborted attempts go back to
                // their owner.
                if (outcome(c, attempt, false).equals("done")) continue;
                UUID player = UUID.fromString(MySqlStore.str(r[1]));
                List<ItemStack> items = items(MySqlStore.str(r[2]));
                toPending(c, player, items);
                MySqlStore.update(c, "DELETE FROM " + db.t("trade_escrow") + " WHERE attempt = ? AND player = ?",
                        attempt, player);
                // Adds the number of stacks, not the item counts inside them.
                n += items.size();
            }
            return n;
        });
    }
}
