package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspLottery;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.lottery.Lottery;
import com.tortavik.bsp_core.lottery.LotteryDraw;
import com.tortavik.bsp_core.lottery.LotteryPage;
import com.tortavik.bsp_core.lottery.LotteryWin;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The lottery API, against the real command: the summary shows the pot,
 * the entrants and the past wins, and the draw it starts is refused or
 * started as the command's is.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class LotteryApiGameTests {

    private static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "lottery_api")
    public void the_api_sums_up_the_lottery_and_draws_it_as_the_command_does(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        var ann = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The player is seen with no ranks, then the page cache is dropped
        // so the page reads the same.
        var realRanks = Lottery.rankSource;
        // The player is seen with no ranks; the real source is put back at once so later code in
        // this run sees real ranks.
        Lottery.rankSource = id -> Set.of();
        Lottery.seen(ann);
        Lottery.rankSource = realRanks;
        LotteryPage.invalidate();
        String name = ann.m_36316_().getName();
        // Nothing left running before the test.
        h.m_246336_(!LotteryDraw.busy() && BspLottery.phase() == BspLottery.Phase.IDLE,
                "no draw is running before the test: " + BspLottery.phase());
        // An empty pot is refused by the API and by the command alike, and
        // starts nothing.
        long held = Market.pot(server);
        // Exactly what is held is taken, so the pot is zero afterwards; an already empty pot is
        // left alone.
        if (held > 0) Lottery.takeFromPot(server, held, "test", "empty the pot", r -> {});
        // One-slot arrays, because the reply callbacks can only write into effectively final
        // locals; each slot holds the last reply key.
        String[] viaApi = new String[1];
        String[] viaCommand = new String[1];
        BspLottery.draw(server, "Staff", k -> viaApi[0] = k);
        LotteryDraw.start(server, "test", k -> viaCommand[0] = k);
        // The API must give the same key as the command, and that key must be "empty".
        h.m_246336_("empty".equals(viaApi[0]) && viaApi[0].equals(viaCommand[0]) && !LotteryDraw.busy(),
                "an empty pot is refused alike: " + viaApi[0] + ", " + viaCommand[0]);
        // The pot and the entrants, seen through the API.
        Lottery.addToPot(server, 1000, "test", "event prize", r -> {});
        BspLottery.Summary[] s = new BspLottery.Summary[1];
        var names = new ArrayList<String>();
        BspLottery.summary(server, x -> s[0] = x);
        BspLottery.entrants(server, names::addAll);
        h.m_246336_(s[0] != null && s[0].pot() == 1000 && s[0].phase() == BspLottery.Phase.IDLE,
                "the summary shows the pot after the add: " + s[0]);
        // The player who has been seen is in the list, sorted by name.
        h.m_246336_(names.contains(name) && s[0].entrants() == names.size(),
                "the player seen is in, and the count matches the names: " + s[0].entrants() + ", " + names.size());
        // A case-insensitively sorted copy that equals the original shows the list was already in
        // that order.
        var sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        h.m_246336_(names.equals(sorted), "the names are in alphabetical order");
        // The wins the summary shows are the stored wins, kept in full,
        // every field carried over and newest first.
        var before = new ArrayList<LotteryWin>();
        Lottery.wins(server, before::addAll);
        h.m_246336_(s[0].lastWins().size() == before.size(),
                "the summary has every past win kept: " + s[0].lastWins().size() + " of " + before.size());
        // Compared index by index, so both lists must share the same newest-first order; the
        // summary's atMs is matched against the stored win's ms.
        for (int i = 0; i < before.size(); i++) {
            var w = before.get(i);
            var x = s[0].lastWins().get(i);
            h.m_246336_(x.name().equals(w.name()) && x.pieces() == w.pieces() && x.atMs() == w.ms(),
                    "win " + i + " is the same, newest first: " + x);
        }
        h.m_246336_(BspLottery.connected(), "a single server is always connected");
        // Start the draw through the API, with the countdown pause skipped
        // so the whole draw runs inside the test.
        LotteryDraw.stepMs = 0;
        try {
            BspLottery.draw(server, "Staff", k -> viaApi[0] = k);
            h.m_246336_("ok".equals(viaApi[0]) && LotteryDraw.busy()
                    && BspLottery.phase() == BspLottery.Phase.COUNTING,
                    "the draw starts: " + viaApi[0] + ", " + BspLottery.phase());
            // A draw is already going: the API and the command refuse alike.
            BspLottery.draw(server, "Staff", k -> viaApi[0] = k);
            LotteryDraw.start(server, "test", k -> viaCommand[0] = k);
            h.m_246336_("busy".equals(viaApi[0]) && "busy".equals(viaCommand[0]),
                    "a second draw is busy either way: " + viaApi[0] + ", " + viaCommand[0]);
            // The summary shows the countdown.
            BspLottery.summary(server, x -> s[0] = x);
            h.m_246336_(s[0].phase() == BspLottery.Phase.COUNTING, "the summary shows the countdown: " + s[0].phase());
        } catch (RuntimeException e) {
            // On failure the real pace is put back at once; otherwise the
            // finished draw puts it back below.
            LotteryDraw.stepMs = 1000;
            throw e;
        }

        h.m_177361_(() -> {
            // The pace is put back only once the draw is over, so a draw still running keeps the
            // zero pace.
            if (!LotteryDraw.busy()) LotteryDraw.stepMs = 1000;
            h.m_246336_(!LotteryDraw.busy() && BspLottery.phase() == BspLottery.Phase.IDLE, "the draw has finished");
            var after = new ArrayList<LotteryWin>();
            Lottery.wins(server, after::addAll);
            // Newest first, so a new draw sits at index 0; with no earlier wins, any entry shows
            // that the draw was recorded.
            h.m_246336_(!after.isEmpty() && (before.isEmpty() || !after.get(0).equals(before.get(0))),
                    "the draw is in the list of wins");
            var win = after.get(0);
            // The pot held exactly 1000, so the winner gets 1000 and the pot falls back to 0.
            h.m_246336_(win.pieces() == 1000 && Market.pot(server) == 0,
                    "the winner took the whole pot: " + win);
            // Row 0 of the winner's log must be this win, matching its type and amount.
            var row = BankLedger.get(server).log(win.id()).get(0);
            h.m_246336_(row.type() == BankTransaction.Type.LOTTERY && row.pieces() == win.pieces(),
                    "the winner's bank log shows the win: " + row);
            // The summary's newest win is this draw.
            BspLottery.Summary[] end = new BspLottery.Summary[1];
            // The cache is dropped again so the summary reads the win just recorded, not the page
            // built before the draw.
            LotteryPage.invalidate();
            BspLottery.summary(server, x -> end[0] = x);
            h.m_246336_(end[0] != null && end[0].pot() == 0 && !end[0].lastWins().isEmpty()
                    && end[0].lastWins().get(0).name().equals(win.name())
                    && end[0].lastWins().get(0).pieces() == 1000,
                    "the summary's newest win is this draw: " + end[0]);
        });
    }
}
