/*
 * Keeps each online player's lottery summary up to date. Base holds the fields shared by all
 * players and is computed once from a LotteryPage copy; forPlayer then adds that player's entry
 * standing and rank to form a Summary, which is the wire form. The tick handler acts on every 20th
 * end-phase tick: it builds one Base and sends a summary only to those players whose change key
 * differs from the last one recorded in sent. Login sends a summary at once and records its key.
 * Logout and server stop clear the record.
 */
package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LotterySummaryPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lottery summary pushed to every online player: pot, entrant count, a trimmed list of
 * entrants and recent winners, and that player's own standing.
 *
 * <p>Sent on login, then checked once a second and re-sent only when its content differs.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LotterySummary {

    /** Entrants carried in the summary. */
    public static final int NAMES = 60;
    /** Past winners carried. */
    public static final int WINS = 3;

    private LotterySummary() {}

    /** {@code standing} is this player's entry standing ordinal (-1: no entry) and {@code rank}
     *  their entry rank ("" when there is none). */
    public record Summary(long pot, List<String> names, int in, List<LotteryPageView.Win> wins,
                          int phase, long phaseMs, String winner, long winPieces,
                          int standing, String rank) {

        /**
         * Blank summary, using the same -1 and "" no-entry markers as forPlayer.
         */
        public static final Summary EMPTY = new Summary(0, List.of(), 0, List.of(), 0, 0, "", 0, -1, "");

        /** Change detector: the fields whose change warrants a resend ({@code phaseMs} is left out). */
        String key() {
            // phaseMs is left out because it is elapsed time that grows every sweep; including it
            // would resend to every player each second. wins is joined through the record's
            // toString, so a change to any win's name, pieces or ms changes the key.
            return pot + "|" + in + "|" + String.join(",", names) + "|" + wins + "|"
                    + phase + "|" + winner + "|" + winPieces + "|" + standing + "|" + rank;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeLong(pot);
            // Same wire layout as LotteryPageView, but with the smaller NAMES and WINS caps and
            // the standing and rank moved to the end.
            buf.m_130130_(Math.min(NAMES, names.size()));
            names.stream().limit(NAMES).forEach(n -> buf.m_130072_(BSPNetwork.cut(n, 16), 16));
            buf.m_130130_(in);
            buf.m_130130_(Math.min(WINS, wins.size()));
            wins.stream().limit(WINS).forEach(w -> {
                buf.m_130072_(BSPNetwork.cut(w.name(), 16), 16);
                buf.writeLong(w.pieces());
                buf.writeLong(w.ms());
            });
            buf.m_130130_(phase);
            buf.writeLong(phaseMs);
            buf.m_130072_(BSPNetwork.cut(winner, 16), 16);
            buf.writeLong(winPieces);
            // standing is shifted by one, as in LotteryPageView, so -1 is written as 0.
            buf.m_130130_(standing + 1);
            buf.m_130072_(BSPNetwork.cut(rank, 32), 32);
        }

        public static Summary decode(FriendlyByteBuf buf) {
            long pot = buf.readLong();
            int n = Math.min(NAMES, buf.m_130242_());
            List<String> names = new ArrayList<>(n);
            for (int i = 0; i < n; i++) names.add(buf.m_130136_(16));
            int in = buf.m_130242_();
            n = Math.min(WINS, buf.m_130242_());
            List<LotteryPageView.Win> wins = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                wins.add(new LotteryPageView.Win(buf.m_130136_(16), buf.readLong(), buf.readLong()));
            }
            // The arguments are read left to right in the order encode wrote them, and the -1
            // undoes the standing shift.
            return new Summary(pot, names, in, wins, buf.m_130242_(), buf.readLong(),
                    buf.m_130136_(16), buf.readLong(), buf.m_130242_() - 1, buf.m_130136_(32));
        }
    }

    // ---------- pushing ----------

    private static final Map<UUID, String> sent = new HashMap<>();
    /**
     * Counts end-phase server ticks toward the once-per-20 sweep; sent maps each player id to the
     * key last sent to them.
     */
    private static int ticks;

    /** Builds the summary one player should see and hands it to {@code then}. */
    public static void build(MinecraftServer server, @Nullable UUID player, Consumer<Summary> then) {
        // The Base is rebuilt for each call here; the tick sweep instead shares one Base across
        // all players.
        LotteryPage.withCopy(server, c -> then.accept(base(server, c).forPlayer(player)));
    }

    /** A summary minus the per-player fields — computed once per captured copy so a
     *  one-second sweep doesn't re-walk the entries for every online player. */
    private record Base(long pot, List<String> names, int in, List<LotteryPageView.Win> wins,
                        int phase, long phaseMs, String winner, long winPieces,
                        Map<UUID, Lottery.Entry> byId) {
        Summary forPlayer(@Nullable UUID player) {
            // A null player, or one with no entry, gets standing -1 and rank "".
            Lottery.Entry e = player == null ? null : byId.get(player);
            return new Summary(pot, names, in, wins, phase, phaseMs, winner, winPieces,
                    e == null ? -1 : e.standing().ordinal(), e == null ? "" : e.rank());
        }
    }

    /** The shared part of the summary, built from a captured copy. */
    private static Base base(MinecraftServer server, LotteryPage.Copy c) {
        List<String> names = new ArrayList<>();
        Map<UUID, Lottery.Entry> byId = new HashMap<>();
        for (Lottery.Entry e : c.entries()) {
            // byId holds every entry, whether in or not, so a player whose entry is not in still
            // receives their standing and rank.
            byId.put(e.player().id(), e);
            if (e.in()) names.add(e.player().name());
        }
        // in is counted before any cap, so it reports the full entrant total even when only NAMES
        // names are sent.
        int in = names.size();
        names.sort(String.CASE_INSENSITIVE_ORDER);

        List<LotteryPageView.Win> wins = new ArrayList<>();
        for (LotteryWin w : c.wins()) {
            // Keeps the first WINS results of the copy's win list, in their order.
            if (wins.size() < WINS) wins.add(new LotteryPageView.Win(w.name(), w.pieces(), w.ms()));
        }
        long now = System.currentTimeMillis();
        LotteryDraw.PageState d = LotteryDraw.pageState(now);
        // phaseMs is the time elapsed since sinceMs, or 0 when sinceMs is 0; a phase that began
        // 1,500 ms before now gives 1500.
        return new Base(Market.pot(server), List.copyOf(LotteryPage.withWinner(names, d, NAMES)),
                in, wins, d.phase().ordinal(), d.sinceMs() == 0 ? 0 : now - d.sinceMs(),
                d.winner(), d.pieces(), byId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The phase check short-circuits before the increment, so only END ticks count; the sweep
        // runs on every 20th of them.
        if (event.phase != TickEvent.Phase.END || ++ticks < 20) return;
        ticks = 0;
        MinecraftServer server = event.getServer();
        // With no players online, the copy and Base are not built at all.
        if (server.m_6846_().m_11309_() == 0) return;
        LotteryPage.withCopy(server, c -> {
            Base base = base(server, c);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                Summary s = base.forPlayer(p.m_20148_());
                String key = s.key();
                // A player with no recorded key gets null from the map, which never equals a key,
                // so their first sweep always sends.
                if (!key.equals(sent.get(p.m_20148_()))) {
                    sent.put(p.m_20148_(), key);
                    BSPNetwork.sendTo(p, new LotterySummaryPacket(s));
                }
            }
        });
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Records the key it sends, so the next sweep does not resend an identical summary right
        // after login.
        if (event.getEntity() instanceof ServerPlayer player) build(player.f_8924_, player.m_20148_(), s -> {
            if (!player.m_9232_()) {
                sent.put(player.m_20148_(), s.key());
                BSPNetwork.sendChecked(player,
                        new LotterySummaryPacket(s),
                        LotterySummaryPacket::encode,
                        "the lottery summary");
            }
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the key keeps the map limited to players seen since their last login.
        sent.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static state would otherwise carry over into a later server started in the same
        // process.
        sent.clear();
        ticks = 0;
    }
}
