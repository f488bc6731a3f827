package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.lottery.Lottery;
import com.tortavik.bsp_core.lottery.LotteryDraw;
import com.tortavik.bsp_core.lottery.LotteryPage;
import com.tortavik.bsp_core.lottery.LotteryWin;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * Read and drive the market lottery. Reads answer through a {@code then}
 * callback; when the lottery is offline they answer empty at once.
 */
public final class BspLottery {
    private BspLottery() {}

    /** Where the lottery stands right now. */
    public enum Phase {
        /** No count and no draw running. */
        IDLE,
        /** The counting window is live. */
        COUNTING,
        /** A draw is busy. */
        DRAWING
    }

    /** One recent winner, as recorded: who won, how much, when. */
    public record Win(String name, long pieces, long atMs) {}

    /** One read of the lottery: the pot, who is in, where it stands, and recent wins. */
    public record Summary(long pot, int entrants, Phase phase, List<Win> lastWins) {
        public Summary {
            // Copied so a Summary cannot change after it is built. A null list, or a null win,
            // throws here.
            lastWins = List.copyOf(lastWins);
        }
    }

    /** Whether there is a lottery to read or draw. */
    public static boolean connected() {
        return !Lottery.offline();
    }

    /** Counting while the counting window is live, drawing while a draw is busy, idle otherwise. */
    public static Phase phase() {
        // The counting window is checked first, so it wins over a busy draw.
        if (LotteryDraw.pageState(System.currentTimeMillis()).phase()
                == LotteryDraw.Phase.COUNTING) return Phase.COUNTING;
        return LotteryDraw.busy() ? Phase.DRAWING : Phase.IDLE;
    }

    /** The pot, the entrants, where it stands, and the recent wins, in one read. */
    public static void summary(MinecraftServer server, Consumer<Summary> then) {
        // A null callback fails at the call, not later inside another callback.
        Objects.requireNonNull(then, "then");
        if (!connected()) {
            // Offline answers a zero pot and no entrants, but the phase is still read.
            then.accept(new Summary(0, 0, phase(), List.of()));
            return;
        }
        LotteryPage.inAndWins(server, (names, wins) -> {
            var out = new ArrayList<Win>(wins.size());
            for (var w : wins) out.add(new Win(w.name(), w.pieces(), w.ms()));
            // The pot is read only when the entrant list arrives, so both come from one moment.
            then.accept(new Summary(Market.pot(server), names.size(), phase(), out));
        });
    }

    /** Current entrants' names. */
    public static void entrants(MinecraftServer server, Consumer<List<String>> then) {
        Objects.requireNonNull(then, "then");
        if (!connected()) {
            then.accept(List.of());
            return;
        }
        LotteryPage.inAndWins(server, (names, wins) -> then.accept(names));
    }

    /** Start a draw with {@code by} recorded as the starter; {@code then} receives the start's answer. */
    public static void draw(MinecraftServer server, String by, Consumer<String> then) {
        Objects.requireNonNull(then, "then");
        // There is no connected check here; the start itself answers.
        LotteryDraw.start(server, byName(by), then);
    }

    /**
     * The starter's name: control and line-separator characters become
     * spaces, a blank name falls back to {@code api}, and it is capped at 64
     * code points.
     */
    static String byName(String by) {
        // Control characters and line or paragraph separators become spaces before the strip. For
        // example, "Ann\nBo" becomes "Ann Bo".
        var s = by == null ? "" : by.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", " ").strip();
        if (s.isEmpty()) return "api";
        // Cut by code points, so a surrogate pair is never split. 70 code points keep the first
        // 64.
        return s.codePointCount(0, s.length()) > 64
                ? s.substring(0, s.offsetByCodePoints(0, 64)) : s;
    }
}
