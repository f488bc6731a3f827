package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyDb;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.market.Market;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * {@link BountyDb} on the shared database: each bounty a row (open or closed) with its SNBT, the
 * closing as SNBT beside it. It keeps the board's rules as the local board does; the pieces held,
 * paid and given back move in the same transaction, with their log rows, and coins go to Collect boxes.
 */
final class DbBounties implements BountyDb {

    private final MySqlStore db;

    DbBounties(MySqlStore db) {
        this.db = db;
    }

    /** The open bounty, locked for the transaction; null when gone. */
    @Nullable
    private Bounty lock(Connection c, String id) throws SQLException {
        Object[] r = MySqlStore.row(c, "SELECT data FROM " + db.t("bounties") + " WHERE id = ? AND state = 'open'"
                + " FOR UPDATE", id);
        return r == null ? null : Bounty.load(MySqlStore.parse(MySqlStore.str(r[0])));
    }

    private void write(Connection c, Bounty b) throws SQLException {
        MySqlStore.update(c, "UPDATE " + db.t("bounties") + " SET data = ? WHERE id = ?", b.save().toString(), b.id);
    }

    private void close(Connection c, BountyStore.Closed how) throws SQLException {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Ending", how.ending().name());
        if (how.hunter() != null) t.m_128362_("Hunter", how.hunter());
        t.m_128359_("HunterName", how.hunterName());
        t.m_128359_("By", how.by());
        t.m_128379_("Bonus", how.bonusPaid());
        MySqlStore.update(c, "UPDATE " + db.t("bounties") + " SET state = 'closed', closed_ms = ?, closed = ? WHERE id = ?",
                how.closedMs(), t.toString(), how.bounty().id);
    }

    /** Moves pieces on one account with its log row; false (nothing written) when it would go below zero. */
    private boolean move(Connection c, UUID player, long pieces, BankTransaction.Type type, String with, String detail,
                         List<Moved> moved) throws SQLException {
        BankAccount a = db.lockAccount(c, player);
        if (a.pieces + pieces < 0) return false;
        a.pieces += pieces;
        db.writeMoney(c, player, a);
        BankTransaction row = new BankTransaction(System.currentTimeMillis(), type, with, detail, pieces, -1, 0,
                Bank.serverId());
        db.log(c, player, row);
        moved.add(new Moved(player, a.pieces, row));
        return true;
    }

    /** Hands {@code n} back to the placer, past the first {@code skip}: coins to the Collect box, pieces to the bank. */
    private void giveBack(Connection c, Bounty b, long skip, long n, String why, List<Moved> moved, List<UUID> boxes)
            throws SQLException {
        if (n <= 0 || b.placer.equals(Bounties.SERVER)) return;
        if (b.coins()) {
            if (b.tier() != null) {
                DbMarket.collect(db, c, b.placer, b.coinPart(skip, n));
                boxes.add(b.placer);
            }
            return;
        }
        move(c, b.placer, n, BankTransaction.Type.BOUNTY, b.targetName, "bounty on " + b.targetName + " " + why,
                moved);
    }

    /** Stores a new bounty: the placer pays what it holds and the fee, which goes to the pot. */
    @Override
    public Done place(Bounty b, int maxOpen) throws Exception {
        return db.tx(c -> {
            if (!b.placer.equals(Bounties.SERVER)) {
                Object[] n = MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("bounties") + " WHERE placer = ?"
                        + " AND state = 'open'", b.placer);
                if (MySqlStore.num(n[0]) >= maxOpen) return Done.no("too_many");
            }
            List<Moved> moved = new ArrayList<>();
            if (!b.coins() && !b.placer.equals(Bounties.SERVER) && !move(c, b.placer, -(b.held() + b.fee),
                    BankTransaction.Type.BOUNTY, b.targetName, "bounty on " + b.targetName + ": " + b.describe(b.amount)
                    + (b.bonus > 0 ? ", bonus " + Bank.format(b.bonus) : "") + ", fee " + Bank.format(b.fee), moved)) {
                return Done.no("short");
            }
            if (b.fee > 0) {
                move(c, Market.POT, b.fee, BankTransaction.Type.TAX, b.placerName, "bounty fee, bounty " + b.id, moved);
            }
            MySqlStore.update(c, "INSERT INTO " + db.t("bounties") + " (id, state, placer, placed_ms, closed_ms, data)"
                    + " VALUES (?, 'open', ?, ?, 0, ?)", b.id, b.placer, b.placedMs, b.save().toString());
            return new Done("ok", b, false, moved, List.of());
        });
    }

    @Override
    public boolean placed(String bountyId) throws Exception {
        return db.read(c -> MySqlStore.row(c, "SELECT 1 FROM " + db.t("bounties") + " WHERE id = ?", bountyId) != null);
    }

    /** Every open bounty, newest first. */
    @Override
    public List<Bounty> open() throws Exception {
        return db.read(c -> {
            List<Bounty> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT data FROM " + db.t("bounties") + " WHERE state = 'open'"
                    + " ORDER BY placed_ms DESC, id")) {
                out.add(Bounty.load(MySqlStore.parse(MySqlStore.str(r[0]))));
            }
            return out;
        });
    }

    /** The settled bounties, newest first. */
    @Override
    public List<BountyStore.Closed> closed(int limit) throws Exception {
        return db.read(c -> {
            List<BountyStore.Closed> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT data, closed_ms, closed FROM " + db.t("bounties")
                    + " WHERE state = 'closed' ORDER BY closed_ms DESC, id LIMIT ?", limit)) {
                CompoundTag t = MySqlStore.parse(MySqlStore.str(r[2]));
                BountyStore.Ending ending;
                try {
                    ending = BountyStore.Ending.valueOf(t.m_128461_("Ending"));
                } catch (IllegalArgumentException e) {
                    ending = BountyStore.Ending.REMOVED;
                }
                out.add(new BountyStore.Closed(Bounty.load(MySqlStore.parse(MySqlStore.str(r[0]))), ending,
                        MySqlStore.num(r[1]), t.m_128403_("Hunter") ? t.m_128342_("Hunter") : null,
                        t.m_128461_("HunterName"), t.m_128461_("By"), t.m_128471_("Bonus")));
            }
            return out;
        });
    }

    /** Adds a hunter; {@code maxPerHunter} caps the open bounties one hunter holds. */
    @Override
    public Done accept(String bountyId, Bounty.Hunter hunter, int maxPerHunter, long nowMs) throws Exception {
        return db.tx(c -> {
            // Every open row is locked, so two servers cannot both seat a hunter past the cap.
            int held = 0;
            Bounty b = null;
            for (Object[] r : MySqlStore.rows(c, "SELECT data FROM " + db.t("bounties") + " WHERE state = 'open'"
                    + " FOR UPDATE")) {
                Bounty o = Bounty.load(MySqlStore.parse(MySqlStore.str(r[0])));
                if (o.hasHunter(hunter.id())) held++;
                if (o.id.equals(bountyId)) b = o;
            }
            if (b == null) return Done.no("gone");
            if (b.hasHunter(hunter.id())) return Done.no("already", b);
            if (held >= maxPerHunter) return Done.no("too_many", b);
            Bounty after = b.withHunter(hunter);
            write(c, after);
            return new Done("ok", after, false, List.of(), List.of());
        });
    }

    @Override
    public Done abandon(String bountyId, UUID player) throws Exception {
        return db.tx(c -> {
            Bounty b = lock(c, bountyId);
            if (b == null) return Done.no("gone");
            if (!b.hasHunter(player)) return Done.no("not_hunter", b);
            Bounty after = b.withoutHunter(player);
            write(c, after);
            return new Done("ok", after, false, List.of(), List.of());
        });
    }

    /** Closes a bounty (a claim goes through {@link #claim}); {@code by} is who closed it. */
    @Override
    public Done end(String bountyId, BountyStore.Ending how, String by, long nowMs) throws Exception {
        return db.tx(c -> {
            Bounty b = lock(c, bountyId);
            if (b == null) return Done.no("gone");
            if (how == BountyStore.Ending.CANCELLED && !b.hunters().isEmpty()) return Done.no("accepted", b);
            if (how == BountyStore.Ending.EXPIRED && !b.endedBy(nowMs)) return Done.no("not_ended", b);
            List<Moved> moved = new ArrayList<>();
            List<UUID> boxes = new ArrayList<>();
            if (how != BountyStore.Ending.REMOVED_NO_REFUND) giveBack(c, b, 0, b.held(), LocalBounties.word(how), moved, boxes);
            // The target is staff: the placer's fee comes back too, as far as the pot holds it.
            if (how == BountyStore.Ending.TARGET_STAFF && b.fee > 0 && !b.placer.equals(Bounties.SERVER)) {
                long back = Math.min(Math.max(0, db.lockAccount(c, Market.POT).pieces), b.fee);
                if (back > 0) {
                    move(c, Market.POT, -back, BankTransaction.Type.BOUNTY, b.placerName,
                            "bounty fee returned, bounty " + b.id, moved);
                    move(c, b.placer, back, BankTransaction.Type.BOUNTY, b.targetName,
                            "bounty fee returned: " + b.targetName + " is staff", moved);
                }
            }
            close(c, new BountyStore.Closed(b, how, nowMs, null, "", by, false));
            return new Done("ok", b, false, moved, boxes);
        });
    }

    /** Claims a bounty for the hunter's kill at {@code killMs}: pays them, and gives an unearned bonus back. */
    @Override
    public Done claim(String bountyId, UUID hunter, String hunterName, long killMs, long nowMs) throws Exception {
        return db.tx(c -> {
            Bounty b = lock(c, bountyId);
            if (b == null) return Done.no("gone");
            if (!b.hasHunter(hunter)) return Done.no("not_hunter", b);
            if (b.endedBy(killMs)) return Done.no("ended", b);
            boolean bonus = b.bonusLive(killMs);
            long pay = b.payFor(killMs);
            List<Moved> moved = new ArrayList<>();
            List<UUID> boxes = new ArrayList<>();
            if (b.coins()) {
                if (b.tier() != null) {
                    DbMarket.collect(db, c, hunter, b.coinPart(0, pay));
                    boxes.add(hunter);
                }
            } else {
                move(c, hunter, pay, BankTransaction.Type.BOUNTY, b.placerName,
                        "bounty on " + b.targetName + (bonus ? " with the bonus" : ""), moved);
            }
            if (b.bonus > 0 && !bonus) giveBack(c, b, b.amount, b.bonus, "bonus not earned", moved, boxes);
            close(c, new BountyStore.Closed(b, BountyStore.Ending.CLAIMED, nowMs, hunter, hunterName, hunterName, bonus));
            return new Done("ok", b, bonus, moved, boxes);
        });
    }

    /** Adds time from the later of the end and now, up to the cap ("max" at it); the answer keeps the end before. */
    @Override
    public Done extend(String bountyId, long addMs, long nowMs, long capMs) throws Exception {
        return db.tx(c -> {
            Bounty b = lock(c, bountyId);
            if (b == null) return Done.no("gone");
            long ends = Bounties.extendedEnd(b.endsMs, addMs, nowMs, capMs);
            if (ends < 0) return Done.no("max", b);
            Bounty after = b.withEnds(ends);
            write(c, after);
            return new Done("ok", after, false, List.of(), List.of(), b.endsMs);
        });
    }

    @Override
    public Done setNotes(String bountyId, String notes) throws Exception {
        return db.tx(c -> {
            Bounty b = lock(c, bountyId);
            if (b == null) return Done.no("gone");
            Bounty after = b.withNotes(notes);
            write(c, after);
            return new Done("ok", after, false, List.of(), List.of());
        });
    }

    /** Forgets the bounties settled before {@code beforeMs}. */
    @Override
    public void sweep(long beforeMs) throws Exception {
        db.read(c -> MySqlStore.update(c, "DELETE FROM " + db.t("bounties") + " WHERE state = 'closed' AND closed_ms < ?",
                beforeMs));
    }
}
