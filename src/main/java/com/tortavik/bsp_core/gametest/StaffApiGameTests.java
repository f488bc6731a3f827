/*
 * Game tests for the staff bounty calls, run through run, which swaps in fresh local bounty,
 * market and order stores, a clock that reads now[0], and staff and protected checks that refuse
 * no one. It runs the body against the server, then restores the old stores and clears every hook
 * in a finally block. Each test returns early when network storage is enabled. Within one test,
 * the now array, the store swaps and the tell and log watches are shared state, so assertions
 * depend on the order of calls and on counters that are reset between steps.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBounties;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bank.Refunds;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.LocalOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketResult;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.market.OrderStore;
import com.tortavik.bsp_core.storage.LaterMessages;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the staff surface {@link BspBounties}: its rules follow the config,
 *  the player search says who may carry a bounty, staff calls answer {@code ok} when
 *  telling the player fails, and an extension is told to the hour and logged to the
 *  minute. */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class StaffApiGameTests {
  /**
   * Shared annotation values, so all four tests are declared with the same settings.
   */
  private static final String EMPTY = "empty";
  private static final String BATCH = "bounty";

  /**
   * Durations in milliseconds: H is 3,600,000, D is 86,400,000 and M is 60,000.
   */
  private static final long H = 60L * 60L * 1000L;
  private static final long D = 24L * H;
  private static final long M = 60L * 1000L;

  /**
   * Each useStore call returns the store it replaces, so the finally block can put the old one
   * back even when an assertion inside the body throws.
   */
  private static void run(GameTestHelper h, long[] now, Body body) {
    BountyStore oldB = Bounties.useStore(new LocalBounties(new BountyLedger()));
    MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
    OrderStore oldO = BuyOrders.useStore(new LocalOrders(new OrderLedger()));
    // The lambda reads now[0] on every call, so a body that writes to the array moves the bounty
    // clock without another useClock call.
    Bounties.useClock(() -> now[0]);
    // By default no one counts as staff or protected, so every target is fair unless a body
    // overrides these checks.
    Bounties.staffCheck = (id, name) -> false;
    Bounties.protectedCheck = id -> false;
    try {
      body.run(h.m_177100_().m_7654_());
    } finally {
      Bounties.useStore(oldB);
      Market.useStore(oldM);
      BuyOrders.useStore(oldO);
      Bounties.useClock(null);
      Bounties.staffCheck = null;
      Bounties.protectedCheck = null;
      NetworkStorage.tellWatch = null;
      Bounties.extendLogWatch = null;
    }
    h.m_177412_();
  }

  /**
   * When network storage is on, the helper is called and true is returned so the caller stops;
   * these tests rely only on the local stores installed by run.
   */
  private static boolean networked(GameTestHelper h) {
    if (NetworkStorage.enabled()) {
      h.m_177412_();
      return true;
    }
    return false;
  }

  /**
   * A survival mock player whose bank account is first ensured and then set to pieces; both
   * callbacks are ignored, so the balance is assumed to be in place when this returns.
   */
  private static ServerPlayer player(GameTestHelper h, long pieces) {
    ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    MinecraftServer server = h.m_177100_().m_7654_();
    Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), g -> {
    });
    Bank.set(server, p.m_20148_(), pieces, "gametest", r -> {
    });
    return p;
  }

  /** A bank account of a player who never joined. */
  private static UUID account(MinecraftServer server, String name, long pieces) {
    // The account is written straight into the ledger under a random id without Bank.ensure,
    // standing for someone with a name and balance but no player object.
    UUID id = UUID.randomUUID();
    BankAccount bankAccount = BankLedger.get(server).account(id);
    bankAccount.name = name;
    bankAccount.pieces = pieces;
    BankLedger.get(server).m_77762_();
    return id;
  }

  /**
   * Used to build a 30-character note so the cut to notesMax can be seen.
   */
  private static String repeat(char c, int n) {
    return String.valueOf(c).repeat(n);
  }

  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
  public void the_rules_in_the_api_follow_the_config_and_match_what_a_staff_bounty_may_be(
      GameTestHelper h) {
    if (networked(h)) {
      return;
    }
    // A fixed start time lets bounty end times be compared exactly.
    long start = 1_800_000_000_000L;
    // The config values are global, so they are saved here and put back in the finally block below
    // whatever the body does.
    int minBefore = BSPConfig.BOUNTY_MIN_PIECES.get();
    int daysBefore = BSPConfig.BOUNTY_MAX_DAYS.get();
    int notesBefore = BSPConfig.BOUNTY_NOTES_MAX.get();
    int openBefore = BSPConfig.BOUNTY_MAX_OPEN.get();
    int taxBefore = BSPConfig.MARKET_TAX_PERCENT.get();
    try {
      run(h, new long[] {start}, server -> {
        BSPConfig.BOUNTY_MIN_PIECES.set(2_500);
        BSPConfig.BOUNTY_MAX_DAYS.set(45);
        BSPConfig.BOUNTY_NOTES_MAX.set(12);
        BSPConfig.BOUNTY_MAX_OPEN.set(3);
        BSPConfig.MARKET_TAX_PERCENT.set(7);

        // Read after the set calls, so matching the new values shows that rules reads the config
        // at call time.
        BspBounties.Rules r = BspBounties.rules(server);
        h.m_246336_(r.minPieces() == 2_500L
                && r.maxDays() == 45
                && r.notesMax() == 12
                && r.maxOpen() == 3
                && r.taxPercent() == 7, "the rules are the config as it is now: " + r);
        // The fixed limits.
        h.m_246336_(r.maxDurationMs() == 45L * 24 * 3_600_000L
                && r.minDurationMs() == 3_600_000L
                && r.maxPieces() == 1_000_000_000_000L
                && r.maxCoins() == 100_000
                && r.maxAccepted() == Bounties.maxAccepted()
                && r.piecesPerCopper() == Bounties.piecesPerCopper(),
            "and the fixed limits: " + r);
        // The fee is the one a player pays.
        for (long v : new long[] {0, 1, 99, 100, 2_500, 12_345, 1_000_000}) {
          // Values around 100 and 0 are checked so any rounding in the fee must match the player's
          // fee.
          h.m_246336_(r.fee(v) == Bounties.fee(v),
              "the fee is the one a player pays, for " + v + ": " + r.fee(v) + " vs "
                  + Bounties.fee(v));
        }

        UUID target = UUID.randomUUID();
        // One slot captures each callback; every add overwrites it, so each assertion reads the
        // answer of the add just before it.
        BspBounties.Result[] out = new BspBounties.Result[1];

        // Under the minimum, past maxDays and under an hour are refused.
        BspBounties.add(server, "Mod (panel)", target, "Wanted",
            -1, r.minPieces() - 1, 0, 0, D, "", x -> out[0] = x);
        // minPieces - 1 is 2,499 here, refused with the key price.
        h.m_246336_(out[0].key().equals("price"), "under minPieces is refused: " + out[0].key());

        BspBounties.add(server, "Mod (panel)", target, "Wanted",
            -1, r.minPieces(), 0, 0, r.maxDurationMs() + 1, "", x -> out[0] = x);
        // maxDurationMs + 1 is 45 days and one millisecond, refused with the key time.
        h.m_246336_(out[0].key().equals("time"), "past maxDays is refused: " + out[0].key());

        BspBounties.add(server, "Mod (panel)", target, "Wanted",
            -1, r.minPieces(), 0, 0, r.minDurationMs() - 1, "", x -> out[0] = x);
        // minDurationMs - 1 is 3,599,999 ms, also refused with time.
        h.m_246336_(out[0].key().equals("time"), "under an hour is refused: " + out[0].key());

        // minPieces for maxDays is taken, ending maxDays from now, with its notes cut to
        // notesMax.
        BspBounties.add(server, "Mod (panel)", target, "Wanted",
            -1, r.minPieces(), 0, 0, r.maxDurationMs(), repeat('n', 30), x -> out[0] = x);
        // The clock still reads start, so the end is start + 45 × 86,400,000 = start +
        // 3,888,000,000.
        h.m_246336_(out[0].ok()
                && out[0].bounty().endsMs() == start + 45 * D,
            "minPieces for maxDays is taken (45 days, more than the default 30): " + out[0]);
        // The 30-character note comes back 12 characters long.
        h.m_246336_(out[0].bounty().notes().length() == 12,
            "notes are cut to notesMax: " + out[0].bounty().notes());

        // One coin for an hour is where it may start.
        BspBounties.add(server, "Mod (panel)", target, "Wanted",
            0, 1, 0, 0, r.minDurationMs(), "", x -> out[0] = x);
        // Expected to be accepted even though the fifth argument, 1, is below the minPieces of
        // 2,500.
        h.m_246336_(out[0].ok(), "one coin for an hour is taken: " + out[0].key());
      });
    } finally {
      // Runs even when run throws, so the changed limits never leak into other tests.
      BSPConfig.BOUNTY_MIN_PIECES.set(minBefore);
      BSPConfig.BOUNTY_MAX_DAYS.set(daysBefore);
      BSPConfig.BOUNTY_NOTES_MAX.set(notesBefore);
      BSPConfig.BOUNTY_MAX_OPEN.set(openBefore);
      BSPConfig.MARKET_TAX_PERCENT.set(taxBefore);
    }
  }

  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
  public void each_player_from_the_search_says_whether_a_bounty_may_be_placed_on_them(
      GameTestHelper h) {
    if (networked(h)) {
      return;
    }
    run(h, new long[] {1_800_000_000_000L}, server -> {
      // A fresh token, so accounts left by earlier tests are not found.
      String tag = "Sa" + Long.toString(System.nanoTime() % 100_000_000L, 36);
      UUID plain = account(server, tag + "Plain", 0);
      UUID staff = account(server, tag + "Staff", 0);
      UUID young = account(server, tag + "Young", 0);
      // Set after the accounts exist, because the checks need their ids; run clears them
      // afterwards.
      Bounties.staffCheck = (id, name) -> id.equals(staff);
      Bounties.protectedCheck = id -> id.equals(young);

      List<BspBounties.Player>[] got = new List[1];
      BspBounties.players(server, tag.toLowerCase(Locale.ROOT), x -> got[0] = x);
      // Exactly three results means the search matched only this test's accounts.
      h.m_246336_(got[0] != null && got[0].size() == 3, "the three players: " + got[0]);
      for (BspBounties.Player p : got[0]) {
        // Expected refusal: "staff" for the staff id, "protected" for the young id, null
        // otherwise.
        String want = p.id().equals(staff) ? "staff"
            : p.id().equals(young) ? "protected" : null;
        h.m_246336_(Objects.equals(p.refusal(), want),
            p.name() + " should carry " + want + ": " + p.refusal());
        // Each row must give the same answer as a direct targetRefusal call for that player.
        h.m_246336_(Objects.equals(p.refusal(), BspBounties.targetRefusal(server, p.id(), p.name())),
            "the same answer as targetRefusal for " + p.name());
      }
      h.m_246336_(got[0].stream().anyMatch(other -> other.id().equals(plain)
              && other.refusal() == null),
          "a fair target has none");
    });
  }

  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
  public void staff_calls_answer_ok_when_telling_the_player_fails(GameTestHelper h) {
    // Fetched before the networked check and used at the end to drop kept messages.
    MinecraftServer srv = h.m_177100_().m_7654_();
    if (networked(h)) {
      return;
    }
    long start = 1_800_000_000_000L;
    run(h, new long[] {start}, server -> {
      String tag = Long.toString(System.nanoTime() % 100_000_000L, 36);
      int[] tried = {0};
      // Every tell throws and bumps the counter, so tried counts tell attempts, and any ok answer
      // below is given despite a failed tell.
      NetworkStorage.tellWatch = (id, line) -> {
        tried[0]++;
        throw new IllegalStateException("gametest: telling fails");
      };

      // A line that cannot be built never reaches the message, so it is neither told nor
      // kept.
      UUID nobody = UUID.randomUUID();
      // The line supplier throws before any tell, so the expectation is zero tries and nothing
      // waiting for later.
      NetworkStorage.tellOrKeepSafely(server, nobody, () -> {
        throw new IllegalStateException("gametest: building the line fails");
      });
      NetworkStorage.tellSafely(server, nobody, () -> {
        throw new IllegalStateException("gametest: building the line fails");
      });
      h.m_246336_(tried[0] == 0 && LaterMessages.get(server).waiting(nobody) == 0,
          "a line that cannot be built is not told and not kept");

      // A refund answers ok with the money moved, though telling fails.
      UUID wren = account(server, "W" + tag, 1_000);
      // A purchase of 320 recorded against the account, whose id the refund names.
      BankTransaction buy = BankLedger.get(server).record(wren,
          new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.BOUGHT, "Spawn Shop",
              "Oak Log x64", -320, -1, 0, "local"));
      Refunds.Result[] rr = {null};
      // Refunding 320 onto 1,000 gives the expected 1,320.
      Refunds.refund(server,
          new Refunds.Ask(wren, buy.id(), 320, 0, false, "Tester (panel)"), x -> rr[0] = x);
      h.m_246336_(rr[0] != null && rr[0].ok()
              && Bank.pieces(server, wren) == 1_320L,
          "the refund answers ok with the money moved: "
              + (rr[0] == null ? null : rr[0].key()));
      // Nothing is waiting afterwards, so the failed tell is not kept as a later message.
      h.m_246336_(tried[0] == 1 && LaterMessages.get(server).waiting(wren) == 0,
          "telling was tried once and failed: " + tried[0]);

      // A payment refunded on both sides, with both players told.
      UUID payer = account(server, "Pr" + tag, 1_000);
      UUID payee = account(server, "Pe" + tag, 1_000);
      // Both sides are recorded, -200 for the payer and +200 for the payee, so a two-sided refund
      // can find them.
      BankTransaction paid = BankLedger.get(server).record(payer,
          new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.PAID,
              "Pe" + tag, "", -200, -1, 0, "local"));
      BankLedger.get(server).record(payee,
          new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.RECEIVED,
              "Pr" + tag, "", 200, -1, 0, "local"));
      // Reset so the count covers only this refund.
      tried[0] = 0;
      // With the flag true, the payer goes 1,000 + 200 = 1,200 and the payee 1,000 - 200 = 800,
      // with two tells tried.
      Refunds.refund(server,
          new Refunds.Ask(payer, paid.id(), 200, 0, true, "Tester (panel)"), x -> rr[0] = x);
      h.m_246336_(rr[0] != null && rr[0].ok()
              && Bank.pieces(server, payer) == 1_200L
              && Bank.pieces(server, payee) == 800L
              && tried[0] == 2,
          "a payment refunded on both answers ok: "
              + (rr[0] == null ? null : rr[0].key()) + ", tried " + tried[0]);

      // A bounty placed by a player answers ok.
      ServerPlayer placer = player(h, 100_000);
      UUID target = UUID.randomUUID();
      Bounties.Result[] pr = new Bounties.Result[1];
      tried[0] = 0;
      // A 10,000 bounty for one day from a player holding 100,000; one tell is tried.
      Bounties.place(server, placer, new Bounties.Ask(target, "Wanted", -1, 10_000, 0, 0,
          D, ""), x -> pr[0] = x);
      h.m_246336_(pr[0] != null && pr[0].key().equals("ok") && tried[0] == 1,
          "a player's bounty answers ok: " + (pr[0] == null ? null : pr[0].key()));

      // A bounty placed by staff answers ok.
      BspBounties.Result[] r = new BspBounties.Result[1];
      // The staff bounty on the same target brings the tell count to 2.
      BspBounties.add(server, "Mod (panel)", target, "Wanted",
          -1, 5_000, 0, 0, D, "", x -> r[0] = x);
      h.m_246336_(r[0] != null && r[0].ok() && tried[0] == 2,
          "a staff bounty answers ok: " + r[0]);

      // Extended by an hour, the reported end is the one held.
      BspBounties.extend(server, pr[0].bounty().id, H, "Mod (panel)", x -> r[0] = x);
      h.m_246336_(r[0] != null && r[0].ok()
              && r[0].bounty().endsMs() == start + D + H && tried[0] == 3,
          "an extension answers ok: " + r[0]);

      // Removed with a refund, the reward is back on the placer's account.
      long bank = Bank.pieces(server, placer.m_20148_());
      // Two tells are tried here, placer and target, taking the count from 3 to 5.
      BspBounties.remove(server, pr[0].bounty().id, true, "Mod (panel)", x -> r[0] = x);
      h.m_246336_(r[0] != null && r[0].ok()
              && Bank.pieces(server, placer.m_20148_()) == bank + 10_000
              && tried[0] == 5,
          "a removal with a refund answers ok with the reward back (placer and target told): "
              + r[0] + ", tried " + tried[0]);

      // A market lot and a request, each cancelled by staff.
      UUID sella = UUID.randomUUID();
      // The seller gets 50,000, enough to back the request of 4 × 100.
      Bank.ensure(server, sella, "S" + tag, g -> {
      });
      Bank.set(server, sella, 50_000, "gametest", x -> {
      });
      MarketResult[] lot = new MarketResult[1];
      Market.list(server, sella, "S" + tag, List.of(new ItemStack(Items.f_42416_, 4)),
          1_000, x -> lot[0] = x);
      OrderStore.Answer[] order = new OrderStore.Answer[1];
      BuyOrders.place(server, sella, "S" + tag, Items.f_42415_, 4, 100, x -> order[0] = x);
      h.m_246336_(lot[0] != null && lot[0].ok() && order[0] != null && order[0].ok(),
          "a lot and a request");
      // Reset so each cancel is expected to try exactly one tell.
      tried[0] = 0;
      MarketResult[] c = new MarketResult[1];
      Market.cancelByStaff(server, lot[0].lot().id, "Mod (panel)", x -> c[0] = x);
      h.m_246336_(c[0] != null && c[0].ok() && tried[0] == 1,
          "a lot cancelled by staff answers ok: " + (c[0] == null ? null : c[0].key()));

      OrderStore.Answer[] oc = new OrderStore.Answer[1];
      long before = Bank.pieces(server, sella);
      BuyOrders.cancelByStaff(server, order[0].order().id, "Mod (panel)", x -> oc[0] = x);
      // Cancelling the request returns 4 × 100 = 400 to the seller.
      h.m_246336_(oc[0] != null && oc[0].ok()
              && Bank.pieces(server, sella) == before + 400 // 4 x 100 back
              && tried[0] == 2,
          "a request cancelled by staff answers ok with the 400 back");

      // Drop anything kept for the seller.
      LaterMessages.get(srv).take(sella);
    });
  }

  @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
  public void an_extension_says_the_time_left_to_the_nearest_hour_and_logs_it_to_the_minute(
      GameTestHelper h) {
    if (networked(h)) {
      return;
    }
    // The exact form, to the minute.
    h.m_246336_(Bounties.spanExact(2 * D + 55 * M).equals("2 d 0 h 55 m"),
        "exact: " + Bounties.spanExact(2 * D + 55 * M));
    h.m_246336_(Bounties.spanExact(5 * H + 20 * M).equals("5 h 20 m")
        && Bounties.spanExact(12 * M).equals("12 m"),
        "under a day as span writes it");

    // The nearest form, to the hour: two days and 55 minutes is two days and an hour.
    h.m_246336_(Bounties.spanNearest(2 * D + 55 * M).equals("2 d 1 h"),
        "nearest: " + Bounties.spanNearest(2 * D + 55 * M));
    // Twenty-nine minutes round down, and 2 D - 20 M, which is 1 d 23 h 40 m, rounds up to "2 d 0
    // h".
    h.m_246336_(Bounties.spanNearest(2 * D + 29 * M).equals("2 d 0 h")
        && Bounties.spanNearest(2 * D - 20 * M).equals("2 d 0 h"), "rounded both ways");
    // Below a day nothing is rounded and the minutes stay.
    h.m_246336_(Bounties.spanNearest(23 * H + 59 * M).equals("23 h 59 m"),
        "under a day keeps its minutes");

    long start = 1_800_000_000_000L;
    long[] now = {start};
    // The now array is passed to run so the body can move the clock.
    run(h, now, server -> {
      ServerPlayer placer = player(h, 100_000);
      UUID target = UUID.randomUUID();
      Bounties.Result[] pr = new Bounties.Result[1];
      Bounties.place(server, placer, new Bounties.Ask(target, "Wanted", -1, 10_000, 0, 0,
          2 * D, ""), x -> pr[0] = x);

      // After the extension the time left is 2 D + H - 5 M, which is 2 d 0 h 55 m, told as 2 d 1
      // h.
      now[0] = start + 5 * M; // five minutes in
      List<Component> told = new ArrayList<>();
      // Set after placing, so the tell from placing is not captured; only lines to the placer are
      // kept.
      NetworkStorage.tellWatch = (id, line) -> {
        if (id.equals(placer.m_20148_())) {
          told.add(line);
        }
      };
      List<String> logged = new ArrayList<>();
      Bounties.extendLogWatch = logged::add;

      BspBounties.Result[] r = new BspBounties.Result[1];
      BspBounties.extend(server, pr[0].bounty().id, H, "Mod (panel)", x -> r[0] = x);
      // The end moves from the old end, start + 2 D, not from now, to start + 2 D + H.
      h.m_246336_(r[0].ok() && r[0].bounty().endsMs() == start + 2 * D + H,
          "extended by an hour");
      // Told to the hour: 2 d 1 h, not 2 d 0 h 55 m.
      h.m_246336_(told.size() == 1
              && told.get(0).m_214077_() instanceof
              TranslatableContents t
              && t.m_237508_().equals("message.bsp_core.bounty.extended")
              && String.valueOf(t.m_237523_()[1]).equals("2 d 1 h"),
          "the placer reads 2 d 1 h: " + told);
      // Logged to the minute: what was added, the end, and the time left with it.
      h.m_246336_(logged.size() == 1, "one log line: " + logged);
      String note = logged.get(0);
      // Refunds.when formats the end time in the log line.
      h.m_246336_(note.equals("by 1 h 0 m, to end " + Refunds.when(start + 2 * D + H)
              + " (in 2 d 0 h 55 m)"),
          "the log line says what was added, the end and the time left: " + note);

      // The cap still truncates, and the log records the truth: the time left is maxDays.
      long max = Bounties.maxDays() * D;
      // Placed at now, start + 5 M, so it ends at now + max - 30 M.
      Bounties.place(server, placer, new Bounties.Ask(target, "Wanted", -1, 10_000, 0, 0,
          max - 30 * M, ""), x -> pr[0] = x);
      h.m_246336_(pr[0].key().equals("ok"), "a bounty 30 minutes short of the longest: "
          + pr[0].key());
      // Two hours are asked for, but the end stops at now + max, so only 30 minutes are added.
      BspBounties.extend(server, pr[0].bounty().id, 2 * H, "Mod (panel)", x -> r[0] = x);
      h.m_246336_(r[0].ok() && r[0].bounty().endsMs() == now[0] + max,
          "stopped at bounty.maxDays from now");
      // Only 30 minutes were added and that is what the log says, even though 2 hours
      // were asked for.
      h.m_246336_(logged.size() == 2
              && logged.get(1).startsWith("by 30 m, to end ")
              && logged.get(1).endsWith("(in " + Bounties.spanExact(max) + ")"),
          "the capped extension logs 30 m added: " + logged);
    });
  }

  /**
   * The work run executes between installing and restoring the test stores and hooks.
   */
  private interface Body {
    void run(MinecraftServer server);
  }

}
