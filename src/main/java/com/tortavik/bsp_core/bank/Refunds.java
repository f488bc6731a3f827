package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

/**
 * BSP-Core bank — refunding a row of a player's log.
 *
 * <p>A refund writes itself into the log of every side involved and lowers what is left of the
 * refunded rows, so the same amount cannot be refunded twice.</p>
 */
public final class Refunds {
    private Refunds() {}

    /** What the player asked back: the row, the pieces and coins, and whether it goes to the other side. */
    public record Ask(UUID player, long rowId, long pieces, int coins, boolean other, String by) {}

    /** What happened, told back to the one who asked. */
    public record Result(String key, long piecesAfter, int[] coinsAfter, @Nullable BankTransaction refundRow) {
        /**
         * Any other key is a failure; the key names the reason.
         */
        public boolean ok() { return key.equals("ok"); }

        /**
         * A failure carries zero amounts, one zero per coin tier, and no row.
         */
        static Result fail(String key) { return new Result(key, 0, new int[CoinTier.values().length], null); }
    }

    /** Is the row a payment between players (paid or received)? */
    public static boolean isPayment(BankTransaction t) {
        return t.type() == BankTransaction.Type.PAID || t.type() == BankTransaction.Type.RECEIVED;
    }

    /** Does the row carry a coin part of a valid tier? */
    public static boolean hasCoins(BankTransaction t) {
        // The tier must index CoinTier.values(); apply records -1 when a refund has no coin part.
        return t.coinCount() != 0 && t.coinTier() >= 0 && t.coinTier() < CoinTier.values().length;
    }

    /** Refunds row {@code rowId} of {@code ask.player}'s log and reports what came out. */
    public static void refund(MinecraftServer server, Ask ask, Consumer<Result> then) {
        // Nothing can be checked while the database is down.
        if (NetworkStorage.down()) {
            // This fails before the log is read.
            then.accept(Result.fail("unreachable"));
            return;
        }
        Bank.logFresh(server, ask.player(), list -> {
            if (list == null) {
                then.accept(Result.fail("unreachable"));
                return;
            }
            BankTransaction row = null;
            for (BankTransaction t : list) if (t.id() == ask.rowId()) { row = t; break; }
            String why = check(row, ask);
            if (why != null) {
                then.accept(Result.fail(why));
                return;
            }
            // The row is copied into a final variable so the lambdas below can use it.
            BankTransaction r = row;
            // Return to the other side: find them by what the row says; their own log holds the
            // matching payment.
            if (ask.other() && ask.pieces() != 0) {
                Bank.resolve(server, r.with(), hit -> {
                    // A name that resolves to the asking player is refused.
                    if (hit == null || hit.getKey().equals(ask.player())) {
                        then.accept(Result.fail("other_unknown"));
                        return;
                    }
                    UUID otherId = hit.getKey();
                    Bank.logFresh(server, otherId, otherLog -> {
                        if (otherLog == null) {
                            then.accept(Result.fail("unreachable"));
                            return;
                        }
                        BankTransaction theirs = counterpart(otherLog, r, Bank.nameOf(server, ask.player()), ask.pieces());
                        if (theirs == null) {
                            then.accept(Result.fail("other_row"));
                            return;
                        }
                        apply(server, ask, r, otherId, theirs, then);
                    });
                });
            } else {
                apply(server, ask, r, null, null, then);
            }
        });
    }

    /** What makes the asked refund impossible, if anything, judged against the row about to be refunded. */
    @Nullable
    static String check(@Nullable BankTransaction row, Ask ask) {
        // The rules are checked in order and the first one that fails names the reason. Negative
        // amounts are refused before the zero check.
        if (row == null) return "no_row";
        if (ask.pieces() < 0 || ask.coins() < 0) return "amount";
        if (ask.pieces() == 0 && ask.coins() == 0) return "nothing";
        if (row.type() == BankTransaction.Type.DEPOSIT || row.type() == BankTransaction.Type.WITHDRAW)
            return "own_coins";
        if (ask.coins() > 0 && !hasCoins(row)) return "no_coins";
        if (ask.pieces() > row.piecesLeft() || ask.coins() > row.coinsLeft()) return "too_much";
        if (ask.other() && !isPayment(row)) return "not_payment";
        return null;
    }

    /**
     * The other side's row to the one being refunded: the opposite payment type with the opposite
     * amount, within a minute of it, with enough left; the closest in time wins.
     */
    @Nullable
    static BankTransaction counterpart(List<BankTransaction> otherLog, BankTransaction row, String playerName,
                                       long pieces) {
        // A PAID row matches RECEIVED on their side, and any other type matches PAID; check() has
        // already limited other refunds to payments.
        BankTransaction.Type want = row.type() == BankTransaction.Type.PAID
                ? BankTransaction.Type.RECEIVED : BankTransaction.Type.PAID;
        BankTransaction best = null;
        // The pieces must be exactly negated (paid -500 matches received +500) and the times
        // within 60 000 ms either way. On equal distance, the first match stays.
        for (BankTransaction t : otherLog)
            if (t.type() == want && t.with().equalsIgnoreCase(playerName)
                    && t.pieces() == -row.pieces() && Math.abs(t.ms() - row.ms()) <= 60_000L
                    && t.piecesLeft() >= pieces
                    && (best == null || Math.abs(t.ms() - row.ms()) < Math.abs(best.ms() - row.ms())))
                best = t;
        return best;
    }

    private static void apply(MinecraftServer server, Ask ask, BankTransaction row,
                              @Nullable UUID otherId, @Nullable BankTransaction otherRow,
                              Consumer<Result> then) {
        long now = System.currentTimeMillis();
        // The sign is the opposite of the row. For a row of -500 pieces with 200 asked, dP = +200;
        // for +500, dP = -200.
        long dP = -Long.signum(row.pieces()) * ask.pieces();
        int tier = row.coinTier();
        // dC is 0 when no coins are asked, and the refund row then records tier -1.
        int dC = ask.coins() > 0 ? -Integer.signum(row.coinCount()) * ask.coins() : 0;
        String by = ask.by().length() > 64 ? ask.by().substring(0, 64) : ask.by();
        String playerName = Bank.nameOf(server, ask.player());
        BankTransaction mine = new BankTransaction(now, BankTransaction.Type.REFUND, by,
                "refund of " + when(row.ms()) + " " + kindWord(row) + (row.detail().isEmpty() ? "" : " (" + row.detail() + ")"),
                dP, dC != 0 ? tier : -1, dC, Bank.serverId()).refundOf(row.id());
        // The other side's row moves the opposite pieces and never coins. It refers to id 0 when
        // no counterpart row is given.
        BankTransaction theirs = otherId == null ? null
                : new BankTransaction(now, BankTransaction.Type.REFUND, by,
                "refund of " + when(row.ms()) + " payment with " + playerName, -dP, -1, 0, Bank.serverId())
                .refundOf(otherRow == null ? 0 : otherRow.id());

        BankLedger ledger = BankLedger.get(server);
        if (!NetworkStorage.enabled()) {
            // Without SQL the ledger on this server's disk is checked and changed directly.
            BankAccount a = ledger.account(ask.player());
            // Everything is checked before any change, so a refusal leaves the ledger untouched.
            // For example, 100 pieces with dP -200 gives "short".
            if (a.pieces + dP < 0 || (dC != 0 && a.coins[tier] + dC < 0)) {
                then.accept(Result.fail("short"));
                return;
            }
            BankAccount b = otherId == null ? null : ledger.account(otherId);
            if (b != null && b.pieces - dP < 0) {
                then.accept(Result.fail("other_short"));
                return;
            }
            // The row is re-read from the ledger. A refund made since the log was fetched lowers
            // what is left and turns this one into "already".
            BankTransaction cur = ledger.find(ask.player(), row.id());
            if (cur == null || cur.piecesLeft() < ask.pieces() || cur.coinsLeft() < ask.coins()) {
                then.accept(Result.fail("already"));
                return;
            }
            a.pieces += dP;
            // When coins leave, stamps for that many coins are removed before the count drops.
            if (dC < 0)
                BankStamps.remove(a, CoinTier.values()[tier], BankStamps.pick(a, CoinTier.values()[tier], -dC, null));
            if (dC != 0) a.coins[tier] = a.coins[tier] + dC;
            ledger.replace(ask.player(), cur.refunded(ask.pieces(), ask.coins()));
            BankTransaction kept = ledger.record(ask.player(), mine);
            if (b != null) {
                b.pieces -= dP;
                if (otherRow != null) {
                    BankTransaction o = ledger.find(otherId, otherRow.id());
                    // The other row is lowered by pieces only. If it is gone, the pieces still
                    // move.
                    if (o != null) ledger.replace(otherId, o.refunded(ask.pieces(), 0));
                }
                ledger.record(otherId, theirs);
            }
            ledger.m_77762_();
            tell(server, ask.player(), row, dP, tier, dC, otherId, playerName, theirs);
            // The array is cloned so the caller cannot change the account.
            then.accept(new Result("ok", a.pieces, a.coins.clone(), kept));
            return;
        }

        // With SQL: the database applies the marks and moves; the result is then written down locally.
        List<NetworkStorage.RefundMark> marks = new ArrayList<>();
        // The other side's mark never carries coins.
        marks.add(new NetworkStorage.RefundMark(ask.player(), row.id(), ask.pieces(), ask.coins()));
        if (otherRow != null)
            marks.add(new NetworkStorage.RefundMark(otherId, otherRow.id(), ask.pieces(), 0));
        // One slot per tier; only the row's tier is set.
        int[] dCoins = new int[CoinTier.values().length];
        if (dC != 0) dCoins[tier] = dC;
        List<NetworkStorage.RefundMove> moves = new ArrayList<>();
        moves.add(new NetworkStorage.RefundMove(ask.player(), dP, dCoins,
                dC < 0 ? CoinTier.values()[tier] : null, dC < 0 ? -dC : 0, mine));
        if (otherId != null)
            moves.add(new NetworkStorage.RefundMove(otherId, -dP, new int[CoinTier.values().length], null, 0, theirs));
        NetworkStorage.bankRefund(marks, moves, out -> {
            if (out == null) {
                then.accept(Result.fail("unreachable"));
                return;
            }
            if (!out.key().equals("ok")) {
                // A shortage while this side could pay means the other side is short.
                BankAccount mineNow = ledger.account(ask.player());
                // The DB only says "short". If the local account could cover this side, the
                // shortage is reported as the other side's.
                boolean mineOk = mineNow.pieces + dP >= 0 && (dC == 0 || mineNow.coins[tier] + dC >= 0);
                then.accept(Result.fail(out.key().equals("short") && otherId != null && mineOk ? "other_short" : out.key()));
                return;
            }
            // Index 0 is the asking player and 1 the other side, the order the moves were added
            // in.
            BankTransaction kept = mine.withId(out.logIds().get(0));
            ledger.account(ask.player()).copyMoneyFrom(out.after().get(0));
            BankTransaction cur = ledger.find(ask.player(), row.id());
            ledger.replace(ask.player(), (cur != null ? cur : row).refunded(ask.pieces(), ask.coins()));
            ledger.record(ask.player(), kept);
            if (otherId != null) {
                ledger.account(otherId).copyMoneyFrom(out.after().get(1));
                if (otherRow != null) {
                    BankTransaction o = ledger.find(otherId, otherRow.id());
                    ledger.replace(otherId, (o != null ? o : otherRow).refunded(ask.pieces(), 0));
                }
                ledger.record(otherId, theirs.withId(out.logIds().get(1)));
            }
            ledger.m_77762_();
            tell(server, ask.player(), row, dP, tier, dC, otherId, playerName, theirs);
            BankAccount after = out.after().get(0);
            then.accept(new Result("ok", after.pieces, after.coins.clone(), kept));
        });
    }

    /** Messages to everyone concerned. */
    private static void tell(MinecraftServer server, UUID player, BankTransaction row, long dP, int tier, int dC,
                             @Nullable UUID otherId, String playerName, @Nullable BankTransaction theirs) {
        // Both changes at or above zero give "gave", both at or below give "took", mixed give
        // "changed".
        String key = dP >= 0 && dC >= 0 ? "refund_gave" : dP <= 0 && dC <= 0 ? "refund_took" : "refund_changed";
        NetworkStorage.tellOrKeepSafely(server, player, () -> Component.m_237110_(
                "message.bsp_core.bank." + key, kind(row), when(row.ms()), amounts(dP, tier, dC)));
        if (otherId != null && theirs != null)
            NetworkStorage.tellOrKeepSafely(server, otherId, () -> Component.m_237110_(
                    "message.bsp_core.bank.refund_other", playerName, when(row.ms()), amounts(-dP, -1, 0)));
    }

    /** What the row is in words read by the player, with its detail for rows that are not payments. */
    public static MutableComponent kind(BankTransaction row) {
        MutableComponent k = Component.m_237110_("message.bsp_core.bank.kind." + row.type().name().toLowerCase(Locale.ROOT), row.with());
        // The detail is added only for rows that are not payments.
        return row.detail().isEmpty() || isPayment(row) ? k : k.m_130946_(" (" + row.detail() + ")");
    }

    private static String kindWord(BankTransaction row) {
        return row.type().name().toLowerCase(Locale.ROOT);
    }

    /** What a change of the account amounts to in words: coins first, then pieces. */
    public static MutableComponent amounts(long dP, int tier, int dC) {
        MutableComponent out = Component.m_237119_();
        boolean first = true;
        if (dC != 0) {
            out.m_7220_(Component.m_237110_("message.bsp_core.bank.amount_coins",
                    (dC > 0 ? "+" : "-") + Math.abs(dC), Bank.tierName(CoinTier.values()[tier])));
            first = false;
        }
        if (dP != 0) {
            // The comma appears only when both coins and pieces changed.
            if (!first) out.m_130946_(", ");
            out.m_7220_(Component.m_237110_("message.bsp_core.bank.amount_pieces",
                    (dP > 0 ? "+" : "-") + Bank.format(Math.abs(dP))));
        }
        return out;
    }

    /** A short timestamp: day, month and time. */
    public static String when(long ms) {
        // The formatter is made per call because SimpleDateFormat keeps state while formatting. It
        // uses the JVM's default time zone, e.g. "3 Mar 14:05".
        return new java.text.SimpleDateFormat("d MMM HH:mm", Locale.ROOT).format(new java.util.Date(ms));
    }
}
