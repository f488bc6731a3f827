package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bank.Refunds;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.credit.CreditLand;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The BSP bank: balances, charges and credits, account snapshots, ledger rows and refunds.
 */
public final class BspBank {
    private BspBank() {}

    /** A player's balance in pieces: their bank balance plus any extra from the credit layer. */
    public static long balance(MinecraftServer server, UUID player) {
        // The balance is the two sources added, e.g. 500 in the bank plus 200 extra from the
        // credit layer reads as 700.
        return Bank.pieces(server, player) + CreditLand.extra(server, player);
    }

    /** Takes money off a player (a purchase); the credit layer gets the first chance to handle it. */
    public static void charge(MinecraftServer server, UUID player, long pieces, String from, String reason,
            java.util.function.Consumer<Boolean> then) {
        // When the credit layer returns true it has taken the charge and is left to call then
        // itself; returning here keeps Bank.take from charging a second time.
        if (CreditLand.charge(server, player, pieces, from, reason, then)) return;
        // then learns only whether it worked, not why it failed.
        Bank.take(server, player, pieces, BankTransaction.Type.BOUGHT, from, reason, r -> then.accept(r.ok()));
    }

    /** Pays money into a player's account (a sale); the credit layer gets the first chance to handle it. */
    public static void credit(MinecraftServer server, UUID player, long pieces, String to, String reason,
            java.util.function.Consumer<Boolean> then) {
        // As with charge: true means the credit layer has paid and will call then, so the bank
        // must not pay as well.
        if (CreditLand.credit(server, player, pieces, to, reason, then)) return;
        Bank.give(server, player, pieces, BankTransaction.Type.SOLD, to, reason, r -> then.accept(r.ok()));
    }

    /** Money rendered as pieces (see {@link Bank#format}) followed by the word "pieces". */
    public static String format(long pieces) { return Bank.format(pieces) + " pieces"; }

    /**
     * A player's account: how much they hold and in which coins.
     *
     * @param player who
     * @param name   their name
     * @param pieces their balance in pieces
     * @param coins  how many of each coin they hold, indexed like {@link BspCoins#tiers()}
     * @param known  whether this ledger has ever heard of them
     */
    public record Account(UUID player, String name, long pieces, List<Integer> coins, boolean known) {
        /**
         * The copy means later changes to the caller's list don't show in the account; List.copyOf
         * throws on a null list or a null entry.
         */
        public Account { coins = List.copyOf(coins); }
    }

    /**
     * One row of the ledger: everything that moved money.
     *
     * @param id             its id, for refunding and receipts
     * @param ms             when it happened
     * @param type           what kind of move it was
     * @param with           the other side of it
     * @param detail         what it was for
     * @param pieces         the money it moved
     * @param coinTier       the coins it was made of, or -1 when it was loose money
     * @param coinCount      how many coins, for refund checks
     * @param serverId       the server it happened on
     * @param refundedPieces money already given back against it
     * @param refundedCoins  coins already given back against it
     * @param refundOf       the row id this row undoes
     */
    public record Row(long id, long ms, String type, String with, String detail, long pieces, int coinTier,
            int coinCount, String serverId, long refundedPieces, int refundedCoins, long refundOf) {
        /** Money still refundable from this row. */
        public long piecesLeft() { return Math.max(0, Math.abs(pieces) - refundedPieces); }
        /** Coins still refundable from this row. */
        public int coinsLeft() { return Math.max(0, Math.abs(coinCount) - refundedCoins); }
        /** Whether this is a payment between players, paid or received. */
        public boolean payment() { return type.equals("PAID") || type.equals("RECEIVED"); }
    }

    /** A player found by name. */
    public record Named(UUID id, String name) {}

    /**
     * A player's account. With network storage down the answer is null; with network storage enabled the
     * network copy is read into the local ledger first; otherwise the local save answers.
     */
    public static void account(MinecraftServer server, UUID player, java.util.function.Consumer<Account> then) {
        // Checked up front, so a null callback fails here rather than later inside a network
        // reply.
        Objects.requireNonNull(then, "then");
        // Down is checked before enabled: null means the balance is unknown and must not be read
        // as an empty account.
        if (NetworkStorage.down()) { then.accept(null); return; }
        if (!NetworkStorage.enabled()) { then.accept(accountOf(server, player)); return; }
        // The network row is copied into the local account before answering, so the answer is the
        // network copy. A null row leaves the local save as it stands, and that still answers.
        NetworkStorage.bankRead(player, row -> {
            if (row != null) {
                Bank.account(server, player).copyMoneyFrom(row);
                BankLedger.get(server).m_77762_();
            }
            then.accept(accountOf(server, player));
        });
    }

    /**
     * Builds the snapshot from the local ledger alone.
     */
    private static Account accountOf(MinecraftServer server, UUID player) {
        BankLedger ledger = BankLedger.get(server);
        List<Integer> coins = new ArrayList<>();
        // A player the ledger has never seen gets a zero balance, one zero per coin tier and known
        // = false. Their coin list then always matches the tier count.
        if (!ledger.has(player)) { for (int i = 0; i < CoinTier.values().length; i++) coins.add(0); return new Account(player, Bank.nameOf(server, player), 0, coins, false); }
        BankAccount a = ledger.account(player);
        // For a known player the list has as many entries as the stored account holds.
        for (int c : a.coins) coins.add(c);
        return new Account(player, Bank.nameOf(server, player), a.pieces, coins, true);
    }

    /** A player's ledger rows, fetched fresh; null when they could not be read. */
    public static void log(MinecraftServer server, UUID player, java.util.function.Consumer<List<Row>> then) {
        Objects.requireNonNull(then, "then");
        // A null list is passed on as null, so callers can tell a failed read from an empty log.
        Bank.logFresh(server, player, list -> {
            if (list == null) { then.accept(null); return; }
            List<Row> out = new ArrayList<>(list.size());
            for (BankTransaction t : list) out.add(row(t));
            then.accept(out);
        });
    }

    static Row row(BankTransaction t) {
        // The coin tier is -1 unless Refunds.hasCoins says the row carries coins; the coin count
        // is passed on as stored either way.
        return new Row(t.id(), t.ms(), t.type().name(), t.with(), t.detail(), t.pieces(),
                Refunds.hasCoins(t) ? t.coinTier() : -1, t.coinCount(), t.server(), t.refundedPieces(),
                t.refundedCoins(), t.refundOf());
    }

    /**
     * Refunds part of a ledger row. {@code by} is who asked, on the record. {@code then} receives the result
     * key. {@code alsoOtherPlayer} also refunds the other side of the row.
     */
    public static void refund(MinecraftServer server, UUID player, long rowId, long pieces, int coins,
            boolean alsoOtherPlayer, String by, java.util.function.Consumer<String> then) {
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(then, "then");
        // The caller gets only the result key, not the rest of the refund result.
        Refunds.refund(server, new Refunds.Ask(player, rowId, pieces, coins, alsoOtherPlayer, by), r -> then.accept(r.key()));
    }

    /** Looks up a player by name; null when nobody is found. */
    public static void findPlayer(MinecraftServer server, String name, java.util.function.Consumer<Named> then) {
        Objects.requireNonNull(then, "then");
        // The hit's key is the uuid and its value the name.
        Bank.resolve(server, name, hit -> then.accept(hit == null ? null : new Named(hit.getKey(), hit.getValue())));
    }
}
