package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lottery: who has been seen recently, who is in, the settings, the wins
 * and the pot.
 *
 * When network storage is enabled the data lives in the shared database, so
 * every server counts the same people; otherwise it lives in this world's own
 * ledger.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class Lottery {

    private Lottery() {}

    /** Where a player stands: in, out as an operator, out by rank, or not seen within the window. */
    public enum Standing { IN, OPERATOR, RANK, AWAY }

    /**
     * A standing. {@code rank} names the group that left someone out when that
     * was the reason; it is empty for everyone else.
     */
    public record Entry(LotteryPlayer player, Standing standing, String rank) {
        public boolean in() {
            return standing == Standing.IN;
        }
    }

    /**
     * Where a player's group membership comes from: the LuckPerms groups when
     * LuckPerms is present, otherwise nothing.
     */
    public static Function<UUID, Set<String>> rankSource = id ->
            LuckPermsBridge.isPresent() ? LuckPermsBridge.groupsOf(id) : Set.of();

    /**
     * 6000 ticks at 20 ticks a second.
     */
    private static final int REFRESH_TICKS = 20 * 60 * 5; // record the online players every 5 min
    private static int refreshTicks;

    /**
     * True when network counting is wanted but the network storage is not
     * available right now.
     */
    public static boolean offline() {
        return NetworkStorage.countsWanted() && !NetworkStorage.enabled();
    }

    /** Records every online player every 5 minutes. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only END-phase ticks count, so the counter rises once per tick and the 6000th records
        // everyone and starts the count again.
        if (++refreshTicks < REFRESH_TICKS) return;
        refreshTicks = 0;
        event.getServer().m_6846_().m_11314_().forEach(Lottery::seen);
    }

    /**
     * Records every online player before the server stops. Runs at HIGH
     * priority so this happens before the players are torn down.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent event) {
        event.getServer().m_6846_().m_11314_().forEach(Lottery::seen);
        // The counter is static, so resetting it here makes the next start in the same JVM wait a
        // full interval.
        refreshTicks = 0;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            seen(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            seen(player);
        }
    }

    public static void seen(ServerPlayer player) {
        // Nothing is recorded while the network is wanted but down; writing to this world's ledger
        // instead would split the counts between two stores.
        if (offline()) return;
        MinecraftServer server = player.f_8924_;
        // With LuckPerms present, an empty answer means the ranks are not known
        // rather than that the player has none.
        Set<String> ranks = rankSource.apply(player.m_20148_());
        // Without LuckPerms an empty set is the real answer, so the ranks count as known either
        // way.
        boolean ranksKnown = !ranks.isEmpty() || !LuckPermsBridge.isPresent();
        LotteryPlayer p = new LotteryPlayer(
                player.m_20148_(),
                player.m_36316_().getName(),
                System.currentTimeMillis(),
                ranks,
                server.m_6846_().m_11303_(player.m_36316_()),
                Bank.serverId());
        // With the network the row goes to the shared database; otherwise it
        // stays in this world's own ledger.
        if (NetworkStorage.enabled()) NetworkStorage.lotterySeen(p, ranksKnown);
        else LotteryLedger.get(server).seen(p, ranksKnown);
    }

    /** The settings, from the shared database when enabled; null when they cannot be read. */
    public static void settings(MinecraftServer server, Consumer<LotterySettings> then) {
        if (NetworkStorage.enabled()) NetworkStorage.readStateKey(
                "lottery_settings",
                v -> then.accept(v == null ? null : LotterySettings.fromText(v)));
        else then.accept(LotteryLedger.get(server).settings());
    }

    public static void saveSettings(MinecraftServer server, LotterySettings settings, Consumer<Boolean> then) {
        // Reports failure without writing anywhere, so callers show the network as unreachable.
        if (offline()) { then.accept(false); return; }
        if (NetworkStorage.enabled())
            NetworkStorage.writeStateKey("lottery_settings", settings.text(), then);
        else { LotteryLedger.get(server).settings(settings); then.accept(true); }
    }

    /**
     * The standing of one player: operators and the left-out ranks are out,
     * everyone else is in when seen within the window.
     */
    public static Entry standing(LotteryPlayer p, LotterySettings s, long now) {
        // The order decides what is shown: an operator holding a left-out rank shows as OPERATOR,
        // and a left-out player shows as RANK even when away. The rank named is the first in
        // leftOut() that the player holds.
        if (p.op()) return new Entry(p, Standing.OPERATOR, "");
        for (String rank : s.leftOut())
            if (p.ranks().contains(rank)) return new Entry(p, Standing.RANK, rank);
        // The window is inclusive: a player seen exactly windowMs ago is still in.
        return new Entry(p, p.seenMs() >= now - s.windowMs() ? Standing.IN : Standing.AWAY, "");
    }

    /**
     * The players seen since the earlier of {@code sinceMs} and the start of
     * the window, newest first, each with their standing. Both arguments are
     * null when the settings cannot be read; the list is null when the players
     * cannot be read.
     */
    public static void standings(MinecraftServer server, long now, long sinceMs,
                           BiConsumer<LotterySettings, List<Entry>> then) {
        settings(server, s -> {
            if (s == null) {
                then.accept(null, null);
                return;
            }
            // Taking the earlier bound means every player inside the window is read whatever
            // sinceMs is; with sinceMs = now this reads from now - windowMs.
            seenSince(server, Math.min(sinceMs, now - s.windowMs()), players -> {
                if (players == null) { then.accept(s, null); return; }
                List<Entry> out = new ArrayList<>();
                for (LotteryPlayer p : players) out.add(standing(p, s, now));
                // Players seen in the same millisecond are ordered by name ignoring case, so the
                // order is the same on every call.
                out.sort(Comparator
                        .comparingLong((Entry e) -> e.player().seenMs()).reversed()
                        .thenComparing(e -> e.player().name(), String.CASE_INSENSITIVE_ORDER));
                then.accept(s, out);
            });
        });
    }

    /**
     * Every player eligible for the draw at {@code now}, newest login first.
     */
    public static void entrants(MinecraftServer server, long now, Consumer<List<LotteryPlayer>> then) {
        // Long.MAX_VALUE makes the window start the lower bound. Unreadable settings and
        // unreadable players both give null.
        standings(server, now, Long.MAX_VALUE,
                (s, all) -> then.accept(all == null ? null
                        : all.stream().filter(Entry::in).map(Entry::player).toList()));
    }

    /** Recent winners, from whichever store is in use. */
    public static void wins(MinecraftServer server, Consumer<List<LotteryWin>> then) {
        if (NetworkStorage.enabled())
            NetworkStorage.readStateKey("lottery_wins",
                    v -> then.accept(v == null ? null : LotteryWin.fromText(v)));
        else then.accept(LotteryLedger.get(server).wins());
    }

    /** Adds pieces to the pot by hand, unless a draw is running. */
    public static void addToPot(MinecraftServer server, long pieces, String by, String reason,
                                Consumer<BankResult> then) {
        whenNoDraw(then, () -> {
            Bank.account(server, Market.POT).name = "Lottery pot";
            Bank.give(server, Market.POT, pieces, BankTransaction.Type.ADMIN, by, reason, then);
        });
    }

    /** Takes pieces out of the pot by hand, unless a draw is running. */
    public static void takeFromPot(MinecraftServer server, long pieces, String by, String reason,
                                   Consumer<BankResult> then) {
        whenNoDraw(then, () -> Bank.take(server, Market.POT, pieces,
                BankTransaction.Type.ADMIN, by, reason, then));
    }

    /**
     * Runs {@code act} only when no draw is running: on this server, and with
     * network storage, according to the shared draw claim.
     */
    private static void whenNoDraw(Consumer<BankResult> refused, Runnable act) {
        // Checked first, so nothing moves on this server while its network counts are unavailable.
        if (offline()) {
            refused.accept(BankResult.fail("unreachable"));
            return;
        }
        // A draw on this server refuses at once, without a network read.
        if (LotteryDraw.busy()) {
            refused.accept(BankResult.fail("drawing"));
            return;
        }
        if (!NetworkStorage.enabled()) {
            // Without shared storage this server's own state is the whole truth.
            act.run();
            return;
        }
        // A claim that cannot be read refuses as unreachable, so the pot never moves while the
        // draw state is unknown.
        NetworkStorage.readStateKey("lottery_draw", held -> {
            if (held == null) refused.accept(BankResult.fail("unreachable"));
            else if (LotteryDraw.claimLive(held, System.currentTimeMillis()))
                refused.accept(BankResult.fail("drawing"));
            else act.run();
        });
    }

    /** Everyone seen at or after {@code sinceMs}, from whichever store is in use. */
    public static void seenSince(MinecraftServer server, long sinceMs, Consumer<List<LotteryPlayer>> then) {
        // sinceMs is inclusive.
        if (NetworkStorage.enabled()) NetworkStorage.lotteryPlayers(sinceMs, then);
        else then.accept(LotteryLedger.get(server).since(sinceMs));
    }
}
