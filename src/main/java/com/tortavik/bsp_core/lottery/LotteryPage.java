package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LotteryPagePacket;
import com.tortavik.bsp_core.trade.RateLimit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the lottery page and sends it to players who ask for it. Requests
 * are rate-limited per player, and the reads behind the page are cached
 * briefly and shared between requests.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LotteryPage {
    private LotteryPage() {
    }

    /**
     * How long a set of reads is reused before it is read again.
     */
    private static final long FRESH_MS = 5_000L;

    /** A set of reads behind the page, and when it was taken. */
    record Copy(long at, LotterySettings settings, List<Lottery.Entry> entries, List<LotteryWin> wins) {
    }

    @Nullable
    private static Copy copy;
    private static boolean reading;

    private static final Map<UUID, RateLimit> limits = new HashMap<>();

    /** Drops the cached reads so the next request reads again. */
    public static void invalidate() {
        copy = null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        limits.remove(event.getEntity().m_20148_());
    }

    /** A player asked for the page: rate-limited, and sent only if the player
     *  is still connected when it is ready. */
    public static void asked(ServerPlayer player) {
        // One limiter per player, kept until that player logs out.
        if (!limits.computeIfAbsent(player.m_20148_(), k -> new RateLimit(4, 2))
                .allow(System.currentTimeMillis())) return;
        view(player.f_8924_, player.m_20148_(), v -> {
            if (!player.m_9232_()) {
                BSPNetwork.sendChecked(player, new LotteryPagePacket(v),
                        LotteryPagePacket::encode, "the lottery page");
            }
        });
    }

    /** The page as the given player sees it. */
    public static void view(MinecraftServer server, UUID player, Consumer<LotteryPageView> then) {
        withCopy(server, c -> then.accept(build(server, player, c, System.currentTimeMillis())));
    }

    /** The reads behind the page, refreshed together and reused while fresh
     *  or while a refresh is under way. A failed read keeps what was there
     *  before. */
    static void withCopy(MinecraftServer server, Consumer<Copy> then) {
        long now = System.currentTimeMillis();
        Copy c = copy;
        // While a refresh is under way an old copy is reused whatever its age. Without a copy a
        // new read starts anyway.
        if (c != null && (now - c.at < FRESH_MS || reading)) {
            then.accept(c);
            return;
        }
        reading = true;
        /* The settings and standings first, then the wins. */
        Lottery.standings(server, now, now, (settings, all) ->
                Lottery.wins(server, wins -> {
                    reading = false;
                    // The copy is stamped with the time the read began, not when it ended.
                    Copy fresh = new Copy(now,
                            settings == null ? (c == null ? LotterySettings.DEFAULT : c.settings) : settings,
                            all == null ? (c == null ? List.of() : c.entries) : all,
                            wins == null ? (c == null ? List.of() : c.wins) : wins);
                    copy = fresh;
                    then.accept(fresh);
                }));
    }

    /** The names of the players in the draw, sorted, and the past wins. */
    public static void inAndWins(MinecraftServer server, BiConsumer<List<String>, List<LotteryWin>> then) {
        withCopy(server, c -> {
            List<String> names = new ArrayList<>();
            for (Lottery.Entry e : c.entries) if (e.in()) names.add(e.player().name());
            names.sort(String.CASE_INSENSITIVE_ORDER);
            // Both lists are handed out as copies, so the cached copy cannot be changed.
            then.accept(List.copyOf(names), List.copyOf(c.wins));
        });
    }

    private static LotteryPageView build(MinecraftServer server, UUID player, Copy c, long now) {
        /* Who is in, and the player's own standing and rank, from the one
           read. */
        List<String> names = new ArrayList<>();
        int standing = -1;
        String rank = "";
        for (Lottery.Entry e : c.entries) {
            if (e.in()) names.add(e.player().name());
            if (e.player().id().equals(player)) {
                standing = e.standing().ordinal();
                rank = e.rank();
            }
        }
        int in = names.size();
        names.sort(String.CASE_INSENSITIVE_ORDER);
        /* At most 200 names, with the recent winner kept among them; the
           count of everyone in goes separately. Only the last 5 wins. */
        LotteryDraw.PageState d0 = LotteryDraw.pageState(now);
        names = withWinner(names, d0, LotteryPageView.MAX_NAMES);
        List<LotteryPageView.Win> wins = new ArrayList<>();
        for (LotteryWin w : c.wins) {
            if (wins.size() < 5) wins.add(new LotteryPageView.Win(w.name(), w.pieces(), w.ms()));
        }
        LotteryDraw.PageState d = d0;
        // The pot is read fresh on every build, not from the cached copy.
        return new LotteryPageView(Market.pot(server), names, in, standing, rank,
                c.settings.days(), wins,
                /* The draw's phase, how long it has been in it, and the
                   countdown's length. */
                d.phase().ordinal(), d.sinceMs() == 0 ? 0 : now - d.sinceMs(),
                LotteryDraw.countdownMs(), d.winner(), d.pieces(),
                now);
    }

    /** The names cut to {@code max}, with the winner of a just-won draw kept
     *  in the list, replacing the last name if the list is full. */
    static List<String> withWinner(List<String> sorted, LotteryDraw.PageState d, int max) {
        // With 250 names and max 200, the first 200 are kept. A winner missing from them replaces
        // the 200th, and the list is sorted again, so it stays at 200.
        List<String> out = new ArrayList<>(sorted.size() > max ? sorted.subList(0, max) : sorted);
        if (d.phase() == LotteryDraw.Phase.WON && !d.winner().isEmpty() && !out.contains(d.winner())) {
            if (out.size() >= max) out.remove(out.size() - 1);
            out.add(d.winner());
            out.sort(String.CASE_INSENSITIVE_ORDER);
        }
        return out;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        copy = null;
        reading = false;
        limits.clear();
    }
}
