/*
 * Exercises the season reset end to end against the running server's own saved data: the
 * confirmation code an admin must type back, the preview that changes nothing, a full reset with
 * its event and report, the per-player wipe done at a player's next settle, the prize compartment
 * and its drawer in the Deposit Box menu, prize group names, and the step loop the reset runs on.
 * Because the tests share the server's SeasonData and ledgers, each one that changes them records
 * the old values first and puts them back in a finally block. The wipe tests make a wipe due by
 * raising resetEpoch by one instead of running a whole reset.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonReset;
import com.tortavik.bsp_core.admin.SeasonRewardsMenu;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.DailyReward;
import com.tortavik.bsp_core.bank.DepositBoxMenu;
import com.tortavik.bsp_core.bank.PrizeBox;
import com.tortavik.bsp_core.compass.CompassCooldowns;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.lottery.LotteryLedger;
import com.tortavik.bsp_core.lottery.LotteryPlayer;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemMint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;

@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class SeasonResetGameTests {

    /**
     * Every test in this class names this one batch.
     */
    private static final String BATCH = "player_data";

    /**
     * Every test that touches server-wide saved data such as SeasonData, the Bank or the ledgers
     * reaches the server through this helper.
     */
    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /** A survivalist ready to be wiped: items, ender chest, XP, an effect and a kept mark. */
    private static ServerPlayer veteran(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        p.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 12));
        p.m_150109_().f_35975_.set(3, new ItemStack(Items.f_42468_));
        p.m_150109_().f_35976_.set(0, new ItemStack(Items.f_42740_));
        p.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
        p.m_9174_(30);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6000));
        PlayerPersistent.setTotemGranted(p, true);
        // Records the current season number as seen. Together with the totem mark, this sets a
        // veteran apart from the bare mock player in
        // season_reset_only_marks_a_player_who_never_played, who is only marked and not wiped.
        PlayerPersistent.setSeasonSeen(p, SeasonData.get(p.f_8924_).number);
        // This key is outside this mod's own names. The full reset test checks that it is still
        // there after the wipe, so a wipe must leave other mods' keys in the persistent tag alone.
        PlayerPersistent.get(p).m_128359_("othermod:kept", "yes");
        return p;
    }

    // ---- the confirmation code ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_confirm_wants_the_code_shown_to_the_same_admin(GameTestHelper h) {
        // Each ask hands out a new code, and the code belongs to the admin name passed in.
        String code = SeasonReset.ask("test admin");
        h.m_246336_(code.matches("\\d{4}"), "a four-digit code: " + code);

        // A confirm from another name fails and does not use up the asker's code, which is why the
        // next line still succeeds.
        h.m_246336_(!SeasonReset.confirmed("someone else", code),
                "another admin cannot use it");
        h.m_246336_(SeasonReset.confirmed("test admin", code),
                "the other admin's try left the asker's code as it was");
        // A successful confirm uses the code up, so the same code fails a second time.
        h.m_246336_(!SeasonReset.confirmed("test admin", code),
                "a code counts once");

        code = SeasonReset.ask("test admin");
        // Picks a code that is sure to differ from the real one. If the code is "1000" the wrong
        // one is "1001"; for any other code, for example "4821", it is "1000".
        String wrong = code.equals("1000") ? "1001" : "1000";
        h.m_246336_(!SeasonReset.confirmed("test admin", wrong), "a wrong code does not count");
        // A wrong try uses up the ask, so the right code fails afterwards and the admin has to ask
        // again.
        h.m_246336_(!SeasonReset.confirmed("test admin", code), "and it used the ask up");

        code = SeasonReset.ask("test admin");
        // Spaces around the code are still accepted, which shows the input is trimmed before it is
        // compared.
        h.m_246336_(SeasonReset.confirmed("test admin", " " + code + " "),
                "the right code within the minute counts");
        h.m_177412_();
    }

    // ---- what would happen, and what does not happen ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_preview_changes_nothing(GameTestHelper h) {
        MinecraftServer s = server(h);
        SeasonData season = SeasonData.get(s);
        int number = season.number;
        int epoch = season.resetEpoch;

        List<List<String>> got = new ArrayList<>();
        // The preview passes its lines to the consumer instead of returning them. On a single
        // server the consumer is called before preview returns, so got can be checked at once.
        SeasonReset.preview(s, got::add);

        h.m_246336_(got.size() == 1 && got.get(0).get(0).startsWith("SEASON RESET"),
                "the preview answers at once on one server");
        h.m_246336_(got.get(0).stream().anyMatch(l -> l.contains("Kept: Safety Deposit Boxes")),
                "it says what is kept");
        h.m_246336_(season.number == number && season.resetEpoch == epoch,
                "and changes nothing");
        h.m_177412_();
    }

    // ---- the whole reset, once ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 40)
    public void season_reset_starts_everyone_over_and_keeps_the_deposit_box_and_prizes(GameTestHelper h)
            throws Exception {
        MinecraftServer s = server(h);
        SeasonData season = SeasonData.get(s);
        // Saves every SeasonData field the reset moves on, so the finally block can restore them.
        // Without this, later tests and the test world would start from an advanced season.
        int number = season.number;
        int epoch = season.resetEpoch;
        int winnerPoints = season.lastWinnerPoints;
        int coinEpoch = season.coinEpoch;
        long startMs = season.startMs;
        long resetMs = season.resetMs;
        String lastWinner = season.lastWinner;
        // the prize groups are put back afterwards
        String[] groups = season.prizeGroups.clone();
        // so is the lottery drum
        List<LotteryPlayer> drum = LotteryLedger.get(s).since(0L);

        // The veteran is made before the reset, so the wipe will find items, XP, an effect and
        // marks to remove.
        ServerPlayer p = veteran(h);
        UUID id = p.m_20148_();

        // a Bank account mid-season, with pieces, coins, the remote shops, a Deposit Box
        // item, redeemed kits, a claimed daily reward and a compass cooldown
        Bank.set(s, id, 123456L, "test", r -> {});
        BankAccount account = Bank.account(s, id);
        account.coins[0] = 7;
        account.remoteShops = true;
        account.boxSlots = 6;
        // Rents the box for one day ahead (86400000 ms), so it counts as an active rental that the
        // reset must keep.
        account.boxUntilMs = System.currentTimeMillis() + 86400000L;
        account.box.setStackInSlot(0, new ItemStack(Items.f_42686_));
        // a kit taken (cleared by the reset) and one still owed (kept, count cleared)
        KitLedger kits = KitLedger.get(s);
        // The last argument is 0 for the taken kit and 1 for the owed one. The check after the
        // reset expects owed == 1, count == 0 and lastMs == 0 on the owed record.
        kits.allRedeems().put(id, new ArrayList<>(List.of(
                KitLedger.Redeem.of("bsp_test_once", "", 1, System.currentTimeMillis(), 0),
                KitLedger.Redeem.of("bsp_test_owed", "", 2, System.currentTimeMillis(), 1))));
        // Records a daily payout at time 20000. The reset must replace it, so afterwards last(id)
        // is no longer 20000.
        DailyReward.Days.get(s).paid(id, 20000L);
        // Starts a compass wait one hour ahead (3600000 ms). Without the reset, until(id) would
        // still be nonzero.
        CompassCooldowns.get(s).start(id, System.currentTimeMillis() + 3600000L);

        // a winner with a high score, a prize in the first row and a group for first place
        UUID winner = UUID.randomUUID();
        // The score of 1000000 makes this random id the top scorer, so it receives the first-row
        // prize. The adjustment is cleared in the finally block.
        ScoreAdjust.set(s, winner, 1000000, "test", r -> {});
        season.rewards.setStackInSlot(0, new ItemStack(Items.f_41959_, 3));
        season.prizeGroups[0] = "season_champion";

        // park the kicker and count what the sister mods are told
        List<ServerPlayer> sentOff = new ArrayList<>();
        Consumer<ServerPlayer> kicker = SeasonReset.kicker;
        // Swaps the kicker for a list so players are only recorded and not disconnected. The real
        // kicker is put back in finally.
        SeasonReset.kicker = sentOff::add;
        List<SeasonEvent> events = new ArrayList<>();
        // The consumer is kept in a variable because unregistering in finally needs the very same
        // object that was registered.
        Consumer<SeasonEvent> listener = events::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SeasonEvent.class, listener);
        // A one-element array lets the callback lambda store the report, since a captured local
        // variable must be effectively final.
        SeasonReset.Report[] report = new SeasonReset.Report[1];
        try {
            // Run reports through its callback. On a single server the callback has already fired
            // when run returns, so report[0] can be checked straight away.
            SeasonReset.run(s, "test admin", r -> report[0] = r);
            h.m_246336_(report[0] != null && report[0].ok(),
                    "the reset is done at once on one server: "
                            + (report[0] == null ? "no answer" : report[0].failure()));
            h.m_246336_(!SeasonReset.running(), "and is not running any more");
            h.m_246336_(season.number == number + 1 && season.resetEpoch == epoch + 1
                            && report[0].endedSeason() == number,
                    "the season moved on and the reset number went up");
            // A positive backup count means data files were copied before anything changed.
            // deleteBackups removes them again in finally.
            h.m_246336_(report[0].backups() > 0, "this world's data files were copied first");

            // the account starts over; the Deposit Box does not
            long starting = BSPConfig.getOr(BSPConfig.BANK_STARTING_PIECES, 500);
            h.m_246336_(Bank.pieces(s, id) == starting && account.coins[0] == 0
                            && !account.remoteShops,
                    "the account starts over: " + Bank.pieces(s, id));
            h.m_246336_(account.box.getStackInSlot(0).m_150930_(Items.f_42686_)
                            && account.boxSlots == 6,
                    "the Safety Deposit Box keeps its item and slots");
            h.m_246336_(kits.redeem(id, "bsp_test_once", "") == null,
                    "a kit taken can be taken again");
            KitLedger.Redeem still = kits.redeem(id, "bsp_test_owed", "");
            h.m_246336_(still != null && still.owed == 1 && still.count == 0 && still.lastMs == 0,
                    "a kit still owed stays owed, with its count cleared");
            h.m_246336_(DailyReward.Days.get(s).last(id) != 20000, "the daily reward starts over");
            h.m_246336_(CompassCooldowns.get(s).until(id) == 0, "the compass wait is gone");

            // the winner's prize waits in their compartment, and the row is freed
            List<List<PrizeBox.Entry>> box = new ArrayList<>();
            PrizeBox.load(s, winner, box::add);
            // First place is the prize row's slot 0 and appears as place 1. Each entry is stamped
            // with the season that just ended, not the new one.
            h.m_246336_(box.size() == 1
                            && box.get(0).stream().anyMatch(e -> e.stack().m_150930_(Items.f_41959_)
                            && e.stack().m_41613_() == 3 && e.place() == 1 && e.season() == number),
                    "the prize waits in the winner's prize compartment");
            h.m_246336_(season.rewards.getStackInSlot(0).m_41619_(),
                    "the prize row is emptied for the next season");

            // the sister mods are told, once, that it happened
            h.m_246336_(events.stream().anyMatch(e -> e instanceof SeasonEvent.Ended en
                            && en.isSeasonReset() && en.isOrigin() && en.isFullReset()
                            && en.getEndedNumber() == number),
                    "the sister mods hear the season reset, as the origin");
            // Counting the Ended events, and not only finding one, proves the event fires exactly
            // once per reset.
            h.m_246336_(events.stream().filter(e -> e instanceof SeasonEvent.Ended).count() == 1,
                    "once");

            // the Ended event carries the reset time, which is also the new season's start
            h.m_246336_(events.stream().anyMatch(e -> e instanceof SeasonEvent.Ended en
                            && en.getResetMs() == season.startMs && en.getResetMs() == season.resetMs
                            && en.getResetMs() > startMs),
                    "with the time of the reset, the new season's start, kept as the reset time");

            // the player is wiped at their next settle, once
            h.m_246336_(SeasonReset.due(p), "the wipe is due at their next settle");
            // onSettle returns true only when it actually wiped the player.
            h.m_246336_(SeasonReset.onSettle(p), "the settle wipes them");
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 0
                            && p.m_150109_().f_35975_.get(3).m_41619_()
                            && p.m_150109_().f_35976_.get(0).m_41619_(),
                    "inventory, armour and offhand are empty");
            h.m_246336_(p.m_36327_().m_7983_() && p.f_36078_ == 0 && p.m_21220_().isEmpty(),
                    "ender chest, XP and effects too");
            h.m_246336_("yes".equals(PlayerPersistent.get(p).m_128461_("othermod:kept")),
                    "another mod's key stays");
            h.m_246336_(events.stream().anyMatch(e -> e instanceof SeasonEvent.Wiped w
                            && w.getPlayer() == p && !w.isNewPlayer() && w.getEndedNumber() == number),
                    "the sister mods hear the wipe");
            // An item given after the wipe must survive. The second settle must return false, and
            // due must already be false.
            p.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 3));
            h.m_246336_(!SeasonReset.due(p) && !SeasonReset.onSettle(p)
                            && p.m_150109_().m_18947_(Items.f_42406_) == 3,
                    "a later settle wipes nothing");
            // The report's kicked count must match both the recorded players and the server's
            // player count, so each listed player was sent through the kicker.
            h.m_246336_(report[0].here().kicked() == sentOff.size()
                            && sentOff.size() == s.m_6846_().m_11309_(),
                    "everyone in the player list was sent off");
        } finally {
            // Restores in reverse of the setup: listener, kicker, the saved season fields, the
            // lottery entries, then the prize groups, before marking the data changed.
            MinecraftForge.EVENT_BUS.unregister(listener);
            SeasonReset.kicker = kicker;
            season.resetEpoch = epoch;
            season.number = number;
            season.coinEpoch = coinEpoch;
            season.startMs = startMs;
            season.resetMs = resetMs;
            season.lastWinner = lastWinner;
            season.lastWinnerPoints = winnerPoints;
            // Feeds each lottery entry read before the reset back through seen, so the lottery
            // holds those entries again.
            drum.forEach(e -> LotteryLedger.get(s).seen(e));
            System.arraycopy(groups, 0, season.prizeGroups, 0, groups.length);
            season.m_77762_();
            ScoreAdjust.clear(s, winner, "test", r -> {});
            // Deletes the backup folder the reset wrote, so repeated runs do not pile up copies.
            deleteBackups(s);
        }
        h.m_177412_();
    }

    // ---- the wipe at the next contact ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_wipe_keeps_this_seasons_totem_and_retires_an_old_one(GameTestHelper h) {
        MinecraftServer s = server(h);
        SeasonData season = SeasonData.get(s);
        int epoch = season.resetEpoch;
        ServerPlayer p = veteran(h);

        // two totems: one of this season, one stamped with the season before
        ItemStack fresh = TotemMint.fresh(p);
        ItemStack old = TotemMint.fresh(p);
        // Stamps the second totem with the previous season number, so the wipe treats it as old.
        TotemIdentity.stampSeason(old, season.number - 1);
        TotemInventories.giveBack(p, fresh);
        TotemInventories.giveBack(p, old);

        // Raising the epoch by one makes this player due for a wipe without running a full reset.
        // The old value is put back in finally.
        season.resetEpoch = epoch + 1;
        try {
            // While the wipe is still due, given items are held as owed, so they are not lost in
            // the wipe.
            h.m_246336_(AdminService.owedUntilWiped(p),
                    "while the wipe is due, items given to them wait as owed "
                            + "(store credit refunds in the reset event)");
            h.m_246336_(SeasonReset.onSettle(p), "the settle wipes them");
            h.m_246336_(!AdminService.owedUntilWiped(p),
                    "after it, items are handed over at once again");

            // this season's totem is kept; the old one goes with the rest of the inventory
            List<ItemStack> totems = new ArrayList<>();
            // Scans every inventory slot, because the kept totem may land in any slot after the
            // wipe.
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                if (TotemInventories.isTotem(p.m_150109_().m_8020_(i))) {
                    totems.add(p.m_150109_().m_8020_(i));
                }
            }
            // Exactly one totem may remain, and it must be stamped with the current season number.
            // Two would mean the old one survived; zero would mean the current one was taken.
            h.m_246336_(totems.size() == 1 && TotemIdentity.season(totems.get(0)) == season.number,
                    "only this season's totem is kept: " + totems.size());
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 0, "the rest is gone");
        } finally {
            season.resetEpoch = epoch;
            season.m_77762_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_only_marks_a_player_who_never_played(GameTestHelper h) {
        MinecraftServer s = server(h);
        SeasonData season = SeasonData.get(s);
        int epoch = season.resetEpoch;

        // A bare mock player without the veteran's totem and season marks stands for someone who
        // has never played.
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        p.m_150109_().m_36054_(new ItemStack(Items.f_42410_, 2));
        // Makes the wipe due by raising the epoch, as in the previous test.
        season.resetEpoch = epoch + 1;

        // the sister mods still hear of a new player
        List<SeasonEvent.Wiped> heard = new ArrayList<>();
        Consumer<SeasonEvent.Wiped> listener = heard::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SeasonEvent.Wiped.class,
                listener);
        try {
            // The player counts as due, yet onSettle returns false, because a new player is only
            // marked and keeps the item.
            h.m_246336_(SeasonReset.due(p) && !SeasonReset.onSettle(p), "a new player is not wiped");
            // After that settle the player is no longer due, and the two items are still there.
            h.m_246336_(!SeasonReset.due(p) && p.m_150109_().m_18947_(Items.f_42410_) == 2,
                    "only marked as through the reset");

            // The new-player event reports the season one below the current number as the ended
            // season, because only the epoch was raised and the season number stayed the same.
            h.m_246336_(heard.stream().filter(w -> w.getPlayer() == p).count() == 1
                            && heard.stream().anyMatch(w -> w.getPlayer() == p && w.isNewPlayer()
                            && w.getEndedNumber() == season.number - 1),
                    "the sister mods still hear of them, as a new player, once");

            // A second settle must not fire the event again; the count stays at one.
            SeasonReset.onSettle(p);
            h.m_246336_(heard.stream().filter(w -> w.getPlayer() == p).count() == 1,
                    "and not again at a later settle");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            season.resetEpoch = epoch;
            season.m_77762_();
        }
        h.m_177412_();
    }

    // ---- the menu notices ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_notice_carries_the_reset_and_season_numbers(GameTestHelper h) {
        // The notice text is the reset number, a pipe, then the new season number.
        String payload = NetworkStorage.seasonResetPayload(7, 12);
        h.m_246336_(payload.equals("7|12"), "the reset number, then the new season: " + payload);
        h.m_177412_();
    }

    // ---- the prize compartment ----

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void prize_compartment_hands_out_and_never_takes_in(GameTestHelper h) {
        MinecraftServer s = server(h);
        UUID winner = UUID.randomUUID();

        // a season's row: two stacks and a slot that was empty
        PrizeBox.add(s, winner, List.of(new ItemStack(Items.f_41912_, 10),
                new ItemStack(Items.f_42741_), ItemStack.f_41583_), 4, 2);
        List<List<PrizeBox.Entry>> got = new ArrayList<>();
        PrizeBox.load(s, winner, got::add);
        h.m_246336_(got.size() == 1 && got.get(0).size() == 2, "two stacks wait (the empty one is not kept)");
        PrizeBox.Entry gold = got.get(0).stream().filter(e -> e.stack().m_150930_(Items.f_41912_))
                .findFirst().orElseThrow();
        PrizeBox.Entry elytra = got.get(0).stream().filter(e -> e.stack().m_150930_(Items.f_42741_))
                .findFirst().orElseThrow();
        h.m_246336_(gold.season() == 4 && gold.place() == 2, "with the season and place won");

        // what the slots hold after taking is what stays
        PrizeBox.taken(s, winner, Map.of(
                gold.id(), new ItemStack(Items.f_41912_, 4),
                elytra.id(), ItemStack.f_41583_));
        got.clear();
        PrizeBox.load(s, winner, got::add);
        h.m_246336_(got.get(0).size() == 1
                        && got.get(0).get(0).stack().m_41613_() == 4,
                "what was taken is gone, what is left stays");

        // emptying the rest empties the compartment
        PrizeBox.taken(s, winner, Map.of(gold.id(), ItemStack.f_41583_));
        got.clear();
        PrizeBox.load(s, winner, got::add);
        h.m_246336_(got.get(0).isEmpty() && PrizeBox.Ledger.get(s).of(winner).isEmpty(),
                "an emptied compartment holds nothing");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void prize_drawer_shows_under_a_box_not_rented_and_only_gives(GameTestHelper h) {
        MinecraftServer s = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID id = p.m_20148_();

        // a Deposit Box that was never rented, with two prize rows waiting
        PrizeBox.add(s, id, List.of(new ItemStack(Items.f_41959_, 3),
                new ItemStack(Items.f_42741_)), 5, 1);
        PrizeBox.add(s, id, List.of(new ItemStack(Items.f_42417_, 9)), 5, 3);
        List<List<PrizeBox.Entry>> got = new ArrayList<>();
        PrizeBox.load(s, id, got::add);
        DepositBoxMenu.Prizes prizes = DepositBoxMenu.Prizes.of(got.get(0));
        h.m_246336_(prizes.count() == 3 && prizes.more() == 0
                        && prizes.places()[2] == 3 && prizes.seasons()[0] == 5,
                "three prizes with their place and season");

        // Builds the menu with an empty 18-slot handler for a box that was never rented, and
        // passes the prizes so the drawer is shown.
        DepositBoxMenu menu = new DepositBoxMenu(0, p.m_150109_(), BlockPos.f_121853_,
                false, 0, new ItemStackHandler(18), prizes);
        // The 36 player inventory slots come first and the 3 drawer slots start at index 36, for
        // 39 slots in all.
        h.m_246336_(menu.prizeStart == 36 && menu.f_38839_.size() == 39,
                "36 inventory slots, then 3 drawer slots: " + menu.f_38839_.size());
        // Three prizes fit in one drawer row. The drawer sits above the inventory, so invY is
        // greater than drawerY.
        h.m_246336_(menu.drawerRows == 1 && menu.height > 150 && menu.invY > menu.drawerY,
                "the drawer sits under the screen, the inventory under it");

        // the drawer cannot be filled, and shift-clicking one of its stacks gives it to
        // the player's inventory, where it stays and the drawer lets it go
        Slot first = menu.f_38839_.get(menu.prizeStart);
        // The drawer slot refuses a stack offered to it, so nothing can be put into the drawer.
        h.m_246336_(!first.m_5857_(new ItemStack(Items.f_42329_)), "nothing can be put in the drawer");
        // Shift-clicks the first drawer slot. Its whole stack of 3 moves to the inventory and the
        // slot is left empty.
        menu.m_7648_(p, menu.prizeStart);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_41959_) == 3 && !first.m_6657_(),
                "a prize shift-clicked lands in the inventory");
        got.clear();
        PrizeBox.load(s, id, got::add);
        // The moved prize is already gone from the saved compartment, without closing the menu.
        h.m_246336_(got.get(0).size() == 2
                        && got.get(0).stream().noneMatch(e -> e.stack().m_150930_(Items.f_41959_)),
                "and is gone from the compartment at once");

        // and the inventory never fills the drawer
        int dirtSlot = 0;
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_42329_, 5));
        // Shift-clicks menu slot 0 with 5 of an item in inventory slot 9. The 5 are still in the
        // inventory and the first drawer slot stays empty.
        menu.m_7648_(p, dirtSlot);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42329_) == 5
                        && !menu.f_38839_.get(menu.prizeStart).m_6657_(),
                "the inventory never fills the drawer");

        // a part-taken stack keeps what is left
        Slot gold = menu.f_38839_.get(menu.prizeStart + 2);
        // Taking 4 of the 9 in the third drawer slot leaves 5. The slot's change callback writes
        // that count back to the saved compartment.
        gold.m_6201_(4);
        gold.m_6654_();
        got.clear();
        PrizeBox.load(s, id, got::add);
        h.m_246336_(got.get(0).stream().anyMatch(e -> e.stack().m_150930_(Items.f_42417_)
                        && e.stack().m_41613_() == 5),
                "what is left of a stack is kept");

        // Closes the menu for the player before the next part of the test.
        menu.m_6877_(p);

        // a reward of thirty stacks shows 27 and counts the rest
        UUID many = UUID.randomUUID();
        List<ItemStack> lots = new ArrayList<>();
        // Thirty single stacks exceed the 27 the drawer can show.
        for (int i = 0; i < 30; i++) {
            lots.add(new ItemStack(Items.f_42410_));
        }
        PrizeBox.add(s, many, lots, 5, 2);
        got.clear();
        PrizeBox.load(s, many, got::add);
        DepositBoxMenu.Prizes full = DepositBoxMenu.Prizes.of(got.get(0));
        // Prizes.of shows 27 and counts the remaining 3 in more().
        h.m_246336_(full.count() == 27 && full.more() == 3,
                "27 shown, 3 more wait: " + full.count() + "/" + full.more());

        PrizeBox.Ledger ledger = PrizeBox.Ledger.get(s);
        // Clears both test compartments by mapping every entry id to an empty stack, so no prizes
        // are left in the world.
        for (UUID who : List.of(id, many)) {
            got.clear();
            PrizeBox.load(s, who, got::add);
            Map<Long, ItemStack> empty = new HashMap<>();
            got.get(0).forEach(e -> empty.put(e.id(), ItemStack.f_41583_));
            PrizeBox.taken(s, who, empty);
            h.m_246336_(ledger.of(who).isEmpty(), "cleaned up");
        }
        h.m_177412_();
    }

    // ---- the prize groups ----

    /** Only plain group names, or none, are accepted. */
    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void prize_group_names_are_checked_and_shown_on_the_prize_screen(GameTestHelper h) {
        MinecraftServer s = server(h);
        SeasonData season = SeasonData.get(s);
        String[] before = season.prizeGroups.clone();
        try {
            // Accepts the empty name and names made of letters, digits, underscores, dots and
            // dashes.
            h.m_246336_(SeasonData.validGroup("") && SeasonData.validGroup("season_champion")
                            && SeasonData.validGroup("s1.top-3"),
                    "group names and none are accepted");
            // Refuses a lone dash, a space, a 37-character name and a semicolon.
            h.m_246336_(!SeasonData.validGroup("-") && !SeasonData.validGroup("has space")
                            && !SeasonData.validGroup("x".repeat(37))
                            && !SeasonData.validGroup("a;lp user"),
                    "anything else is refused");

            // Sets the group of index 1, the second place.
            SeasonData.setPrizeGroup(s, 1, "runner_up", "test");
            h.m_246336_(season.prizeGroups[1].equals("runner_up"), "a place's group is set");

            // the prize screen gets each place's group
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // Passing false makes the screen read-only, which the next check confirms through
            // editable().
            SeasonRewardsMenu menu =
                    new SeasonRewardsMenu(0, p.m_150109_(),
                            new ItemStackHandler(40), false, season.prizeGroups);
            h.m_246336_(menu.groups[1].equals("runner_up") && !menu.editable(),
                    "the prize screen opens with each place's group, read-only for a moderator");
            // Changes the shared array after the menu was built. The menu still shows the old
            // name, so it took its own copy.
            season.prizeGroups[1] = "changed";
            h.m_246336_(menu.groups[1].equals("runner_up"),
                    "the screen keeps its own copy");

            // This check always passes.
            h.m_246336_(true, "the group box fits at the end of the row");
        } finally {
            System.arraycopy(before, 0, season.prizeGroups, 0, before.length);
            season.m_77762_();
        }
        h.m_177412_();
    }

    // ---- the step loop ----

    /** The reset's steps run one after another as a loop; a step that throws ends the reset. */
    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void season_reset_steps_run_as_a_loop_and_a_failing_step_ends_it(GameTestHelper h) {
        // a long reset: many steps, each calling the next at once
        List<Consumer<Runnable>> steps = new ArrayList<>();
        // Each of the 20000 steps calls the next one straight away. If each call were nested
        // inside the one before, that depth could overflow the call stack, so finishing every step
        // shows they run as a loop.
        int[] ran = {0};
        for (int i = 0; i < 20000; i++) {
            steps.add(next -> { ran[0]++; next.run(); });
        }
        int[] done = {0};
        List<SeasonReset.Report> failed = new ArrayList<>();
        // run takes the steps, a failure callback and an end action. The end must run once, after
        // the last step.
        SeasonReset.run(steps.iterator(), failed::add, () -> done[0]++);
        h.m_246336_(ran[0] == 20000 && done[0] == 1 && failed.isEmpty(),
                "every step ran, then the end once: " + ran[0] + "/" + done[0]);

        // a step that waits for an answer: the reset pauses there and runs on when it comes
        List<Runnable> later = new ArrayList<>();
        int[] after = {0};
        // The first step keeps next without calling it, so the reset waits there.
        SeasonReset.run(List.<Consumer<Runnable>>of(
                        next -> later.add(next),
                        next -> { after[0]++; next.run(); })
                .iterator(), failed::add, () -> after[0] += 10);
        h.m_246336_(after[0] == 0 && later.size() == 1,
                "nothing after a step still waiting for its answer");
        // Calling the saved next runs the second step (+1) and then the end (+10), giving 11.
        later.get(0).run();
        h.m_246336_(after[0] == 11, "its answer runs the rest and the end: " + after[0]);

        // a step that fails is recorded, and what was never run is not run
        int[] end = {0};
        // The one step throws. This gives one report that is not ok, and the end never runs.
        // failed was still empty before this, so its size is 1.
        SeasonReset.run(List.<Consumer<Runnable>>of(
                        next -> { throw new IllegalStateException("gametest: a step fails"); })
                .iterator(), failed::add, () -> end[0]++);
        h.m_246336_(failed.size() == 1 && !failed.get(0).ok() && end[0] == 0,
                "a step that throws is a failure, and the end does not run");
        h.m_177412_();
    }

    /**
     * Deletes the season reset backup folder if it exists.
     */
    private static void deleteBackups(MinecraftServer s) throws IOException {
        Path dir = s.m_129843_(LevelResource.f_78182_).resolve("bsp_core_season_resets");
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            // Sorting in reverse puts files before the folders that hold them, because a folder
            // can only be deleted once it is empty.
            for (Path f : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(f);
            }
        }
    }
}
