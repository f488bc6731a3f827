package com.tortavik.bsp_core.lottery;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LotteryDraw {
    private LotteryDraw() {
    }

    /**
     * The length of each step of the countdown, in milliseconds.
     */
    public static long stepMs = 1000L;
    private static final int STEPS = 5;
    /** How long a claim on the draw counts as held before it is treated as
     *  stale. */
    private static final long STALE_MS = 120_000L;
    /** A countdown whose result never arrives is dropped after a minute. */
    private static final long SHOW_LIMIT_MS = 60_000L;

    /** The draw this server is conducting, if any. */
    @Nullable
    private static Running running;
    /** A claim for a new draw is in progress on this server. */
    private static boolean starting;

    private static final class Running {
        final String id;
        final String by;
        final List<LotteryPlayer> entrants;
        /** When the draw started; the payout is due STEPS steps after it. */
        final long start;
        boolean paying;

        Running(String id, String by, List<LotteryPlayer> entrants, long start) {
            this.id = id;
            this.by = by;
            this.entrants = entrants;
            this.start = start;
        }
    }

    /**
     * What this server has been told about a draw, and how much of its
     * countdown it has shown. Every server keeps its own.
     *
     * {@code start} is when this server first heard of the draw.
     */
    private static final class Show {
        final long pot;
        final int players;
        final long start;
        int sent;
        @Nullable Component result;
        /** The winner, if the draw was won. */
        @Nullable UUID winner;
        String winnerName = "";
        long pieces;

        Show(long pot, int players, long start) {
            this.pot = pot;
            this.players = players;
            this.start = start;
        }
    }

    private static final Map<String, Show> shows = new LinkedHashMap<>();

    /** When the current countdown started here, or 0 when none is running.
     *  Cleared when the result is shown or the countdown is dropped. */
    private static long countingSince;

    /** The last winner shown, for the page. */
    @Nullable private static String lastWinner;
    private static long lastPieces;
    private static long lastShownAt;
    /** How long the page shows the last winner before going IDLE. */
    private static final long WON_SHOWN_MS = 30_000L;

    public enum Phase { IDLE, COUNTING, WON }
    /** The draw's state as the page shows it: the phase, since when, and the
     *  winner and prize for WON. */
    public record PageState(Phase phase, long sinceMs, String winner, long pieces) {
    }

    public static PageState pageState(long now) {
        // A running countdown hides the last winner.
        if (countingSince > 0) return new PageState(Phase.COUNTING, countingSince, "", 0);
        // A won draw stays on the page for 30 seconds after its result was shown.
        if (lastWinner != null && now - lastShownAt < WON_SHOWN_MS)
            return new PageState(Phase.WON, lastShownAt, lastWinner, lastPieces);
        return new PageState(Phase.IDLE, 0, "", 0);
    }

    /** The length of the whole countdown: the opening line and the steps. */
    public static long countdownMs() {
        // With stepMs of 1000 the countdown is 6 × 1000 = 6000 ms.
        return (STEPS + 1) * stepMs;
    }

    /** Whether a draw is already being conducted, or on the way. */
    public static boolean busy() {
        return starting || running != null;
    }

    public static void start(MinecraftServer server, String by, Consumer<String> then) {
        if (busy()) { then.accept("busy"); return; }
        if (Lottery.offline()) { then.accept("unreachable"); return; }
        starting = true;

        long now = System.currentTimeMillis();
        // The id is the start time in base 36 followed by a random number below 46656 (at most
        // three base-36 digits), unpadded. For example, now = 1000 and a random 35 give "rs" + "z"
        // = "rsz".
        String id = Long.toString(now, 36) + Integer.toString(ThreadLocalRandom.current().nextInt(46656), 36);
        /* Record everyone online before the entrants are read. */
        for (ServerPlayer p : server.m_6846_().m_11314_()) Lottery.seen(p);

        // Used only once the claim has been won, so every refusal after that point gives the claim
        // back.
        Consumer<String> refuse = key -> {
            release(id);
            starting = false;
            then.accept(key);
        };

        /* Claim the draw, read the entrants, then read the pot; a failure
           after the claim releases it again. */
        claim(id, now, got -> {
            // Null means the storage could not be reached. False means another server holds a live
            // claim.
            if (got == null || !got) {
                starting = false;
                then.accept(got == null ? "unreachable" : "busy");
                return;
            }
            Lottery.entrants(server, now, entrants -> {
                if (entrants == null) { refuse.accept("unreachable"); return; }
                if (entrants.isEmpty()) { refuse.accept("nobody"); return; }
                pot(server, pot -> {
                    if (pot < 0) { refuse.accept("unreachable"); return; }
                    if (pot == 0) { refuse.accept("empty"); return; }

                    // Entrants for whom the player list's profile check returns true are left out
                    // of the draw.
                    List<LotteryPlayer> sorted = new ArrayList<>(entrants.stream()
                            .filter(e -> !server.m_6846_().m_11303_(new GameProfile(e.id(), e.name())))
                            .toList());
                    if (sorted.isEmpty()) { refuse.accept("nobody"); return; }
                    // Ordering by id makes the winner's index depend only on the seed and who is
                    // in, not on the order the entrants were read.
                    sorted.sort(Comparator.comparing(e -> e.id().toString()));

                    // The countdown starts once all reads are done, so it runs from the moment the
                    // start is announced.
                    running = new Running(id, by, sorted, System.currentTimeMillis());
                    starting = false;
                    BSPCore.LOGGER.info("Lottery draw {} started by {}: {} pieces, {} players in", id, by, pot, sorted.size());
                    tell(server, "start|" + id + "|" + pot + "|" + sorted.size());
                    then.accept("ok");
                });
            });
        });
    }

    /** A claim is live when it ends in '@' and a timestamp younger than
     *  STALE_MS. */
    public static boolean claimLive(String held, long now) {
        if (held == null || held.isEmpty()) return false;
        int at = held.lastIndexOf('@');
        try {
            // The check never parses without an '@'. With now = 200000, "x@100000" is live because
            // 100000 < 120000, while "x@50000" is stale.
            return at >= 0 && now - Long.parseLong(held.substring(at + 1)) < STALE_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The winner's index among the entrants, from the draw's seed. */
    public static int pick(int entrants, long seed) {
        // The same seed and count always give the same index. The count must be above zero, which
        // start ensures.
        return new Random(seed).nextInt(entrants);
    }

    private static void claim(String id, long now, Consumer<Boolean> then) {
        if (NetworkStorage.enabled()) {
            NetworkStorage.lotteryClaim(id, now, STALE_MS, then);
        } else {
            then.accept(true);
        }
    }

    private static void release(String id) {
        if (NetworkStorage.enabled()) NetworkStorage.lotteryRelease(id);
    }

    /**
     * The pot: read from the shared bank when network storage is on, -1 if
     * that read fails.
     */
    private static void pot(MinecraftServer server, Consumer<Long> then) {
        if (NetworkStorage.enabled()) {
            NetworkStorage.bankRead(Market.POT, row -> then.accept(row == null ? -1L : row.pieces));
        } else {
            then.accept(Market.pot(server));
        }
    }

    private static void tell(MinecraftServer server, String payload) {
        NetworkStorage.publishLottery(payload);
        onMessage(server, payload); /* and show it here too */
    }

    private static void pay(MinecraftServer server, Running r) {
        // The seed is logged, so pick can repeat the choice from it.
        long seed = new SecureRandom().nextLong();
        LotteryPlayer w = r.entrants.get(pick(r.entrants.size(), seed));
        int n = r.entrants.size();
        BSPCore.LOGGER.info("Lottery draw {} by {}: {} players in, seed {}, picked {} ({})",
                r.id, r.by, n, seed, w.name(), w.id());
        /* The win is announced only once it has been paid. Across servers the
           payout is one storage call; "unsure" means its outcome is not known
           and is looked up in the stored wins. */
        String won = wonDetail(n);
        if (NetworkStorage.enabled()) {
            NetworkStorage.lotteryPayout(
                    new LotteryWin(w.id(), w.name(), 0, System.currentTimeMillis(), n, r.id), p -> {
                if (p.key().equals("unsure")) { settleUnsure(server, r, w); return; }
                if (!p.key().equals("ok")) { end(server, r, "fail|" + r.id + "|" + p.key()); return; }

                // The storage call has already moved the pieces. These entries only record that
                // here.
                Bank.changedAndLoggedInDatabase(server, Market.POT, 0, BankTransaction.Type.LOTTERY,
                        w.name(), potDetail(r.id), -p.pieces());
                Bank.changedAndLoggedInDatabase(server, w.id(), p.winnerPieces(),
                        BankTransaction.Type.LOTTERY, "Lottery pot", won, p.pieces());
                end(server, r, "won|" + r.id + "|" + w.id() + "|" + w.name() + "|" + p.pieces() + "|" + n);
            });
            return;
        }

        // The pot is read again at payout time, so it can differ from the amount announced at
        // start.
        long amount = Market.pot(server);
        if (amount <= 0) { end(server, r, "fail|" + r.id + "|empty"); return; }

        Bank.take(server, Market.POT, amount, BankTransaction.Type.LOTTERY,
                w.name(), potDetail(r.id), t -> {
            // A failed take moved nothing, so nobody is paid.
            if (!t.ok()) { end(server, r, "fail|" + r.id + "|untouched"); return; }
            Bank.give(server, w.id(), amount, BankTransaction.Type.LOTTERY,
                    "Lottery pot", won, g -> {
                // A failed give returns the taken amount to the pot, and nobody is paid.
                if (!g.ok()) {
                    Bank.give(server, Market.POT, amount, BankTransaction.Type.LOTTERY,
                            w.name(), potDetail(r.id), b -> {
                        if (!b.ok()) BSPCore.LOGGER.error("Lottery draw {}: {} pieces taken from the pot could not be returned",
                                r.id, amount);
                        end(server, r, "fail|" + r.id + "|untouched");
                    });
                    return;
                }
                LotteryLedger.get(server).won(new LotteryWin(
                        w.id(), w.name(), amount, System.currentTimeMillis(), n, r.id));
                end(server, r, "won|" + r.id + "|" + w.id() + "|" + w.name() + "|" + amount + "|" + n);
            });
        });
    }

    /* The detail texts of the two bank entries of a payout. */
    public static String potDetail(String draw) {
        return "draw " + draw;
    }

    public static String wonDetail(int n) {
        return "won the lottery draw of " + n + " players";
    }

    /**
     * A network payout whose outcome is unknown: the stored wins tell whether
     * this draw was paid.
     */
    private static void settleUnsure(MinecraftServer server, Running r, LotteryPlayer w) {
        NetworkStorage.readStateKey("lottery_wins", text -> {
            Bank.refresh(server, Market.POT);
            Bank.refresh(server, w.id());
            LotteryWin paid = text == null ? null : LotteryWin.fromText(text).stream()
                    .filter(x -> x.draw().equals(r.id)).findFirst().orElse(null);
            if (paid != null) {
                end(server, r, "won|" + r.id + "|" + paid.id() + "|" + paid.name()
                        + "|" + paid.pieces() + "|" + paid.entrants());
                return;
            }
            end(server, r, "fail|" + r.id + "|unsure");
        });
    }

    /**
     * A draw that has not started paying when the server stops is abandoned:
     * nothing is paid, its claim is released and the failure is announced.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent event) {
        Running r = running;
        // A draw already paying is left alone because its payout may still complete.
        if (r == null || r.paying) return;
        BSPCore.LOGGER.warn("Lottery draw {} stopped with the server before it was paid; nothing was paid",
                r.id);
        release(r.id);
        // The failure is only published, not shown here, since this server is going down. running
        // is cleared when it has stopped.
        NetworkStorage.publishLottery("fail|" + r.id + "|stopped");
    }

    private static void end(MinecraftServer server, Running r, String payload) {
        BSPCore.LOGGER.info("Lottery draw {} ended: {}", r.id, payload);
        release(r.id);
        // Clearing the draw lets the next one start.
        running = null;
        tell(server, payload);
    }

    /* ----- every server's side: show what arrives -------------------------- */

    public static void onMessage(MinecraftServer server, String payload) {
        // Fields are separated by '|': "start|id|pot|players", "won|id|uuid|name|pieces|players",
        // "fail|id|reason". Missing or unparsable fields fall into the catch below.
        String[] p = payload.split("\\|");
        try {
            switch (p[0]) {
                case "start" -> {
                    // A repeated start for the same id replaces its show and restarts its
                    // countdown.
                    shows.put(p[1], new Show(Long.parseLong(p[2]), Integer.parseInt(p[3]),
                            System.currentTimeMillis()));
                    countingSince = System.currentTimeMillis();
                }
                case "won" -> {
                    Show s = arrived(p[1]);
                    s.winner = UUID.fromString(p[2]);
                    s.pieces = Long.parseLong(p[4]);
                    s.result = line("won", ChatFormatting.AQUA, p[3], Bank.format(s.pieces));
                    s.winnerName = p[3];
                }
                case "fail" -> arrived(p[1]).result = line(
                        p[2].equals("unsure") ? "unsure" : "failed", ChatFormatting.RED);
                default -> BSPCore.LOGGER.warn("BSP-Core lottery: unknown message {}", payload);
            }
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core lottery: unreadable message {}", payload);
        }
    }

    /** The show for a result; one whose start was never heard here is made
     *  with its countdown already over, so only the result is shown. */
    private static Show arrived(String id) {
        return shows.computeIfAbsent(id, k -> {
            // Backdating by the whole countdown lets the result show on the next tick.
            Show s = new Show(0, 0, System.currentTimeMillis() - (STEPS + 1) * stepMs);
            s.sent = STEPS + 1;
            return s;
        });
    }

    private static MutableComponent line(String key, ChatFormatting colour, Object... args) {
        return Component.m_237115_("message.bsp_core.lottery.prefix")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237110_("message.bsp_core.lottery." + key, args)
                        .m_130940_(colour));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Nothing to do between draws, so most ticks return here.
        if (running == null && shows.isEmpty()) return;

        MinecraftServer server = event.getServer();
        long now = System.currentTimeMillis();

        Running r = running;
        // Payout begins after STEPS steps, one step before the countdown's end. With stepMs 1000
        // that is 5000 ms against 6000, which leaves a step for the result to arrive.
        if (r != null && !r.paying && now - r.start >= STEPS * stepMs) {
            // Set before paying, so later ticks do not pay again while the callbacks are pending.
            r.paying = true;
            pay(server, r);
        }

        Iterator<Map.Entry<String, Show>> it = shows.entrySet().iterator();
        while (it.hasNext()) {
            Show s = it.next().getValue();
            long since = now - s.start;
            /* One message per step: the opening line, then STEPS down to 1.
               A stepMs of 0 or less sends them all at once. */
            int due = stepMs <= 0 ? STEPS + 1 : (int) Math.min(STEPS + 1, (since / stepMs) + 1);
            while (s.sent < due) {
                server.m_6846_().m_240416_(s.sent == 0
                        ? line("drawing", ChatFormatting.WHITE, Bank.format(s.pot), s.players)
                        : line("count", ChatFormatting.YELLOW, STEPS + 1 - s.sent), false);
                s.sent++;
            }
            // The result waits until every step has been sent and the full countdown has passed,
            // even when it arrives early.
            if (s.result != null && s.sent > STEPS && since >= (STEPS + 1) * stepMs) {
                server.m_6846_().m_240416_(s.result, false);
                ServerPlayer winner = s.winner == null ? null
                        : server.m_6846_().m_11259_(s.winner);
                if (winner != null) winner.m_5661_(
                        line("you_won", ChatFormatting.GREEN, Bank.format(s.pieces)), false);
                /* The countdown is over on this server. */
                countingSince = 0;
                if (s.winner != null) { /* only a won draw is kept for the page */
                    lastWinner = s.winnerName;
                    lastPieces = s.pieces;
                    lastShownAt = now;
                }
                com.tortavik.bsp_core.lottery.LotteryPage.invalidate();
                it.remove();
            } else if (since > SHOW_LIMIT_MS) {
                /* The result never arrived here; drop the countdown. */
                BSPCore.LOGGER.warn("BSP-Core lottery: a draw's result never arrived here; its countdown was dropped");
                countingSince = 0;
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        running = null;
        starting = false;
        shows.clear();
        countingSince = 0;
        // lastPieces and lastShownAt are not reset, but with no lastWinner the page ignores them.
        lastWinner = null;
    }
}
