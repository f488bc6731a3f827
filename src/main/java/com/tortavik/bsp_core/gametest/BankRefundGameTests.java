/*
 * Runs the bank and market code inside a live server as game tests, covering row ids that survive
 * saving and loading, refund bookkeeping on ledger rows, lines kept for offline players, staff
 * cancelling market entries, the staff API, and who may use the admin bank. Most tests use
 * standalone ledgers or fresh random player ids, so they do not collide with other data in the
 * server's shared stores. Tests that touch the server's ledger or message store return early when
 * network storage is enabled. Before passing, they take back any lines they left waiting. The
 * market tests swap in local stores and put the old ones back in a finally block.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.AdminBank;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspCoins;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bank.Refunds;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.LocalOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketResult;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.market.OrderStore;
import com.tortavik.bsp_core.network.AdminBankAskPacket;
import com.tortavik.bsp_core.network.AdminBankDataPacket;
import com.tortavik.bsp_core.storage.LaterMessages;
import com.tortavik.bsp_core.storage.NetworkStorage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class prefix, so EMPTY names the bsp_core "empty" structure
 * directly; no test here places or reads any blocks.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("bsp_core")
public class BankRefundGameTests {

    /**
     * Every test uses this template, while the grouping differs: the ledger and refund tests share
     * BATCH, and the later market and admin tests name their own batches, "market_staff" and
     * "admin_bank".
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "bank_refund";

    // ---- The log's rows carry ids, and a row saved before ids existed gets one --------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void every_log_row_has_an_id_of_its_own_that_survives_a_save(GameTestHelper h) {
        // A standalone ledger, not the server's, so nothing recorded here reaches saved server
        // data.
        BankLedger ledger = new BankLedger();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        ledger.account(a);
        ledger.account(b);

        // Each pass records one row for a and one for b with the same time, interleaving the two
        // accounts, so ten ids are collected; any id shared between accounts or repeated would
        // leave the set below ten.
        long now = System.currentTimeMillis();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Rows of two accounts, interleaved.
            ids.add(ledger.record(a, new BankTransaction(now + i, BankTransaction.Type.BOUGHT,
                    "Spawn Shop", "Oak Log x64", -320, -1, 0, "local")).id());
            ids.add(ledger.record(b, new BankTransaction(now + i, BankTransaction.Type.PAID,
                    "Kestrel", "", -10, -1, 0, "local")).id());
        }
        // Ten distinct ids across both accounts shows the numbering is ledger-wide, not per
        // account; 0 is ruled out, the same value the load test checks renumbered rows against.
        h.m_246336_(ids.size() == 10 && !ids.contains(0L),
                "ten rows, ten different ids, none 0: " + ids);

        // A row is found by its own id after a save.
        long oak = ledger.log(a).get(4).id();
        // Writes the ledger into a fresh tag and loads a new ledger from it, a full save round
        // trip.
        BankLedger back = BankLedger.load(ledger.m_7176_(new CompoundTag()));
        h.m_246336_(back.find(a, oak) != null && back.find(a, oak).pieces() == -320,
                "found by id after a save");

        // The counter outlives the save too: a row after it does not take an old number.
        long afterSave = back.record(a, new BankTransaction(now + 10, BankTransaction.Type.FEE,
                "Shatter Bank", "", 0, 0, -1, "local")).id();
        // For this check the condition is the one that must not hold: the new id must not be in
        // the earlier set.
        h.m_277053_(ids.contains(afterSave), "a row after the save never takes an old number");
        // Marks the test passed; every test ends with this call, including the early returns when
        // network storage is on.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void rows_saved_before_ids_are_numbered_once_on_load(GameTestHelper h) {
        // Two rows, a GRANT of 1,000 and a BOUGHT of -50, give load something to number.
        BankLedger old = new BankLedger();
        UUID a = UUID.randomUUID();
        old.account(a);
        long now = System.currentTimeMillis();
        old.record(a, new BankTransaction(now, BankTransaction.Type.GRANT, "Shatter Bank",
                "welcome", 1_000, -1, 0, "local"));
        old.record(a, new BankTransaction(now + 1, BankTransaction.Type.BOUGHT, "Spawn Shop",
                "", -50, -1, 0, "local"));

        // Strip the ids and the counter off, as if the file was written before rows had ids.
        CompoundTag tag = old.m_7176_(new CompoundTag());
        // Without the saved counter, load has to work out the next id itself.
        tag.m_128473_("NextId");
        // Lists are read as compound tags (NBT type 10); the Id key is removed from each row under
        // each account's Log.
        for (var acc : tag.m_128437_("Accounts", 10)) {
            for (var row : ((CompoundTag) acc).m_128437_("Log", 10)) {
                ((CompoundTag) row).m_128473_("Id");
            }
        }

        BankLedger back = BankLedger.load(tag);
        var log = back.log(a);
        // Rows without ids are given numbers on load.
        h.m_246336_(log.size() == 2 && log.get(0).id() != 0 && log.get(1).id() != 0
                && log.get(0).id() != log.get(1).id(), "both rows numbered");
        // Index 0 is the newer BOUGHT row, so it must hold the larger number: rows lacking ids are
        // numbered from the oldest up.
        h.m_246336_(log.get(1).id() < log.get(0).id(),
                "oldest first, so the numbers run with time");

        // And they are not renumbered on the next load.
        long[] firstIds = { log.get(0).id(), log.get(1).id() };
        // A second round trip must keep both ids, so load numbers only rows without an id and
        // saves the counter past them.
        BankLedger again = BankLedger.load(back.m_7176_(new CompoundTag()));
        h.m_246336_(again.log(a).get(0).id() == firstIds[0]
                && again.log(a).get(1).id() == firstIds[1], "numbered once: the same ids after another load");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_row_remembers_how_much_of_it_was_refunded(GameTestHelper h) {
        BankLedger ledger = new BankLedger();
        UUID a = UUID.randomUUID();
        ledger.account(a);

        long now = System.currentTimeMillis();
        // New rows are written already numbered.
        BankTransaction conv = ledger.record(a, new BankTransaction(now,
                BankTransaction.Type.CONVERT, "Shatter Bank", "converted 2 Gold coins",
                2_000, 1, -2, "local"));
        // The CONVERT row stores -2 coins, yet coinsLeft reports 2: the amounts left are sizes,
        // not signed moves.
        h.m_246336_(conv.piecesLeft() == 2_000 && conv.coinsLeft() == 2, "nothing refunded yet");

        // A refund rewrites the row in the log.
        BankTransaction worked = conv.refunded(500, 1);
        // replace finds the row by the id of the row it is given and returns true when that row is
        // in the player's log.
        h.m_246336_(ledger.replace(a, worked), "the row is in the log");

        // After the save the row still shows 500 pieces and 1 coin refunded, so 2,000 - 500 =
        // 1,500 pieces and 2 - 1 = 1 coin are left.
        BankTransaction after = BankLedger.load(ledger.m_7176_(new CompoundTag())).find(a, conv.id());
        h.m_246336_(after != null && after.refundedPieces() == 500 && after.refundedCoins() == 1
                && after.piecesLeft() == 1_500 && after.coinsLeft() == 1,
                "500 pieces and 1 coin refunded, kept through a save");

        // The refund writes its own row, which points at the refunded one.
        BankTransaction refund = new BankTransaction(now + 1, BankTransaction.Type.REFUND,
                "admin", "refund", -500, 1, 1, "local").refundOf(conv.id());
        // Recorded on a freshly loaded copy, so the REFUND row never reaches `ledger`; the check
        // is that record keeps the refundOf link and the type.
        BankTransaction kept = BankLedger.load(ledger.m_7176_(new CompoundTag())).record(a, refund);
        h.m_246336_(kept.refundOf() == conv.id() && kept.type() == BankTransaction.Type.REFUND,
                "a REFUND row points at its row");

        // An unknown player has no row to replace.
        h.m_277053_(ledger.replace(UUID.randomUUID(), conv), "no such player: nothing replaced");
        // The replace above had an unknown player id and was expected to return false.
        h.m_177412_();
    }

    // ---- "Refunded" lines wait for their player ---------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_line_for_an_offline_player_waits_for_their_next_login(GameTestHelper h) {
        // The running server, reached through the test's level.
        MinecraftServer server = h.m_177100_().m_7654_();
        UUID away = UUID.randomUUID();
        // Only checked with local storage.
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }

        // A line for a player who is not online is kept for them.
        NetworkStorage.tellOrKeep(server, away,
                Component.m_237113_("An admin refunded your Oak Log purchase from 18 Nov: +320 pieces."));

        // The server's own message store, shared with every other test, which is why this test
        // empties what it adds before it ends.
        LaterMessages kept = LaterMessages.get(server);
        // The random id belongs to no online player, so the line is kept for them instead of being
        // shown.
        h.m_246336_(kept.waiting(away) == 1, "kept for the next login");

        // take hands back the waiting lines and removes them, so the count drops to 0.
        List<Component> lines = kept.take(away);
        h.m_246336_(lines.size() == 1 && lines.get(0).getString().contains("+320 pieces")
                && kept.waiting(away) == 0, "shown once, then gone");

        // At most 50 lines are kept: the oldest is dropped, the newest kept.
        for (int i = 0; i < 55; i++) kept.add(away, Component.m_237113_("line " + i));
        // 55 lines are added but only 50 are kept.
        h.m_246336_(kept.waiting(away) == 50, "at most 50 kept");
        LaterMessages back = LaterMessages.load(kept.m_7176_(new CompoundTag()));
        List<Component> all = back.take(away);
        h.m_246336_(all.size() == 50 && all.get(0).getString().equals("line 5"),
                "saved, oldest dropped first: " + all.get(0).getString());
        // `back` is a loaded copy, so taking from it left the shared store still holding its 50
        // lines; this call empties them.
        kept.take(away); // put the shared instance back the way it was
        h.m_177412_();
    }

    // ---- Refunds ----------------------------------------------------------------------------

    /** A funded account in the server's ledger. */
    private static UUID account(MinecraftServer server, String name, long pieces) {
        // Opens an account with a random id on the server's ledger, sets its name and balance
        // directly, and flags the ledger as changed so those field writes are saved with it.
        UUID id = UUID.randomUUID();
        BankAccount a = BankLedger.get(server).account(id);
        a.name = name;
        a.pieces = pieces;
        BankLedger.get(server).m_77762_();
        return id;
    }

    /**
     * Records a row stamped with the current time on the server's ledger and returns the stored
     * row, whose id the refund calls need.
     */
    private static BankTransaction row(MinecraftServer server, UUID id, BankTransaction.Type type,
                                       String with, String detail, long pieces, int tier, int coins) {
        return BankLedger.get(server).record(id, new BankTransaction(System.currentTimeMillis(),
                type, with, detail, pieces, tier, coins, "local"));
    }

    /**
     * Runs a refund as the staff member "Tester (test)"; `other` asks for the other player of a
     * payment to be charged too.
     */
    private static Refunds.Result refund(MinecraftServer server, UUID id, long rowId, long pieces,
                                         int coins, boolean other) {
        // A one-element array lets the callback store its result. If Refunds.refund has not called
        // back by the time it returns, the result is null, which is why some checks test for null
        // first.
        var out = new Refunds.Result[] { null };
        Refunds.refund(server, new Refunds.Ask(id, rowId, pieces, coins, other, "Tester (test)"),
                r -> out[0] = r);
        return out[0];
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_purchase_refunds_in_full_or_in_parts_but_never_twice(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // The account starts with 1,000 pieces, and its random id is never online.
        UUID wren = account(server, "Wren_t1", 1_000);

        // A purchase that cost 320 pieces; refunding it gives pieces back.
        BankTransaction buy = row(server, wren, BankTransaction.Type.BOUGHT, "Spawn Shop",
                "Oak Log x64", -320, -1, 0);

        // Part of it first.
        Refunds.Result part = refund(server, wren, buy.id(), 100, 0, false);
        // 1,000 + 100 = 1,100.
        h.m_246336_(part != null && part.ok() && Bank.pieces(server, wren) == 1_100, "part of it: +100 pieces");
        // The REFUND row carries +100, the amount given back, and points at the purchase through
        // refundOf.
        h.m_246336_(part.refundRow().type() == BankTransaction.Type.REFUND
                && part.refundRow().refundOf() == buy.id() && part.refundRow().pieces() == 100,
                "a REFUND row naming the row");

        // Never more than is left over.
        h.m_246336_(refund(server, wren, buy.id(), 221, 0, false).key().equals("too_much"),
                "only 220 is left");
        // 320 - 100 leaves 220, which is allowed exactly: 221 was refused just before, and the
        // balance reaches 1,100 + 220 = 1,320.
        h.m_246336_(refund(server, wren, buy.id(), 220, 0, false).ok()
                && Bank.pieces(server, wren) == 1_320, "the rest of it");
        // With nothing left on the row, even 1 more piece is refused.
        h.m_246336_(refund(server, wren, buy.id(), 1, 0, false).key().equals("too_much"),
                "never more than the row");

        // The row knows how much is left, so the same pieces cannot be given back twice.
        h.m_246336_(BankLedger.get(server).find(wren, buy.id()).piecesLeft() == 0, "the row shows it all refunded");

        // The player is offline, so each line waits for their next login.
        h.m_246336_(LaterMessages.get(server).waiting(wren) == 2,
                "an offline player gets each line at their next login");

        // No such row, nothing asked, and moves the row never made.
        h.m_246336_(refund(server, wren, 999_999_999, 1, 0, false).key().equals("no_row"),
                "no such row");
        // A refund of zero pieces and zero coins is refused before anything else.
        h.m_246336_(refund(server, wren, buy.id(), 0, 0, false).key().equals("nothing"),
                "nothing asked");
        // A purchase that moved pieces only: tier -1, 0 coins.
        var bare = row(server, wren, BankTransaction.Type.BOUGHT, "Spawn Shop", "Iron Ingot x16", -640, -1, 0);
        // Asking for coins from a row that moved none is refused as no_coins.
        h.m_246336_(refund(server, wren, bare.id(), 0, 1, false).key().equals("no_coins"),
                "a purchase moved no coins");
        // other=true is only accepted for a payment; a BOUGHT row has no other player.
        h.m_246336_(refund(server, wren, bare.id(), 1, 0, true).key().equals("not_payment"),
                "only a payment has another player");
        // Takes the waiting lines so none are left behind for later tests.
        LaterMessages.get(server).take(wren);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_gain_is_taken_back_only_while_the_player_has_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // 50 pieces is less than the 96 the sale brought in.
        UUID wren = account(server, "Wren_t2", 50);

        // A sale gained 96 pieces, but the account holds only 50.
        BankTransaction sale = row(server, wren, BankTransaction.Type.SOLD, "Spawn Shop", "Wheat x32", 96, -1, 0);
        // Refunding a gain takes pieces out of the account: taking 96 from 50 fails as "short" and
        // the balance stays 50.
        h.m_246336_(refund(server, wren, sale.id(), 96, 0, false).key().equals("short")
                && Bank.pieces(server, wren) == 50, "50 pieces cannot give 96 back: nothing changes");
        // A refused refund leaves the row's amount left unchanged.
        h.m_246336_(BankLedger.get(server).find(wren, sale.id()).piecesLeft() == 96, "the row is untouched");

        // The balance is raised directly so the same refund can go through.
        BankLedger.get(server).account(wren).pieces = 200;
        Refunds.Result r = refund(server, wren, sale.id(), 96, 0, false);
        // 200 - 96 = 104, and the REFUND row carries -96, the opposite sign of the sale's +96.
        h.m_246336_(r.ok() && Bank.pieces(server, wren) == 104 && r.refundRow().pieces()
                == -96, "taken back: 200 - 96");
        LaterMessages.get(server).take(wren);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_conversion_gives_coins_back_and_takes_pieces_back_as_staff_choose(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // 2,500 pieces, enough to cover taking back the 2,000 the conversion made.
        UUID wren = account(server, "Wren_t3", 2_500);

        // Two Gold coins converted into 2,000 pieces.
        int gold = CoinTier.values().length > 1 ? 1 : 0;
        // The conversion made +2,000 pieces and used 2 coins of tier `gold`, which is index 1 when
        // more than one tier exists and 0 otherwise.
        BankTransaction conv = row(server, wren, BankTransaction.Type.CONVERT, "Shatter Bank",
                "converted 2 Gold coins", 2_000, gold, -2);

        // Coins only: the 2 coins come back in tier `gold`, and pieces stay at 2,500, so one row's
        // coins and pieces are refunded apart.
        Refunds.Result coinsOnly = refund(server, wren, conv.id(), 0, 2, false);
        h.m_246336_(coinsOnly.ok() && BankLedger.get(server).account(wren).coins[gold] == 2
                && Bank.pieces(server, wren) == 2_500, "the coins come back, the pieces stay");

        // The pieces it made can be taken back separately.
        Refunds.Result piecesOnly = refund(server, wren, conv.id(), 2_000, 0, false);
        // The pieces the conversion made are a gain, so refunding them takes them out: 2,500 -
        // 2,000 = 500.
        h.m_246336_(piecesOnly.ok() && Bank.pieces(server, wren) == 500, "and later the pieces it made are taken back");

        // Coins a deposit or a withdrawal moved are always hers: nothing to refund.
        var dep = row(server, wren, BankTransaction.Type.DEPOSIT, "Shatter Bank", "banked 5 Copper coins", 0, 0, 5);
        // A DEPOSIT moved the player's own coins into the bank, so the refund is refused as
        // own_coins.
        h.m_246336_(refund(server, wren, dep.id(), 0, 5, false).key().equals("own_coins"),
                "a deposit only moved her own coins: nothing to refund");
        var wd = row(server, wren, BankTransaction.Type.WITHDRAW, "Shatter Bank", "took out 1 Copper coin", 0, 0, -1);
        // A WITHDRAW is refused the same way, as own_coins.
        h.m_246336_(refund(server, wren, wd.id(), 0, 1, false).key().equals("own_coins"),
                "nor a withdrawal: she still has the coin, so it never comes back twice");

        // Coins an admin gave can be taken back, but only while she still holds them.
        var gift = row(server, wren, BankTransaction.Type.ADMIN, "admin", "5 Copper coins", 0, 0, 5);
        // A fresh account holds fewer than five tier-0 coins in the bank, so taking back the
        // admin's five fails as "short".
        h.m_246336_(refund(server, wren, gift.id(), 0, 5, false).key().equals("short"),
                "no Copper coins in the bank: an admin's gift of coins cannot be taken back");
        // Seven tier-0 coins are set directly; after five are taken back, 7 - 5 = 2 are left.
        BankLedger.get(server).account(wren).coins[0] = 7;
        h.m_246336_(refund(server, wren, gift.id(), 0, 5, false).ok()
                && BankLedger.get(server).account(wren).coins[0] == 2, "with them, five go");
        // Takes the waiting lines so none are left behind for later tests.
        LaterMessages.get(server).take(wren);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_payment_can_be_reversed_on_both_players(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // A short random tag keeps both names unique to this run, since the other player of a
        // payment is named on the row.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        UUID wren = account(server, "W" + tag, 2_000);
        UUID kes = account(server, "K" + tag, 0);

        // A payment of 1,500 writes a row on each player's log.
        var paid = new BankResultHolder();
        // A lambda cannot assign a local variable, so the transfer's result goes into a mutable
        // holder.
        Bank.transfer(server, wren, kes, 1_500, r -> paid.ok = r.ok());
        h.m_246336_(paid.ok && Bank.pieces(server, kes) == 1_500, "the payment went through");
        // Index 0 of each log is that player's newest row, here the two sides of the payment.
        var out = BankLedger.get(server).log(wren).get(0);
        var in = BankLedger.get(server).log(kes).get(0);
        h.m_246336_(out.type() == BankTransaction.Type.PAID
                && in.type() == BankTransaction.Type.RECEIVED, "both rows");

        // The receiver cannot be made to pay back what they no longer have.
        BankLedger.get(server).account(kes).pieces = 1_000;
        // The receiver holds 1,000 of the 1,500, so reversing on both sides is refused as
        // other_short, and the payer stays at 2,000 - 1,500 = 500.
        h.m_246336_(refund(server, wren, out.id(), 1_500, 0, true).key().equals("other_short")
                && Bank.pieces(server, wren) == 500, "Kestrel spent some: nothing changes");
        // Puts the receiver back at 1,500 so the reversal can succeed.
        BankLedger.get(server).account(kes).pieces = 1_500;

        // With the pieces still there, the reversal leaves both as they were.
        h.m_246336_(refund(server, wren, out.id(), 1_500, 0, true).ok(), "reversed on both");
        // The payer gets 500 + 1,500 = 2,000 and the receiver loses 1,500, reaching 0.
        h.m_246336_(Bank.pieces(server, wren) == 2_000 && Bank.pieces(server, kes) == 0,
                "back where they were");
        // The receiver's row is marked too, so it cannot be reversed again from their side.
        h.m_246336_(BankLedger.get(server).find(kes, in.id()).piecesLeft() == 0,
                "Kestrel's row is marked too, so it cannot be reversed again from their side");
        // The receiver's newest row is the REFUND written on their side, and a line waits for them
        // because they are offline.
        h.m_246336_(BankLedger.get(server).log(kes).get(0).type() == BankTransaction.Type.REFUND
                && LaterMessages.get(server).waiting(kes) >= 1, "Kestrel has a REFUND row and a line waiting");
        // The payer is set to 2,000 before the second payment of 100.
        BankLedger.get(server).account(wren).pieces = 2_000;

        // A second payment, refunded from the receiver's side first.
        Bank.transfer(server, wren, kes, 100, r -> paid.ok = r.ok());
        // The newest rows again, now those of the 100-piece payment.
        var out2 = BankLedger.get(server).log(wren).get(0);
        var in2 = BankLedger.get(server).log(kes).get(0);
        // The receiver refunds their own RECEIVED row alone; it was a gain, so 100 is taken back
        // from them and they reach 0.
        h.m_246336_(refund(server, kes, in2.id(), 100, 0, false).ok() && Bank.pieces(server, kes) == 0,
                "Kestrel's side refunded alone");
        // With the receiver's row used up, reversing from the payer's side with other=true is
        // refused as other_row. The payer stays at 2,000 - 100 = 1,900.
        h.m_246336_(refund(server, wren, out2.id(), 100, 0, true).key().equals("other_row")
                && Bank.pieces(server, wren) == 1_900, "her row's other side is used up: nothing changes");

        // A payment to a player with no matching row: the other side is never charged.
        var lone = row(server, wren, BankTransaction.Type.PAID, "N" + tag, "", -10, -1, 0);
        // The PAID row exists only on the payer's log and names a player no account carries, so
        // either refusal key counts; what matters is that no one else is charged.
        String key = refund(server, wren, lone.id(), 10, 0, true).key();
        h.m_246336_(key.equals("other_unknown") || key.equals("other_row"),
                "a player with no row of that payment is never charged: " + key);
        // With other=false only the payer's side is touched, so refunding the 10 goes through.
        h.m_246336_(refund(server, wren, lone.id(), 10, 0, false).ok(), "but the payer alone can still be refunded");
        // Takes the waiting lines for both players so none are left behind.
        LaterMessages.get(server).take(wren);
        LaterMessages.get(server).take(kes);
        h.m_177412_();
    }

    /**
     * Mutable holder for a transfer result set from inside a lambda.
     */
    private static final class BankResultHolder { boolean ok; }

    // ---- Staff acting on a player's market entries, and the player hearing of it -------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = "market_staff")
    public void staff_take_a_players_lots_and_requests_off_the_market_and_the_player_hears_of_it(GameTestHelper h) {
        // The running server, reached through the test's level.
        MinecraftServer server = h.m_177100_().m_7654_();
        // Only checked with local storage.
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }

        // Fresh ledgers for this test; the previous stores are put back at the end.
        MarketLedger lots = new MarketLedger();
        // useStore returns the store it replaces, which is kept so the finally block can put it
        // back.
        OrderLedger orders = new OrderLedger();
        MarketStore oldMarket = Market.useStore(new LocalMarket(lots));
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(orders));
        // Everything from here works on the fresh market stores; the finally block restores the
        // old stores even when a check fails part way.
        try {
            // A random tag keeps the seller names unique to this run.
            String tag = UUID.randomUUID().toString().substring(0, 8);
            UUID sella = UUID.randomUUID(), other = UUID.randomUUID();
            // Both accounts are made and funded through Bank; their callbacks are ignored.
            Bank.ensure(server, sella, "S" + tag, g -> {});
            Bank.set(server, sella, 50_000, "gametest", r -> {});
            Bank.ensure(server, other, "O" + tag, g -> {});
            Bank.set(server, other, 10_000, "gametest", r -> {});

            // A lot and a request, to be cancelled by staff.
            ItemStack ingots = new ItemStack(Items.f_42418_, 4);
            // Results arrive through callbacks, so one-element arrays hold them for the checks.
            MarketResult[] r = new MarketResult[1];
            // `ingots` is kept as it is, for comparing with what later comes back in the Collect
            // box.
            Market.list(server, sella, "S" + tag, List.of(ingots.m_41777_()), 12_000, x -> r[0] = x);
            // And somebody else's, which is not hers.
            Market.list(server, other, "O" + tag, List.of(new ItemStack(Items.f_42329_, 3)), 10, x -> {});
            // The other player's lot only needs to exist, so its result is not checked.
            h.m_246336_(r[0] != null && r[0].ok(), "listed: " + r[0]);

            // 64 items at 150 each hold 64 × 150 = 9,600 pieces of her balance while the request
            // stands.
            OrderStore.Answer[] a = new OrderStore.Answer[1];
            BuyOrders.place(server, sella, "S" + tag, Items.f_42415_, 64, 150, x -> a[0] = x);
            h.m_246336_(a[0] != null && a[0].ok(), "ordered: " + a[0]);
            // The balance after the hold, used as the base for the refund check below.
            long afterOrder = Bank.pieces(server, sella);

            // Only her own lot and request are listed for her.
            h.m_246336_(Market.lotsBy(server, sella).size() == 1
                    && BuyOrders.ordersBy(server, sella).size() == 1, "one lot and one request of hers; the other player's lot is not hers");

            // Staff take both off.
            MarketResult[] c = new MarketResult[1];
            // Staff cancel by lot id alone, naming the staff member who did it.
            Market.cancelByStaff(server, r[0].lot().id, "Tester (panel)", x -> c[0] = x);
            h.m_246336_(c[0] != null && c[0].ok() && Market.lotsBy(server, sella).isEmpty(),
                    "the lot is off the market");
            // The cancelled lot's items go to her Collect box, not back into an inventory.
            var back = Market.collectBox(server, sella);
            // The one stack waiting must match what was listed.
            h.m_246336_(back.size() == 1 && ItemStack.m_41728_(back.get(0), ingots), "the items wait in her Collect box: " + back);

            OrderStore.Answer[] oc = new OrderStore.Answer[1];
            // Cancelling the request by id releases the held pieces: afterOrder + 9,600.
            BuyOrders.cancelByStaff(server, a[0].order().id, "Tester (panel)", x -> oc[0] = x);
            h.m_246336_(oc[0] != null && oc[0].ok() && Bank.pieces(server, sella) == afterOrder + 9_600,
                    "the held 9,600 pieces are back in her bank");

            // She is told of both at her next login.
            h.m_246336_(LaterMessages.get(server).waiting(sella) == 2, "she is told of both at her next login");
            // Takes the waiting lines so none are left behind for later tests.
            LaterMessages.get(server).take(sella);

            // Taking one that is already off the market says so instead of doing it again.
            MarketResult[] gone = new MarketResult[1];
            // Cancelling the same lot again gives the key "gone" instead of a second cancel.
            Market.cancelByStaff(server, r[0].lot().id, "Tester (panel)", x -> gone[0] = x);
            h.m_246336_(gone[0] != null && gone[0].key().equals("gone"), "a lot already off the market: gone");
        } finally {
            // Puts back the stores that were in use before the test.
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        h.m_177412_();
    }

    // ---- The staff API -----------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = "market_staff")
    public void the_staff_api_reads_an_account_refunds_a_row_and_cancels_market_entries(GameTestHelper h) {
        // The running server, reached through the test's level.
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // Fresh market and order ledgers, so the market checks below see only this player's
        // entries.
        MarketLedger lots = new MarketLedger();
        OrderLedger orders = new OrderLedger();
        // The replaced stores are kept so the finally block can put them back.
        MarketStore oldMarket = Market.useStore(new LocalMarket(lots));
        OrderStore oldOrders = BuyOrders.useStore(new LocalOrders(orders));
        // Everything from here works on the fresh market stores; the finally block restores the
        // old stores even when a check fails part way.
        try {
            // A name unique to this run, so the lookup by name finds only this account.
            String name = "A" + UUID.randomUUID().toString().substring(0, 8);
            UUID id = UUID.randomUUID();
            // The account gets 30,000 pieces and, written directly, 4 coins of tier 0.
            Bank.ensure(server, id, name, g -> {});
            Bank.set(server, id, 30_000, "gametest", r -> {});
            BankLedger.get(server).account(id).coins[0] = 4;

            // Found by the player's name.
            BspBank.Named[] who = { null };
            // The lookup answers through a callback with the player's id and name.
            BspBank.findPlayer(server, name, n -> who[0] = n);
            h.m_246336_(who[0] != null && who[0].id().equals(id) && who[0].name().equals(name), "found by name");

            BspBank.Account[] acc = { null };
            // The coins list has one entry per tier known to BspCoins, with tier 0 first.
            BspBank.account(server, id, a -> acc[0] = a);
            h.m_246336_(acc[0] != null && acc[0].known() && acc[0].pieces() == 30_000
                    && acc[0].coins().get(0) == 4 && acc[0].coins().size() == BspCoins.tiers().size(),
                    "pieces and the bank's coins by tier: " + acc[0]);

            // A row of that player's, refunded through the api and named after the staff member.
            BankTransaction buy = BankLedger.get(server).record(id, new BankTransaction(System.currentTimeMillis(),
                    BankTransaction.Type.BOUGHT, "Spawn Shop", "Oak Log x64", -320, -1, 0, "local"));
            // The log is delivered through a callback, newest row first, so index 0 is the
            // purchase just recorded.
            List<BspBank.Row> rows = new ArrayList<>();
            BspBank.log(server, id, rows::addAll);
            // The newest row in the panel's view.
            BspBank.Row top = rows.get(0);
            // The panel's row gives the type as a string, -1 as the tier when no coins moved, 320
            // left (the size of -320), and payment false for a purchase.
            h.m_246336_(top.id() == buy.id() && top.type().equals("BOUGHT") && top.pieces() == -320
                    && top.coinTier() == -1 && top.piecesLeft() == 320 && !top.payment(),
                    "the row as the panel sees it: " + top);

            String[] key = { null };
            // The key comes back as a string, and the balance reaches 30,000 + 120 = 30,120.
            BspBank.refund(server, id, buy.id(), 120, 0, false, "Tester (panel)", k -> key[0] = k);
            h.m_246336_("ok".equals(key[0]) && Bank.pieces(server, id) == 30_120, "refunded through the api: " + key[0]);
            // The log is read again so the new REFUND row is included.
            rows.clear();
            BspBank.log(server, id, rows::addAll);
            h.m_246336_(rows.get(0).type().equals("REFUND") && rows.get(0).refundOf() == buy.id()
                    && rows.get(0).with().equals("Tester (panel)") && rows.get(1).piecesLeft() == 200,
                    "the REFUND row names the row and the staff member; 200 left");

            // And not more than is left.
            BspBank.refund(server, id, buy.id(), 201, 0, false, "Tester (panel)", k -> key[0] = k);
            // 320 - 120 leaves 200, so 201 is refused.
            h.m_246336_("too_much".equals(key[0]), "never more than is left: " + key[0]);

            // Both sides of her market, taken down.
            MarketResult[] r = new MarketResult[1];
            // A single item is listed at 4,500, so there is a lot to cancel.
            Market.list(server, id, name, List.of(new ItemStack(Items.f_42741_)), 4_500, x -> r[0] = x);
            OrderStore.Answer[] a = new OrderStore.Answer[1];
            // 16 items at 900 each: 16 × 900 = 14,400, the total that price() reports below.
            BuyOrders.place(server, id, name, Items.f_42792_, 16, 900, x -> a[0] = x);
            h.m_246336_(r[0].ok() && a[0].ok(), "a lot and an order");
            var myLots = BspMarket.lotsOf(server, id);
            var myOrders = BspMarket.ordersOf(server, id);
            // The order's price is its whole held total, not the price of one item.
            h.m_246336_(myLots.size() == 1 && myOrders.size() == 1 && myOrders.get(0).price() == 14_400,
                    "hers, as the panel sees them");

            // Slot 0 takes the lot's answer and slot 1 the order's.
            BspMarket.Cancelled[] c = { null, null };
            BspMarket.cancelLot(server, myLots.get(0).id(), "Tester (panel)", x -> c[0] = x);
            BspMarket.cancelOrder(server, myOrders.get(0).id(), "Tester (panel)", x -> c[1] = x);
            // Cancelling the order gives back exactly the 14,400 that was held.
            h.m_246336_(c[0].key().equals("ok") && c[1].key().equals("ok")
                    && c[1].piecesBack() == 14_400, "both cancelled; the order's 14,400 back: " + c[1]);
            h.m_246336_(BspMarket.lotsOf(server, id).isEmpty() && BspMarket.ordersOf(server, id).isEmpty(),
                    "nothing left on the market");

            // A second cancel has nothing to take down and says so instead of doing anything.
            BspMarket.cancelLot(server, myLots.get(0).id(), "Tester (panel)", x -> c[0] = x);
            // The lot id saved before the cancel is used again, so this second cancel must report
            // "gone".
            h.m_246336_(c[0].key().equals("gone"), "a second cancel: gone");
            // Takes the waiting lines so none are left behind for later tests.
            LaterMessages.get(server).take(id);
        } finally {
            // Puts back the stores that were in use before the test.
            Market.useStore(oldMarket);
            BuyOrders.useStore(oldOrders);
        }
        h.m_177412_();
    }

    // ---- Who may do this, packets, and the open panel ---------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = "admin_bank")
    public void only_admins_and_permitted_moderators_may_refund_and_cancel(GameTestHelper h) {
        // The running server, reached through the test's level.
        MinecraftServer server = h.m_177100_().m_7654_();
        // Three mock players: one to be listed as admin, one as moderator, and one who is neither.
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer mod = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer nobody = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The config lists and the permission source are server-wide, so they are copied here and
        // restored in finally.
        var adminsBefore = new ArrayList<>(BSPConfig.ADMINS.get());
        var modsBefore = new ArrayList<>(BSPConfig.MODERATORS.get());
        var sourceBefore = Admins.bankPermissionSource;
        try {
            // The lists are set to hold only the mock players' profile names.
            BSPConfig.ADMINS.set(List.of(admin.m_36316_().getName()));
            BSPConfig.MODERATORS.set(List.of(mod.m_36316_().getName()));

            // A moderator is gated by the permission; an admin is never locked out by it.
            Admins.bankPermissionSource = p -> false;
            // With a permission source that always says no, the admin is still allowed, so admins
            // do not depend on the permission.
            h.m_246336_(Admins.canBank(admin), "an admin may");
            h.m_277053_(Admins.canBank(mod), "a moderator without bsp_core.admin.bank may not");
            h.m_277053_(Admins.canBank(nobody), "a player who is no moderator may not");
            // With every player granted the permission, only the moderator gains access; the
            // player on neither list is still refused.
            Admins.bankPermissionSource = p -> true;
            h.m_246336_(Admins.canBank(mod), "a moderator holding it may");
            h.m_277053_(Admins.canBank(nobody), "the permission alone is not enough: moderators only");

            // The rest is only checked with local storage.
            if (!NetworkStorage.enabled()) {
                // The refund part needs the server's ledger, so it runs only with local storage.
                UUID wren = account(server, "Wren_t5", 1_000);
                BankTransaction buy = row(server, wren, BankTransaction.Type.BOUGHT, "Spawn Shop", "Oak Log x64", -320, -1, 0);

                // A refund asked without permission is refused; with it, done.
                AdminBankAskPacket ask = new AdminBankAskPacket(AdminBankAskPacket.Action.REFUND,
                        wren, buy.id(), 320, 0, false, "");
                // perform answers with a key string through its callback.
                String[] key = { null };
                // Called with false, the same ask is refused as no_permission and the balance
                // stays at 1,000.
                AdminBank.perform(server, "Mod", false, ask, k -> key[0] = k);
                h.m_246336_("no_permission".equals(key[0]) && Bank.pieces(server, wren) == 1_000,
                        "refused: nothing changes");
                // Called with true, the whole purchase is refunded: 1,000 + 320 = 1,320.
                AdminBank.perform(server, "Admin", true, ask, k -> key[0] = k);
                h.m_246336_("ok".equals(key[0]) && Bank.pieces(server, wren) == 1_320, "allowed: refunded");

                // A lot that is not this player's is not cancelled.
                AdminBankAskPacket cancel = new AdminBankAskPacket(AdminBankAskPacket.Action.CANCEL_LOT,
                        wren, 0, 0, 0, false, "nolot");
                // A lot id that is not one of this player's lots gives "gone", the same key as a
                // lot already taken down.
                AdminBank.perform(server, "Admin", true, cancel, k -> key[0] = k);
                h.m_246336_("gone".equals(key[0]), "a lot that is not this player's: gone");

                // The page: her balance and her log, with the refund on top.
                var page = new AdminBankDataPacket[] { null };
                // Builds the panel page for the player, passing the answer "ok" through to be
                // shown with it.
                AdminBank.view(server, wren, true, "ok", p -> page[0] = p);
                var p = page[0];
                // The newest row is the REFUND, so there are at least two rows, with the purchase
                // just below it.
                h.m_246336_(p != null && p.reached() && p.canEdit() && p.pieces() == 1_320
                        && p.rows().size() >= 2 && p.rows().get(0).type().equals("REFUND")
                        && p.result().equals("ok"), "the page: pieces, the log with the REFUND on top, the answer");

                // Encoding and decoding use the same buffer, whose read position is still at the
                // start, so decode reads exactly what encode wrote.
                var buf = new FriendlyByteBuf(Unpooled.buffer());
                AdminBankDataPacket.encode(p, buf);
                var back = AdminBankDataPacket.decode(buf);
                // Row 1 is the purchase with nothing left and row 0 points at it, showing that ids
                // and refund links survive the encoding.
                h.m_246336_(back.player().equals(wren) && back.pieces() == 1_320
                        && back.rows().size() == p.rows().size() && back.rows().get(1).id() == buy.id()
                        && back.rows().get(1).piecesLeft() == 0 && back.rows().get(0).refundOf() == buy.id()
                        && back.coins().length == p.coins().length, "it crosses the network intact");

                // The ask packet takes the same round trip and is compared with the original
                // through equals.
                var askBuf = new FriendlyByteBuf(Unpooled.buffer());
                AdminBankAskPacket.encode(ask, askBuf);
                h.m_246336_(AdminBankAskPacket.decode(askBuf).equals(ask), "the ask too");

                // Takes the waiting lines so none are left behind for later tests.
                LaterMessages.get(server).take(wren);
            }
        } finally {
            // Restores the server-wide lists and permission source, even when a check failed part
            // way.
            BSPConfig.ADMINS.set(adminsBefore);
            BSPConfig.MODERATORS.set(modsBefore);
            Admins.bankPermissionSource = sourceBefore;
        }
        // Marks the test passed once every check has held.
        h.m_177412_();
    }
}
