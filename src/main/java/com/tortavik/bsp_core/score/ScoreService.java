package com.tortavik.bsp_core.score;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.event.ScoreEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ScoreSyncPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Totem scoreboard. Every totem is worth points by its tier and the board sums
 * them per owner, best first.
 * <p>With network storage each server writes its own rows and the board is the
 * sum of the rows still counted (see serverTimeoutSeconds). Without storage the
 * board is this server only. The board is refreshed every configured refresh
 * interval, and without storage also soon after it is marked dirty.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ScoreService {
    private ScoreService() {}

    public record Entry(UUID id, String name, int totems, int points, int bestTier) {}

    /** One server's network row: the server id, its entry and the row's age. */
    public record ServerRow(String server, Entry entry, long ageSeconds) {}

    /** One totem: its owner, tier, whether it is carried, and where it is. */
    public record Spot(UUID owner, int tier, boolean carried, String server,
                       String dimension, BlockPos pos) {}

    /**
     * Most points first, then most totems, then highest tier, then name A to Z.
     */
    private static final Comparator<Entry> ORDER =
            Comparator.comparingInt(Entry::points).reversed()
                      .thenComparing(Comparator.comparingInt(Entry::totems).reversed())
                      .thenComparing(Comparator.comparingInt(Entry::bestTier).reversed())
                      .thenComparing(Entry::name);
    /**
     * Only this many top rows are sent to clients.
     */
    private static final int SENT = 100;

    private static volatile List<Entry> board = List.of();
    /** The last board before manual adjustments. */
    private static volatile List<Entry> raw = List.of();
    /**
     * False until the first publish after a start.
     */
    private static boolean published;
    private static List<Entry> lastSent = List.of();
    private static boolean dirty = true;
    private static int ticks;
    /** Rows of the last network read, kept for /bsp score explain. */
    private static volatile List<ServerRow> networkRows = List.of();
    private static volatile long networkReadMs;

    /** The last published board, best first. */
    public static List<Entry> board() {
        return board;
    }

    /** Points for a totem of the given tier, from the configured list; tier + 1 when unset. */
    public static int tierPoints(int tier) {
        // Tier 0 is worth 1 point and tier 2 is worth 3 points when no list is set.
        return BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.SCORE_TIER_POINTS, List.of()), tier + 1, tier + 1);
    }

    public static void markDirty() {
        dirty = true;
    }

    /** The name printed for an id: the online player's name, else the cached
     * profile name, else the first 8 characters of the id. */
    public static String name(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        // An id string's first 8 characters are the part before its first hyphen.
        return server.m_129927_() == null ? id.toString().substring(0, 8)
                : server.m_129927_().m_11002_(id).map(GameProfile::getName)
                        .orElse(id.toString().substring(0, 8));
    }

    /**
     * Every totem this server sees: placed ones from the ledger in worlds this
     * server has, carried ones from the inventories of online players.
     */
    public static List<Spot> spots(MinecraftServer server) {
        String here = Bank.serverId();
        List<Spot> out = new ArrayList<>();
        TotemLedger ledger = TotemLedger.get(server);
        ledger.allPlaced().forEach((owner, positions) -> {
            // Only worlds this server has, in a fixed order
            List<GlobalPos> sorted = new ArrayList<>();
            for (GlobalPos pos : positions)
                if (server.m_129880_(pos.m_122640_()) != null) sorted.add(pos);
            // Sorted by dimension id, then by position, so the listing order is stable between
            // calls.
            sorted.sort(Comparator.<GlobalPos, String>comparing(p -> p.m_122640_().m_135782_().toString())
                    .thenComparing(GlobalPos::m_122646_));
            for (GlobalPos pos : sorted)
                out.add(new Spot(owner, ledger.tierAt(pos), false,
                        here, pos.m_122640_().m_135782_().toString(), pos.m_122646_()));
        });
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (TotemInventories.isTotem(stack))
                    out.add(new Spot(player.m_20148_(), TotemUpgrades.getTier(stack), true, here,
                            player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_()));
            }
        }
        return out;
    }

    /** This server's board from the live world, with manual adjustments applied. */
    public static List<Entry> local(MinecraftServer server) {
        return adjusted(server, entries(server, spots(server)));
    }

    /** The player's totem points without manual adjustments. With network storage
     * this is the last network sum with this server's share at that read replaced
     * by the live count here; otherwise it is the live count here. */
    public static int totemPoints(MinecraftServer server, UUID player) {
        int points = 0;
        for (Entry e : entries(server, spots(server)))
            if (e.id().equals(player)) points = e.points();
        if (!NetworkStorage.enabled()) return points;
        for (Entry e : raw)
            if (e.id().equals(player)) return e.points() - mineAtRead.getOrDefault(player, 0) + points;
        return points;
    }

    /**
     * Applies manual score adjustments: each adjusted total is clamped at 0, and
     * adjusted players without totems get a row when their adjustment is
     * positive. With no adjustments the given entries are returned untouched.
     */
    static List<Entry> adjusted(MinecraftServer server, List<Entry> entries) {
        Map<UUID, Integer> adjust = ScoreAdjust.all(server);
        // Same list instance, already sorted by the caller.
        if (adjust.isEmpty()) return entries;
        Map<UUID, Integer> left = new HashMap<>(adjust);
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            int add = left.getOrDefault(e.id(), 0);
            // Whatever is left in the map after this loop belongs to players without a row.
            left.remove(e.id());
            out.add(add == 0 ? e
                    : new Entry(e.id(), e.name(), e.totems(), Math.max(0, e.points() + add), e.bestTier()));
        }
        // Adjusted players without a single entry yet rank at their points
        left.forEach((id, extra) -> {
            // A zero or negative adjustment with no totems adds no row. The best tier -1 marks "no
            // totems".
            if (extra > 0) out.add(new Entry(id, name(server, id), 0, extra, -1));
        });
        out.sort(ORDER);
        return out;
    }

    /** How long another server's row keeps counting, in seconds: the configured
     * timeout in minutes (at least 2), but never less than 3 refresh intervals. */
    public static long serverTimeoutSeconds() {
        long timeout = 60L * Math.max(2,
                BSPConfig.getOr(BSPConfig.SCORE_SERVER_TIMEOUT_MINUTES, 30));
        long refresh = Math.max(5, BSPConfig.getOr(BSPConfig.SCORE_REFRESH_SECONDS, 30));
        // Example: a timeout of 1 minute is raised to 2 (120 s). With a 60 s refresh, 3 refreshes
        // (180 s) win.
        return Math.max(timeout, 3 * refresh);
    }

    /** Whether a network row is counted: this server's own row always, another
     * server's row while it is not older than {@code maxAgeSeconds}. */
    public static boolean counts(String server, String here, long ageSeconds, long maxAgeSeconds) {
        // This server's own row counts at any age.
        return server.equals(here) || ageSeconds <= maxAgeSeconds;
    }

    /**
     * Sums the counted rows per player: totems and points are added, the best
     * tier is the highest. The display name comes from the newest row with a
     * name, else the first 8 characters of the id. Sorted best first.
     */
    public static List<Entry> combine(List<ServerRow> rows, String here, long maxAgeSeconds) {
        Map<UUID, int[]> acc = new HashMap<>(); // totems, points, best tier
        Map<UUID, String> names = new HashMap<>();
        Map<UUID, Long> nameAge = new HashMap<>();
        for (ServerRow r : rows) {
            if (!counts(r.server(), here, r.ageSeconds(), maxAgeSeconds)) continue;
            Entry e = r.entry();
            // A best tier of -1 means no totem was seen.
            int[] v = acc.computeIfAbsent(e.id(), k -> new int[] {0, 0, -1});
            v[0] += e.totems();
            v[1] += e.points();
            v[2] = Math.max(v[2], e.bestTier());
            // Name from the newest row that has one
            if (!e.name().isEmpty() && r.ageSeconds() < nameAge.getOrDefault(e.id(), Long.MAX_VALUE)) {
                names.put(e.id(), e.name());
                nameAge.put(e.id(), r.ageSeconds());
            }
        }
        List<Entry> out = new ArrayList<>();
        acc.forEach((id, v) -> out.add(new Entry(id, names.getOrDefault(id, id.toString().substring(0, 8)),
                v[0], v[1], v[2])));
        out.sort(ORDER);
        return out;
    }

    /**
     * Human readable accounting of one player's score, for /bsp score explain:
     * the board row, this server's totems, the last network rows and the manual
     * adjustment.
     */
    public static List<String> explain(MinecraftServer server, UUID player) {
        List<String> out = new ArrayList<>();
        String here = Bank.serverId();
        // The row as last published (adjustments included)
        Entry row0 = null;
        for (Entry e : board) if (e.id().equals(player)) row0 = e;
        out.add(row0 == null ? name(server, player) + " is not on the board (0 points)."
                : name(server, player) + ": " + row0.points() + " points on the board, " + row0.totems()
                        + " totem" + (row0.totems() == 1 ? "" : "s") + ".");
        // This server's totems, counted as spots() counts them
        int placed = 0, carried = 0, points = 0;
        List<String> where = new ArrayList<>();
        for (Spot s : spots(server)) {
            if (!s.owner().equals(player)) continue;
            points += tierPoints(s.tier());
            if (s.carried()) { carried++; continue; }
            placed++;
            // Only the first 8 placed totems are listed; the rest are summed up below.
            if (where.size() < 8) where.add("Tier " + TotemUpgrades.roman(s.tier()) + " at "
                    + s.pos().m_123341_() + " " + s.pos().m_123342_() + " " + s.pos().m_123343_()
                    + " in " + s.dimension());
        }
        out.add("Here (" + here + "): " + placed + " placed, " + carried + " carried, "
                + points + " points.");
        where.forEach(w -> out.add("  " + w));
        if (placed > where.size()) out.add("  and " + (placed - where.size()) + " more");
        int missingWorld = 0;
        for (GlobalPos pos : TotemLedger.get(server).placedFor(player))
            if (server.m_129880_(pos.m_122640_()) == null) missingWorld++;
        if (missingWorld > 0) out.add("  " + missingWorld
                + " more listed in worlds this server does not have: not counted.");
        // The rows as the last network read saw them
        if (NetworkStorage.enabled()) {
            long timeout = serverTimeoutSeconds();
            // -1 means no network read has finished since the start.
            long since = networkReadMs == 0 ? -1 : (System.currentTimeMillis() - networkReadMs) / 1000;
            out.add(since < 0 ? "The network has not been read since this server started."
                    : "Network rows as read " + since + " s ago:");
            boolean any = false;
            for (ServerRow r : networkRows) {
                if (!r.entry().id().equals(player)) continue;
                any = true;
                boolean counted = counts(r.server(), here, r.ageSeconds(), timeout);
                out.add("  " + r.server() + ": " + r.entry().totems() + " totems, "
                        + r.entry().points() + " points, written " + r.ageSeconds()
                        + " s before the read" + (counted ? ""
                        : " (not counted: silent for more than " + (timeout / 60) + " min)"));
            }
            if (!any && since >= 0) out.add("  no server lists them.");
        }
        // The manual adjustment
        int adjust = ScoreAdjust.of(server, player);
        out.add(adjust == 0 ? "No score set by hand."
                : "Set by hand: " + (adjust > 0 ? "+" : "") + adjust
                        + " on top of the totems (/bsp score clear removes it).");
        return out;
    }

    private static List<Entry> entries(MinecraftServer server, List<Spot> spots) {
        Map<UUID, int[]> acc = new HashMap<>(); // totems, points, best tier
        for (Spot s : spots) add(acc, s.owner(), s.tier());
        List<Entry> out = new ArrayList<>();
        // Every id here has at least one spot, so the best tier is never left at -1.
        acc.forEach((id, v) -> out.add(new Entry(id, name(server, id), v[0], v[1], v[2])));
        out.sort(ORDER);
        return out;
    }

    private static void add(Map<UUID, int[]> acc, UUID id, int tier) {
        int[] v = acc.computeIfAbsent(id, k -> new int[] {0, 0, -1});
        v[0]++;
        v[1] += tierPoints(tier);
        v[2] = Math.max(v[2], tier);
    }

    private static void publish(MinecraftServer server, List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(ORDER);
        List<Entry> before = board;
        board = List.copyOf(sorted);
        // The first publish after a start posts no events, so the initial board is not reported as
        // gains from zero.
        if (published) postChanges(server, before, board);
        published = true;
        List<Entry> top = List.copyOf(sorted.subList(0, Math.min(SENT, sorted.size())));
        // Identical top rows are not resent. Players who join later get the board from onLogin
        // instead.
        if (top.equals(lastSent)) return;
        lastSent = top;
        ScoreSyncPacket packet = new ScoreSyncPacket(top);
        for (ServerPlayer player : server.m_6846_().m_11314_())
            BSPNetwork.sendTo(player, packet);
    }

    /**
     * Posts a ScoreEvent.Changed for every player whose points differ between the
     * old and the new board, including players that left the board. Unchanged
     * points are not posted.
     */
    private static void postChanges(MinecraftServer server, List<Entry> before, List<Entry> after) {
        Map<UUID, Entry> old = new HashMap<>();
        for (Entry e : before) old.put(e.id(), e);
        for (Entry e : after) {
            Entry was = old.remove(e.id());
            int previous = was == null ? 0 : was.points();
            if (previous != e.points()) MinecraftForge.EVENT_BUS.post(new ScoreEvent.Changed(
                    server, e.id(), e.name(), e.points(), e.points() - previous,
                    e.totems(), e.bestTier() + 1));
        }
        // Players gone from the board drop to 0
        for (Entry gone : old.values())
            if (gone.points() != 0) MinecraftForge.EVENT_BUS.post(new ScoreEvent.Changed(
                    server, gone.id(), gone.name(), 0, -gone.points(), 0, 0));
    }

    /**
     * Recounts this server's totems and publishes the board. With network storage
     * this server's entries are written to the shared table and the board is
     * published once the rows are read back.
     */
    public static void refresh(MinecraftServer server) {
        // Cleared first, so a mark made after this count starts another refresh later.
        dirty = false;
        ticks = 0;
        List<Spot> spots = spots(server);
        List<Entry> mine = entries(server, spots);
        if (NetworkStorage.enabled()) {
            // Taken from the same count that is sent, before any later change here.
            Map<UUID, Integer> sent = new HashMap<>();
            for (Entry e : mine) sent.put(e.id(), e.points());
            String here = Bank.serverId();
            NetworkStorage.syncScores(mine, spots, (rows, adjust) -> {
                if (adjust != null) ScoreAdjust.networkRead(adjust);
                networkRows = List.copyOf(rows);
                networkReadMs = System.currentTimeMillis();
                List<Entry> combined = combine(rows, here, serverTimeoutSeconds());
                raw = List.copyOf(combined);
                // Set in the same callback as raw so that totemPoints subtracts the share that
                // went into that sum. The map is filled before the asynchronous sync starts.
                mineAtRead = Map.copyOf(sent);
                publish(server, adjusted(server, combined));
            });
        } else {
            raw = List.copyOf(mine);
            publish(server, adjusted(server, mine));
        }
    }

    /** This server's own points as sent with the last network read. */
    private static volatile Map<UUID, Integer> mineAtRead = Map.of();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        int every = Math.max(5, BSPConfig.getOr(BSPConfig.SCORE_REFRESH_SECONDS, 30)) * 20;
        // The periodic refresh runs every interval: 30 s gives 600 ticks, and the floor of 5 s
        // gives 100 ticks. A dirty board refreshes early only without network storage, and no
        // sooner than 20 ticks (one second) after the last refresh.
        if (ticks >= every || dirty && ticks >= 20 && !NetworkStorage.enabled()) {
            refresh(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            List<Entry> now = board;
            // publish sends only when the top rows change, so a new player would otherwise wait
            // for the next change.
            BSPNetwork.sendTo(player, new ScoreSyncPacket(now.subList(0, Math.min(SENT, now.size()))));
            // The player's carried totems join the count
            markDirty();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Carried totems leave with the player
        markDirty();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static state outlives a server instance in the same JVM, so it is reset for the next
        // start.
        board = List.of();
        raw = List.of();
        networkRows = List.of();
        networkReadMs = 0;
        mineAtRead = Map.of();
        ScoreAdjust.reset();
        lastSent = List.of();
        published = false;
        // Forces a count soon after the next start.
        dirty = true;
        ticks = 0;
    }
}
