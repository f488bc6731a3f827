package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LotteryAdminPacket;
import com.tortavik.bsp_core.trade.RateLimit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The admin side of the lottery: one page showing the settings, the pot, who
 * is in and why anyone is out, with controls for each.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LotteryAdmin {

    private LotteryAdmin() {}

    /** Per-player rate limits for actions on the page. */
    private static final Map<UUID, RateLimit> limits = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps the map from growing with every player who has ever clicked; after relogging a
        // player starts with a new limit.
        limits.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives the server in the same JVM.
        limits.clear();
    }

    /** Op level 2. */
    public static boolean allowed(ServerPlayer player) {
        return player.m_20310_(2);
    }

    /** What the operator can ask for. */
    public enum Action {
        REFRESH,
        /** A change to the number of days. */
        DAYS,
        /** A change to who is left out by rank. {@code flag} is the side. */
        RANK,
        /** Money in and out of the pot. */
        ADD,
        TAKE,
        /** Starts a draw. */
        DRAW
    }

    /**
     * A player's click. The rate limit is consumed even if the action later
     * fails.
     */
    public static void act(ServerPlayer player, Action action, String text, long amount, boolean flag) {
        // Permission is checked first, so players without it never get an entry in the map.
        if (!allowed(player)) return;
        if (!limits.computeIfAbsent(player.m_20148_(), k -> new RateLimit(8, 4))
                .allow(System.currentTimeMillis())) return;
        // The result comes back with open false, so the page updates in place rather than being
        // opened again.
        apply(player.f_8924_, player.m_36316_().getName(), action, text, amount, flag,
                (msg, args) -> send(player, msg, args, false));
    }

    /** Opens the page without changing anything. */
    public static void open(ServerPlayer player) {
        if (allowed(player)) send(player, "", List.of(), true);
    }

    /**
     * What the page does. Every write carries who asked, and the result is
     * reported as a translation key with its arguments.
     */
    public static void apply(MinecraftServer server, String by, Action action, String text,
                             long amount, boolean flag, BiConsumer<String, List<String>> then) {
        String k = "gui.bsp_core.lottery.admin.";
        switch (action) {
            case REFRESH -> then.accept("", List.of());
            // "ok" and "nobody" are renamed; any other key is appended as is, so "busy" becomes
            // "gui.bsp_core.lottery.admin.busy".
            case DRAW -> LotteryDraw.start(server, by,
                    key -> then.accept(k + (key.equals("ok") ? "drawing" : key.equals("nobody") ? "nobody_in" : key), List.of()));
            // Unreadable settings save nothing. For DAYS the amount is clamped before the int
            // cast, so 500 adds 90, -200 takes 90, and a long beyond int range cannot wrap.
            case DAYS, RANK -> Lottery.settings(server, s -> {
                if (s == null) {
                    then.accept(k + "unreachable", List.of());
                    return;
                }
                // Days change by at most 90 per press.
                LotterySettings next = action == Action.DAYS
                        ? s.withDays(s.days() + (int) Math.max(-90, Math.min(90, amount)))
                        : s.withRank(text, flag);
                Lottery.saveSettings(server, next, ok -> {
                    if (!ok) then.accept(k + "unreachable", List.of());
                    else if (action == Action.DAYS) then.accept(k + "days_set", List.of(String.valueOf(next.days())));
                    else then.accept(k + (flag ? "rank_out" : "rank_in"), List.of(text.toLowerCase(Locale.ROOT)));
                });
            });
            case ADD, TAKE -> {
                // Moving the pot needs an amount in range and a reason for the log.
                String reason = text.trim();
                // Zero and negative amounts are refused; the ceiling of 1,000,000,000,000 matches
                // the command's argument range.
                if (amount <= 0 || amount > 1_000_000_000_000L) {
                    then.accept(k + "amount", List.of());
                    return;
                }
                if (reason.isEmpty()) {
                    then.accept(k + "reason_needed", List.of());
                    return;
                }
                // Any failure other than "short" or "drawing" is reported as unreachable.
                Consumer<BankResult> done = r -> then.accept(k + (r.ok()
                                ? action == Action.ADD ? "added" : "taken"
                                : r.key().equals("short") ? "short"
                                : r.key().equals("drawing") ? "during_draw" : "unreachable"),
                        List.of(Bank.format(amount)));
                if (action == Action.ADD) Lottery.addToPot(server, amount, by, reason, done);
                else Lottery.takeFromPot(server, amount, by, reason, done);
            }
        }
    }

    /**
     * Assembles a view for the admin page. {@code message} is a translation
     * key reporting the last action's result (empty = nothing to report);
     * {@code open} tells the client to open the page.
     */
    public static void view(MinecraftServer server, String message, List<String> args, boolean open,
                            Consumer<LotteryAdminView> then) {
        // Lottery.standings reads from the earlier of the season start and the window start, so
        // everyone inside the window is listed even in a young season.
        long now = System.currentTimeMillis();
        // Reads everyone seen since the season started.
        Lottery.standings(server, now, SeasonData.get(server).startMs, (settings, all) -> {
            // The defaults let the page still draw when the settings cannot be read. The
            // unreachable message only fills an empty one, so an action's own result wins.
            LotterySettings s = settings == null ? LotterySettings.DEFAULT : settings;
            List<Lottery.Entry> entries = all == null ? List.of() : all;
            String msg = all == null && message.isEmpty() ? "gui.bsp_core.lottery.admin.unreachable" : message;
            // Every rank that can be picked: the left-out ones, the LuckPerms
            // groups and those held by the listed players.
            TreeSet<String> ranks = new TreeSet<>(s.leftOut());
            // The TreeSet sorts and removes duplicates. LuckPerms names are lowercased here;
            // player ranks are added as stored.
            LuckPermsBridge.groupNames().forEach(r -> ranks.add(r.toLowerCase(Locale.ROOT)));
            List<LotteryAdminView.Row> rows = new ArrayList<>();
            int in = 0;
            for (Lottery.Entry e : entries) {
                ranks.addAll(e.player().ranks());
                if (e.in()) in++;
                // The counts cover every entry, while only MAX_ROWS rows are sent. The out count
                // includes operators, left-out ranks and the away.
                if (rows.size() < LotteryAdminView.MAX_ROWS)
                    rows.add(new LotteryAdminView.Row(e.player().name(), e.player().seenMs(),
                            e.player().ranksText(), e.standing().ordinal(), e.rank()));
            }
            then.accept(new LotteryAdminView(Market.pot(server), s.days(), s.leftOut(),
                    List.copyOf(ranks), rows, in, entries.size() - in, entries.size(),
                    LotteryDraw.busy(), now, msg, args, open));
        });
    }

    private static void send(ServerPlayer player, String message, List<String> args, boolean open) {
        view(player.f_8924_, message, args, open, v -> {
            if (player.m_9232_()) return;
            BSPNetwork.sendChecked(player, new LotteryAdminPacket(v),
                    LotteryAdminPacket::encode, "the lottery admin page");
        });
    }
}
