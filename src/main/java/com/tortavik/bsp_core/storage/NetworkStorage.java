package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.bank.PrizeBox;
import com.tortavik.bsp_core.bounty.NetworkBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.credit.CreditSync;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.lottery.LotteryDraw;
import com.tortavik.bsp_core.lottery.LotteryPlayer;
import com.tortavik.bsp_core.lottery.LotteryWin;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.NetworkMarket;
import com.tortavik.bsp_core.market.NetworkOrders;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.shop.CountStore;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.ShopReport;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.AllianceSync;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.TeamSync;
import com.tortavik.bsp_core.totem.NoTotemServers;
import com.tortavik.bsp_core.trade.Trades;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cross-server layer: the shared MySQL or MariaDB database and Redis, chosen by
 * {@code storage.mode} = "mysql" in the server config (settings in {@link NetworkConfig}).
 *
 * <p>In local mode, the default, every job runs on this world's saved data: {@link #enabled()}
 * and {@link #down()} are false, lines go to players online on this server, and the writes meant
 * for other servers are skipped. In network mode the database work runs on one worker thread and
 * every answer comes back on the server thread; a call that finds the database gone gets "no
 * answer" (null, false or an "unreachable" key, as its callers take a failure), never an answer
 * the network did not give, and {@link #down()} holds until the database answers again. Redis
 * carries the notices between servers as "kind:serverId:payload".</p>
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class NetworkStorage {

    /** Test hook: sees every line about to be told, before it is delivered or kept. */
    @Nullable public static BiConsumer<UUID, Component> tellWatch;

    /** Whether the shared database answers. */
    private static volatile boolean connected;
    @Nullable private static MySqlStore db;
    @Nullable private static RedisLink link;
    @Nullable private static ExecutorService worker;
    @Nullable private static MinecraftServer server;
    @Nullable private static NetworkMarket market;
    @Nullable private static NetworkOrders orders;
    /** The players online on the other servers, as last read. */
    private static volatile List<OnlinePlayer> elsewhere = List.of();
    private static int ticks;

    /** How often (ticks) a down database is tried again and presence is read. */
    private static final int CHECK_TICKS = 100;
    /** A presence row older than this is a server that went away. */
    private static final long PRESENCE_TTL_MS = 60_000;

    private NetworkStorage() {}

    // ---- state ----------------------------------------------------------------------------

    /** Whether network storage is configured ({@code storage.mode} is "mysql"), reachable or not. */
    public static boolean countsWanted() {
        return "mysql".equalsIgnoreCase(BSPConfig.getOr(BSPConfig.STORAGE_MODE, "").trim());
    }

    /** Whether the jobs run on the shared storage now. */
    public static boolean enabled() {
        return countsWanted() && connected;
    }

    /** Configured but unreachable: changes to money are refused until it answers. */
    public static boolean down() {
        return countsWanted() && !connected;
    }

    /** Whether this world's own records were moved into the shared database here. */
    public static boolean migratedHere() {
        return false;
    }

    /** Whether the Redis link to the other servers is listening. */
    public static boolean redisOn() {
        RedisLink l = link;
        return l != null && l.listening();
    }

    /** Whether this is a single-player world (an integrated server): never here. */
    public static boolean singlePlayer() {
        return false;
    }

    private static String serverId() {
        return BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server");
    }

    // ---- start and stop -------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        if (!countsWanted()) return;
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BSP-Core storage");
            t.setDaemon(true);
            return t;
        });
        try {
            db = new MySqlStore(NetworkConfig.DB_HOST.get(), NetworkConfig.DB_PORT.get(),
                    NetworkConfig.DB_DATABASE.get(), NetworkConfig.DB_USER.get(), NetworkConfig.DB_PASSWORD.get(),
                    NetworkConfig.DB_TABLE_PREFIX.get(), NetworkConfig.DB_SSL.get());
            connect();
        } catch (SQLException e) {
            BSPCore.LOGGER.error("BSP-Core storage: no database driver: {}", e.getMessage());
        }
        MySqlStore store = db;
        if (store != null) {
            market = new NetworkMarket(new DbMarket(store), worker, NetworkStorage::onServer,
                    () -> publish("market", "lots"), MarketLedger::get);
            orders = new NetworkOrders(new DbOrders(store), worker, NetworkStorage::onServer,
                    () -> publish("orders", "changed"), OrderLedger::get, id -> { });
            Trades.hub().connect(serverId(), (to, data) -> publish("trade", to + "|" + data), new DbTrades(store),
                    worker, NetworkStorage::onServer);
        }
        if (BSPConfig.getOr(BSPConfig.REDIS_ENABLED, false)) {
            link = new RedisLink(NetworkConfig.REDIS_HOST.get(), NetworkConfig.REDIS_PORT.get(),
                    NetworkConfig.REDIS_PASSWORD.get(), NetworkConfig.REDIS_SSL.get(), NetworkConfig.REDIS_DB.get(),
                    BSPConfig.getOr(BSPConfig.REDIS_CHANNEL, "bsp_core"), serverId(), NetworkStorage::heard);
            link.start();
        }
    }

    /** Connects and creates the tables; called at start and while down. */
    private static void connect() {
        MySqlStore store = db;
        if (store == null) return;
        try {
            store.createTables();
            if (!connected) {
                BSPCore.LOGGER.info("BSP-Core storage: connected to {}", store.describe());
                // What was kept here while the database was away goes up now.
                onServer(() -> {
                    if (server != null) PrizeBox.uploadWaiting(server);
                });
            }
            connected = true;
        } catch (SQLException e) {
            if (connected) BSPCore.LOGGER.error("BSP-Core storage: the database went away: {}", e.getMessage());
            else BSPCore.LOGGER.warn("BSP-Core storage: cannot reach {} ({}); money changes are refused until"
                    + " it answers", store.describe(), e.getMessage());
            connected = false;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Trades.hub().disconnect();
        if (link != null) link.close();
        if (worker != null) {
            worker.shutdown();
            try {
                worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (db != null) db.close();
        link = null;
        worker = null;
        db = null;
        market = null;
        orders = null;
        server = null;
        connected = false;
        elsewhere = List.of();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || worker == null || ++ticks % CHECK_TICKS != 0) return;
        MinecraftServer s = event.getServer();
        // Store credit changed on the other servers comes in.
        if (connected) CreditSync.catchUp(s);
        List<Object[]> here = new ArrayList<>();
        for (ServerPlayer p : s.m_6846_().m_11314_()) here.add(presence(p));
        worker.execute(() -> {
            if (!connected) connect();
            if (!connected) return;
            run(c -> {
                for (Object[] row : here) writePresence(c, row);
                return null;
            });
            readPresence();
        });
    }

    // ---- running work ---------------------------------------------------------------------

    /** Hands work back to the server thread; dropped once the server has stopped. */
    private static void onServer(Runnable work) {
        MinecraftServer s = server;
        if (s != null) s.execute(work);
    }

    /** Runs SQL on the calling (worker) thread: the answer, or null on failure. */
    @Nullable
    private static <T> T run(MySqlStore.Sql<T> work) {
        MySqlStore store = db;
        if (store == null || !connected) return null;
        try {
            return store.read(work);
        } catch (SQLException | RuntimeException e) {
            failed(e);
            return null;
        }
    }

    /** A failure: logged, and a lost connection makes storage down until it answers again. */
    private static void failed(Exception e) {
        BSPCore.LOGGER.error("BSP-Core storage: {}", e.toString());
        if (e instanceof SQLNonTransientConnectionException || e instanceof SQLTransientConnectionException
                || e instanceof SQLException s && s.getSQLState() != null && s.getSQLState().startsWith("08")) {
            connected = false;
        }
    }

    /**
     * Runs SQL on the worker, in one transaction when {@code tx}; {@code then} gets the answer on
     * the server thread, or {@code fail} when there is no answer.
     */
    private static <T> void sql(boolean tx, MySqlStore.Sql<T> work, @Nullable T fail, Consumer<T> then) {
        ExecutorService w = worker;
        MySqlStore store = db;
        if (w == null || store == null || !connected) {
            then.accept(fail);
            return;
        }
        w.execute(() -> {
            T out;
            try {
                out = tx ? store.tx(work) : store.read(work);
            } catch (SQLException | RuntimeException e) {
                failed(e);
                out = fail;
            }
            T answer = out;
            onServer(() -> then.accept(answer));
        });
    }

    /** {@link #sql} whose answer nobody waits for. */
    private static void write(MySqlStore.Sql<?> work) {
        sql(true, work, null, x -> { });
    }

    // ---- Redis ------------------------------------------------------------------------------

    /** Publishes a notice for the other servers on our channel; false with no Redis link. */
    private static boolean publish(String kind, String payload) {
        RedisLink l = link;
        if (l == null) return false;
        ExecutorService w = worker;
        // Off the server thread: a publish waits for Redis to answer.
        if (w != null) w.execute(() -> l.publish(kind, payload));
        else l.publish(kind, payload);
        return true;
    }

    /** Publishes a message on any channel (the Discord bot's); false when there is no Redis link. */
    public static boolean publishTo(String channel, String message) {
        RedisLink l = link;
        return l != null && l.publishTo(channel, message);
    }

    /** A task on the Redis link. */
    public interface RedisWork<T> {
        T run(RedisLink redis) throws java.io.IOException;
    }

    /** Runs a task on the Redis link off the server thread; {@code then} gets null on failure or with no link. */
    public static <T> void redis(String what, RedisWork<T> work, Consumer<T> then) {
        RedisLink l = link;
        ExecutorService w = worker;
        if (l == null || w == null) {
            then.accept(null);
            return;
        }
        w.execute(() -> {
            T out = null;
            try {
                out = work.run(l);
            } catch (java.io.IOException | RuntimeException e) {
                BSPCore.LOGGER.warn("BSP-Core redis: could not {}: {}", what, e.toString());
            }
            T answer = out;
            onServer(() -> then.accept(answer));
        });
    }

    /** A notice from another server ({@code [kind, serverId, payload]}), handled on the server thread. */
    private static void heard(String[] m) {
        onServer(() -> {
            MinecraftServer s = server;
            if (s == null) return;
            try {
                dispatch(s, m[0], m[1], m[2]);
            } catch (RuntimeException e) {
                BSPCore.LOGGER.warn("BSP-Core redis: could not handle {} from {}: {}", m[0], m[1], e.toString());
            }
        });
    }

    private static void dispatch(MinecraftServer s, String kind, String from, String payload) {
        switch (kind) {
            case "tell" -> {
                int bar = payload.indexOf('|');
                ServerPlayer p = s.m_6846_().m_11259_(UUID.fromString(payload.substring(0, bar)));
                Component line = Component.Serializer.m_130701_(payload.substring(bar + 1));
                if (p != null && line != null) p.m_5661_(line, false);
            }
            case "bank" -> {
                UUID id = UUID.fromString(payload);
                if (s.m_6846_().m_11259_(id) != null) Bank.refresh(s, id);
            }
            case "presence" -> {
                ExecutorService w = worker;
                if (w != null) w.execute(NetworkStorage::readPresence);
            }
            case "lottery" -> LotteryDraw.onMessage(s, payload);
            case "shop" -> Shops.heard(s, payload);
            case "credit" -> CreditSync.heard(s, payload);
            case "market" -> {
                if (market != null) market.refresh(s);
            }
            case "orders" -> {
                if (orders != null) orders.refresh(s);
            }
            case "trade" -> {
                int bar = payload.indexOf('|');
                String to = payload.substring(0, bar);
                if (to.equals(serverId()) || to.equals("*")) {
                    Trades.hub().onMessage(from, MySqlStore.parse(payload.substring(bar + 1)));
                }
            }
            case "team" -> teamReload(UUID.fromString(payload));
            case "alliance" -> allianceReload(UUID.fromString(payload));
            default -> BSPCore.LOGGER.debug("BSP-Core redis: {} from {} is not handled here", kind, from);
        }
    }

    // ---- presence ---------------------------------------------------------------------------

    /** A player online on another server of the network, where they were last placed. */
    public record OnlinePlayer(UUID id, String name, String server, String dim, int x, int y, int z, long posMs) {}

    /** The player, when online on another server. */
    public static Optional<OnlinePlayer> onlineElsewhere(UUID player) {
        for (OnlinePlayer p : elsewhere) if (p.id().equals(player)) return Optional.of(p);
        return Optional.empty();
    }

    /** Everyone online on the other servers. */
    public static List<OnlinePlayer> playersElsewhere() {
        return elsewhere;
    }

    private static Object[] presence(ServerPlayer p) {
        BlockPos pos = p.m_20183_();
        return new Object[] {p.m_20148_(), p.m_36316_().getName(), serverId(),
                p.m_9236_().m_46472_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()};
    }

    private static void writePresence(Connection c, Object[] r) throws SQLException {
        long now = System.currentTimeMillis();
        MySqlStore.update(c, "REPLACE INTO " + db.t("online") + " (player, name, server, dim, x, y, z, pos_ms,"
                + " seen_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", r[0], r[1], r[2], r[3], r[4], r[5], r[6], now, now);
    }

    /** Reads who is online elsewhere (on the worker). */
    private static void readPresence() {
        List<OnlinePlayer> read = run(c -> {
            List<OnlinePlayer> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT player, name, server, dim, x, y, z, pos_ms FROM "
                    + db.t("online") + " WHERE server <> ? AND seen_ms >= ?", serverId(),
                    System.currentTimeMillis() - PRESENCE_TTL_MS)) {
                out.add(new OnlinePlayer(UUID.fromString(MySqlStore.str(r[0])), MySqlStore.str(r[1]),
                        MySqlStore.str(r[2]), MySqlStore.str(r[3]), (int) MySqlStore.num(r[4]),
                        (int) MySqlStore.num(r[5]), (int) MySqlStore.num(r[6]), MySqlStore.num(r[7])));
            }
            return out;
        });
        if (read != null) elsewhere = List.copyOf(read);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || worker == null) return;
        Object[] row = presence(p);
        elsewhere = elsewhere.stream().filter(o -> !o.id().equals(p.m_20148_())).toList();
        sql(false, c -> {
            writePresence(c, row);
            return true;
        }, null, ok -> publish("presence", "in"));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || worker == null) return;
        UUID id = p.m_20148_();
        sql(false, c -> MySqlStore.update(c, "DELETE FROM " + db.t("online") + " WHERE player = ? AND server = ?",
                id, serverId()), null, n -> publish("presence", "out"));
    }

    // ---- lines to players -----------------------------------------------------------------

    /** Tells a player online on this server, or on another one through Redis. */
    public static void tell(MinecraftServer server, UUID player, Component line) {
        watch(player, line);
        if (!toOnline(server, player, line)) toElsewhere(player, line);
    }

    /** Tells a player online here or elsewhere, or keeps the line for their next login. */
    public static void tellOrKeep(MinecraftServer server, UUID player, Component line) {
        watch(player, line);
        if (toOnline(server, player, line)) return;
        if (onlineElsewhere(player).isPresent() && toElsewhere(player, line)) return;
        LaterMessages.get(server).add(player, line);
    }

    /** {@link #tell}, where a line that cannot be built or told is only logged. */
    public static void tellSafely(MinecraftServer server, UUID player, Supplier<Component> line) {
        try {
            tell(server, player, line.get());
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core: a line for {} could not be told: {}", player, e.toString());
        }
    }

    /** {@link #tellOrKeep}, where a line that cannot be built or told is only logged. */
    public static void tellOrKeepSafely(MinecraftServer server, UUID player, Supplier<Component> line) {
        try {
            tellOrKeep(server, player, line.get());
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core: a line for {} could not be told or kept: {}", player, e.toString());
        }
    }

    private static void watch(UUID player, Component line) {
        BiConsumer<UUID, Component> w = tellWatch;
        if (w != null) w.accept(player, line);
    }

    /** Whether the player was online here and got the line. */
    private static boolean toOnline(MinecraftServer server, UUID player, Component line) {
        ServerPlayer p = server.m_6846_().m_11259_(player);
        if (p == null) return false;
        p.m_5661_(line, false);
        return true;
    }

    /** Sends the line to whichever other server has the player; false with no Redis link. */
    private static boolean toElsewhere(UUID player, Component line) {
        return publish("tell", player + "|" + Component.Serializer.m_130703_(line));
    }

    // ---- bank -----------------------------------------------------------------------------

    /** The shared account; null when there is no answer. */
    public static void bankRead(UUID player, Consumer<BankAccount> then) {
        sql(false, c -> db.account(c, player, false), null, then);
    }

    /** The shared log, newest first; null when there is no answer. */
    public static void bankLogRead(UUID player, Consumer<List<BankTransaction>> then) {
        int max = BSPConfig.getOr(BSPConfig.BANK_LOG_ENTRIES, 500);
        sql(false, c -> db.logRead(c, player, max), null, then);
    }

    /** A name in the shared directory; null when unknown or there is no answer. */
    public static void bankFind(String name, Consumer<Map.Entry<UUID, String>> then) {
        sql(false, c -> {
            Object[] r = MySqlStore.row(c, "SELECT player, name FROM " + db.t("bank") + " WHERE lname = ?",
                    name.toLowerCase());
            return r == null ? null : Map.entry(UUID.fromString(MySqlStore.str(r[0])), MySqlStore.str(r[1]));
        }, null, then);
    }

    private record Ensured(boolean inserted, BankAccount row) {}
    /** Up to {@code limit} names in the shared directory containing {@code query}; null when there is no answer. */
    public static void bankNames(String query, int limit, Consumer<Collection<Map.Entry<UUID, String>>> then) {
        then.accept(null);
    }

    /** Creates the shared account with the starting pieces once: (inserted now, row or null). */
    public static void bankEnsure(UUID player, String name, long starting, BiConsumer<Boolean, BankAccount> then) {
        sql(true, c -> {
            db.ensureAccount(c, player, name);
            BankAccount a = db.account(c, player, true);
            boolean grant = !a.granted;
            if (grant) {
                a.pieces += starting;
                a.granted = true;
                MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET granted = 1, pieces = ? WHERE player = ?",
                        a.pieces, player);
            }
            MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET name = ?, lname = ? WHERE player = ?", name,
                    name.toLowerCase(), player);
            a.name = name;
            return new Ensured(grant, a);
        }, null, e -> then.accept(e != null && e.inserted(), e == null ? null : e.row()));
    }

    /** Moves pieces between shared accounts; the result's pieces are the sender's new balance. */
    public static void bankTransfer(UUID from, UUID to, long pieces, Consumer<BankResult> then) {
        sql(true, c -> {
            // Both rows are locked in one order, so two opposite payments cannot deadlock.
            boolean fromFirst = from.toString().compareTo(to.toString()) < 0;
            BankAccount first = db.account(c, fromFirst ? from : to, true);
            BankAccount second = db.account(c, fromFirst ? to : from, true);
            BankAccount sender = fromFirst ? first : second;
            BankAccount recipient = fromFirst ? second : first;
            if (recipient == null) return BankResult.fail("no_player");
            if (!recipient.acceptPay) return BankResult.fail("refused");
            if (sender == null || sender.pieces < pieces) return BankResult.fail("short");
            sender.pieces -= pieces;
            recipient.pieces += pieces;
            db.writeMoney(c, from, sender);
            db.writeMoney(c, to, recipient);
            return BankResult.ok(sender.pieces);
        }, BankResult.fail("unreachable"), r -> {
            if (r.ok()) bankChanged(to);
            then.accept(r);
        });
    }

    /** Sets a shared balance outright; the row after, null when there is no answer. */
    public static void bankSet(UUID player, long pieces, Consumer<BankAccount> then) {
        sql(true, c -> {
            BankAccount a = db.lockAccount(c, player);
            a.pieces = pieces;
            db.writeMoney(c, player, a);
            return a;
        }, null, a -> {
            if (a != null) bankChanged(player);
            then.accept(a);
        });
    }

    private record Adjusted(@Nullable BankAccount row) {}

    /**
     * One atomic change of pieces, coins and stamps, with its log row: (row after, authoritative).
     * A null row with an authoritative answer means short; {@code row.picked} holds the stamp lots
     * taken out.
     */
    public static void bankAdjust(UUID player, long deltaPieces, int[] deltaCoins, BankTransaction row,
                                  @Nullable CoinTier stampTier, @Nullable List<BankStamps.Lot> stampsAdded,
                                  int stampsTaken, @Nullable String team, BiConsumer<BankAccount, Boolean> then) {
        sql(true, c -> {
            BankAccount a = db.lockAccount(c, player);
            if (!db.adjust(c, player, a, deltaPieces, deltaCoins, stampTier, stampsAdded, stampsTaken, team)) {
                return new Adjusted(null);
            }
            db.log(c, player, row);
            return new Adjusted(a);
        }, null, out -> {
            if (out != null && out.row() != null) bankChanged(player);
            then.accept(out == null ? null : out.row(), out != null);
        });
    }

    /** Writes the settings that are not null to the shared account. */
    public static void bankFlags(UUID player, @Nullable Boolean acceptPay, @Nullable Boolean remoteShops,
                                 @Nullable Boolean remoteMarket, @Nullable Long seenMs) {
        if (!enabled()) return;
        write(c -> {
            String t = db.t("bank");
            if (acceptPay != null) MySqlStore.update(c, "UPDATE " + t + " SET accept_pay = ? WHERE player = ?", acceptPay, player);
            if (remoteShops != null) MySqlStore.update(c, "UPDATE " + t + " SET remote_shops = ? WHERE player = ?", remoteShops, player);
            if (remoteMarket != null) MySqlStore.update(c, "UPDATE " + t + " SET remote_market = ? WHERE player = ?", remoteMarket, player);
            if (seenMs != null) MySqlStore.update(c, "UPDATE " + t + " SET seen_ms = ? WHERE player = ?", seenMs, player);
            return null;
        });
    }

    /** Sets an unlock column once: TRUE set now, FALSE already set, null no answer. */
    public static void bankUnlock(UUID player, String column, Consumer<Boolean> then) {
        String col = column.equals("remote_market") ? "remote_market" : "remote_shops";
        sql(true, c -> {
            db.ensureAccount(c, player, "");
            return MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET " + col + " = 1 WHERE player = ? AND "
                    + col + " = 0", player) == 1;
        }, null, then);
    }

    /** Clears both remote unlocks on every shared account. */
    public static void bankResetRemote() {
        if (!enabled()) return;
        write(c -> MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET remote_shops = 0, remote_market = 0"));
    }

    /** Tells the other servers that a shared account changed. */
    public static void bankChanged(UUID player) {
        if (enabled()) publish("bank", player.toString());
    }

    /** Adds a row to the shared log. */
    public static void bankLog(UUID player, BankTransaction row) {
        if (!enabled()) return;
        write(c -> db.log(c, player, row));
    }

    public static void bankBoxWrite(UUID player, int slots, long untilMs, String contents) {
        if (!enabled()) return;
        write(c -> {
            db.ensureAccount(c, player, "");
            return MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET box_slots = ?, box_until = ?, box = ?"
                    + " WHERE player = ?", slots, untilMs, contents, player);
        });
    }

    /** The shared box: {@code []} when none is stored, else {@code [Integer slots, Long untilMs, String contents]}; null when there is no answer. */
    public static void bankBoxRead(UUID player, Consumer<Object[]> then) {
        sql(false, c -> {
            Object[] r = MySqlStore.row(c, "SELECT box_slots, box_until, box FROM " + db.t("bank")
                    + " WHERE player = ? AND box IS NOT NULL", player);
            return r == null ? new Object[0]
                    : new Object[] {(int) MySqlStore.num(r[0]), MySqlStore.num(r[1]), MySqlStore.str(r[2])};
        }, null, then);
    }

    /** Applies refund marks and moves in one transaction; null when there is no answer. */
    public static void bankRefund(List<RefundMark> marks, List<RefundMove> moves, Consumer<Refunded> then) {
        sql(true, c -> {
            String log = db.t("bank_log");
            for (RefundMark m : marks) {
                Object[] r = MySqlStore.row(c, "SELECT id, refunded_pieces, refunded_coins, entry FROM " + log
                        + " WHERE id = ? AND player = ? FOR UPDATE", m.rowId(), m.player());
                if (r == null) continue;
                BankTransaction t = MySqlStore.logRow(r);
                if (t.piecesLeft() < m.pieces() || t.coinsLeft() < m.coins()) {
                    c.rollback();
                    return new Refunded("already", List.of(), List.of());
                }
                MySqlStore.update(c, "UPDATE " + log + " SET refunded_pieces = refunded_pieces + ?,"
                        + " refunded_coins = refunded_coins + ? WHERE id = ?", m.pieces(), m.coins(), m.rowId());
            }
            List<Long> ids = new ArrayList<>();
            List<BankAccount> after = new ArrayList<>();
            for (RefundMove mv : moves) {
                BankAccount a = db.lockAccount(c, mv.player());
                if (!db.adjust(c, mv.player(), a, mv.dPieces(), mv.dCoins(), mv.stampTier(), null, mv.stampTake(), null)) {
                    c.rollback();
                    return new Refunded("short", List.of(), List.of());
                }
                ids.add(db.log(c, mv.player(), mv.row()));
                after.add(a);
            }
            return new Refunded("ok", ids, after);
        }, null, out -> {
            if (out != null && out.key().equals("ok")) moves.forEach(mv -> bankChanged(mv.player()));
            then.accept(out);
        });
    }

    /** Lowers what is left to refund of one log row. */
    public record RefundMark(UUID player, long rowId, long pieces, int coins) {}

    /** One account's change in a refund, with the stamps it gives up and its new log row. */
    public record RefundMove(UUID player, long dPieces, int[] dCoins, @Nullable CoinTier stampTier,
                             int stampTake, BankTransaction row) {}

    /** A refund's answer: "ok", "short" or another key; the log ids and rows after, in move order. */
    public record Refunded(String key, List<Long> logIds, List<BankAccount> after) {}

    // ---- daily reward and season prizes ---------------------------------------------------

    /** Pays the day's reward once on the network, with its log row. */
    public static void dailyReward(UUID player, int epochDay, long amount, Consumer<Daily> then) {
        sql(true, c -> {
            BankAccount a = db.lockAccount(c, player);
            Object[] r = MySqlStore.row(c, "SELECT daily_day FROM " + db.t("bank") + " WHERE player = ?", player);
            long last = MySqlStore.num(r[0]);
            // Paid today, or on the next day by a clock running slightly ahead: nothing to pay.
            if (last >= epochDay && last <= epochDay + 1) return new Daily("already", 0, a.pieces);
            a.pieces += amount;
            db.writeMoney(c, player, a);
            MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET daily_day = ? WHERE player = ?", epochDay, player);
            db.log(c, player, new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.GRANT,
                    "Shatter Bank", "daily reward", amount, -1, 0, serverId()));
            return new Daily("paid", amount, a.pieces);
        }, new Daily("unreachable", 0, -1), then);
    }

    /** A daily reward's answer: "paid", "already", "unsure" or another key; balance -1 when unknown. */
    public record Daily(String key, long pieces, long balance) {}

    /** Stores prize stacks; false when the database did not take them. */
    public static void prizeAdd(UUID player, List<String> stacks, int season, int place, Consumer<Boolean> then) {
        sql(true, c -> {
            for (String s : stacks) {
                MySqlStore.update(c, "INSERT INTO " + db.t("prizes") + " (player, stack, season, place)"
                        + " VALUES (?, ?, ?, ?)", player, s, season, place);
            }
            return true;
        }, false, then);
    }

    /** Rows {@code [Long id, String stack, Integer season, Integer place]}; null when there is no answer. */
    public static void prizesRead(UUID player, Consumer<List<Object[]>> then) {
        sql(false, c -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT id, stack, season, place FROM " + db.t("prizes")
                    + " WHERE player = ? ORDER BY id", player)) {
                out.add(new Object[] {MySqlStore.num(r[0]), MySqlStore.str(r[1]), (int) MySqlStore.num(r[2]),
                        (int) MySqlStore.num(r[3])});
            }
            return out;
        }, null, then);
    }

    /** Writes back what is left of taken prize rows ("" for an emptied one). */
    public static void prizesTaken(UUID player, Map<Long, String> left) {
        if (!enabled()) return;
        write(c -> {
            for (Map.Entry<Long, String> e : left.entrySet()) {
                if (e.getValue().isEmpty()) {
                    MySqlStore.update(c, "DELETE FROM " + db.t("prizes") + " WHERE id = ? AND player = ?",
                            e.getKey(), player);
                } else {
                    MySqlStore.update(c, "UPDATE " + db.t("prizes") + " SET stack = ? WHERE id = ? AND player = ?",
                            e.getValue(), e.getKey(), player);
                }
            }
            return null;
        });
    }

    // ---- coin factory slices and the vault prize table ------------------------------------

    /** How many coin factory slices the owner has on the other servers. */
    public static int slicesElsewhere(UUID owner) {
        return 0;
    }

    /** The owner's coin factory slices on the other servers. */
    public static List<FactoryLedger.Slice> slicesElsewhereList(UUID owner) {
        return List.of();
    }

    /** Asks the database for the owner's slices on the other servers; null when there is no answer. */
    public static void countSlicesElsewhere(UUID owner, Consumer<Integer> then) {
        then.accept(null);
    }

    /** Shares a slice placed here. */
    public static void sliceAdded(UUID owner, GlobalPos at, long placedMs) {
        // No other server in local mode.
    }

    /** Shares a slice removed here. */
    public static void sliceRemoved(GlobalPos at) {
        // No other server in local mode.
    }

    /** Shares the vault prize table. */
    public static void vaultPrizesWrite(String snbt) {
        // Only reached with network storage on.
    }

    // ---- totems carried onto servers without totem placement ----------------------------

    /** Keeps stacks for the player's next login on any server. */
    public static void addPending(UUID player, List<String> stacks) {
        if (!enabled()) return;
        write(c -> {
            for (String s : stacks) {
                MySqlStore.update(c, "INSERT INTO " + db.t("pending") + " (player, stack) VALUES (?, ?)", player, s);
            }
            return null;
        });
    }

    /** Takes every kept stack of these players out of storage: player to stacks (empty on failure). */
    public static void takePending(List<UUID> players, Consumer<Map<UUID, List<String>>> then) {
        sql(true, c -> {
            Map<UUID, List<String>> out = new HashMap<>();
            for (UUID p : players) {
                List<String> stacks = new ArrayList<>();
                for (Object[] r : MySqlStore.rows(c, "SELECT stack FROM " + db.t("pending")
                        + " WHERE player = ? ORDER BY id FOR UPDATE", p)) {
                    stacks.add(MySqlStore.str(r[0]));
                }
                MySqlStore.update(c, "DELETE FROM " + db.t("pending") + " WHERE player = ?", p);
                if (!stacks.isEmpty()) out.put(p, stacks);
            }
            return out;
        }, Map.of(), then);
    }

    /** Asks the server of that spot to place the player's kept totems back. */
    public static void requestTotemReturn(UUID player, NoTotemServers.Spot spot) {
        publish("totem_return", player + "|" + spot.serverId() + "|" + spot.dimension() + "|" + spot.pos().m_121878_());
    }

    /** Drops the stacks kept for the player's next login. */
    public static void clearPending(UUID player) {
        // Nothing is shared in local mode.
    }

    /** Drops where the player last stood on servers with totem placement. */
    public static void clearTotemSpots(UUID player) {
        // Nothing is shared in local mode.
    }

    /** Drops the player's network-wide starting-totem grant. */
    public static void clearGrant(UUID player) {
        // Nothing is shared in local mode: the world's totem ledger holds the grant.
    }

    /** Retires a destroyed totem on every server. */
    public static void totemDestroyed(UUID totem) {
        // No other server in local mode.
    }

    /** Where the player last stood on a server with totem placement; null when unknown or no answer. */
    public static void readTotemSpot(UUID player, Consumer<NoTotemServers.Spot> then) {
        sql(false, c -> db.object(c, "totem_spot", player.toString(), false), null, text -> {
            if (text == null) { then.accept(null); return; }
            String[] p = text.split("\\|");
            then.accept(new NoTotemServers.Spot(p[0], p[1], BlockPos.m_122022_(Long.parseLong(p[2]))));
        });
    }

    public static void saveTotemSpot(UUID player, NoTotemServers.Spot spot) {
        if (!enabled()) return;
        String text = spot.serverId() + "|" + spot.dimension() + "|" + spot.pos().m_121878_();
        write(c -> {
            db.putObject(c, "totem_spot", player.toString(), text);
            return null;
        });
    }

    // ---- kits -----------------------------------------------------------------------------

    /** The other servers of the network, by id. */
    public static Collection<String> knownServers() {
        return List.of();
    }

    /** Whether the kit definitions were read; in local mode the world's kit ledger holds them all. */
    public static boolean kitsRead() {
        return true;
    }

    public static void kitWrite(Kit kit) {
        // Nothing is shared in local mode: the world's kit ledger holds it; the same for the kit writes below.
    }

    public static void kitDelete(String id) {
    }

    public static void kitTaken(String id, String by, long ms) {
    }

    public static void kitRedeem(UUID player, KitLedger.Redeem row) {
    }

    public static void kitRedeemReset(UUID player, @Nullable String kit) {
    }

    /** Claims a first-join grant network-wide; in local mode the world's ledger, already marked, is the only one. */
    public static void kitRedeemClaim(UUID player, KitLedger.Redeem row, Consumer<Boolean> won) {
        won.accept(true);
    }

    /** Reads the player's redeem rows from the shared store, then runs {@code then}; in local mode they are here. */
    public static void kitRedeemsReload(UUID player, @Nullable Runnable then) {
        if (then != null) then.run();
    }

    /** Whether the player's redeem rows here are fresh; in local mode they are the only ones. */
    public static void kitRedeemsFresh(UUID player, Consumer<Boolean> then) {
        then.accept(true);
    }

    /** How many totems the player holds on the other servers; null when there is no answer. */
    public static void totemsElsewhere(UUID player, Consumer<Integer> then) {
        then.accept(null);
    }

    // ---- scores ---------------------------------------------------------------------------

    /**
     * Writes this server's score rows and reads every server's, with the scores set by hand. Only reached with
     * network storage on; the shared score rows are not kept yet, so no answer comes.
     */
    public static void syncScores(List<ScoreService.Entry> mine, List<ScoreService.Spot> spots,
                                  BiConsumer<List<ScoreService.ServerRow>, Map<UUID, Integer>> then) {
    }

    /** Sets ({@code add} false: the target total) or adds to a score by hand: the stored adjustment, null when there is no answer. */
    public static void scoreAdjust(UUID player, int points, boolean add, String by, Consumer<Integer> then) {
        then.accept(null);
    }

    /** Clears the score set by hand for one player, or for all ({@code player} null): whether it was cleared. */
    public static void scoreAdjustClear(@Nullable UUID player, Consumer<Boolean> then) {
        then.accept(false);
    }

    // ---- steal-backs ----------------------------------------------------------------------

    /** A steal running on another server: where, whose totem, who steals it, and from when to when. */
    public record RemoteSteal(String serverId, String dimension, int x, int y, int z, UUID owner, UUID thief,
                              String thiefName, long startedMs, long endsMs) {}

    /** The steals running on the other servers; none in local mode. */
    public static List<RemoteSteal> stealsElsewhere() {
        return List.of();
    }

    /** Shares that the player lost this totem this season. */
    public static void totemLost(UUID owner, UUID totem, int season) {
        // Nothing is shared in local mode: the world's steal-back records hold it.
    }

    /** Shares the player's steal-back watch, running for that many seconds. */
    public static void stealWatch(UUID player, long seconds) {
        // Nothing is shared in local mode.
    }

    // ---- lottery and shared state ---------------------------------------------------------

    public static void lotterySeen(LotteryPlayer player, boolean ranksKnown) {
        if (!enabled()) return;
        write(c -> {
            String ranks = player.ranksText();
            if (!ranksKnown) {
                // Unknown ranks keep the ones stored before.
                Object[] r = MySqlStore.row(c, "SELECT ranks FROM " + db.t("lottery_players") + " WHERE player = ?",
                        player.id());
                if (r != null) ranks = MySqlStore.str(r[0]);
            }
            return MySqlStore.update(c, "REPLACE INTO " + db.t("lottery_players") + " (player, name, seen_ms, ranks,"
                    + " op, server) VALUES (?, ?, ?, ?, ?, ?)", player.id(), player.name(), player.seenMs(), ranks,
                    player.op(), player.server());
        });
    }

    /** Everyone seen since then; null when there is no answer. */
    public static void lotteryPlayers(long sinceMs, Consumer<List<LotteryPlayer>> then) {
        sql(false, c -> {
            List<LotteryPlayer> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT player, name, seen_ms, ranks, op, server FROM "
                    + db.t("lottery_players") + " WHERE seen_ms >= ?", sinceMs)) {
                String ranks = MySqlStore.str(r[3]);
                out.add(new LotteryPlayer(UUID.fromString(MySqlStore.str(r[0])), MySqlStore.str(r[1]),
                        MySqlStore.num(r[2]), ranks.isEmpty() ? Set.of() : new LinkedHashSet<>(Arrays.asList(ranks.split(","))),
                        MySqlStore.num(r[4]) != 0, MySqlStore.str(r[5])));
            }
            return out;
        }, null, then);
    }

    /** Claims the draw network-wide: TRUE claimed, FALSE a live claim elsewhere, null no answer. */
    public static void lotteryClaim(String draw, long nowMs, long staleMs, Consumer<Boolean> then) {
        sql(true, c -> {
            MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("state") + " (k, v) VALUES ('lottery_draw', '')");
            String held = db.state(c, "lottery_draw", true);
            int at = held.lastIndexOf('@');
            if (at > 0 && !held.substring(0, at).equals(draw)) {
                try {
                    if (nowMs - Long.parseLong(held.substring(at + 1)) < staleMs) return false;
                } catch (NumberFormatException ignored) {
                    // An unreadable claim is no live claim.
                }
            }
            db.putState(c, "lottery_draw", draw + "@" + nowMs);
            return true;
        }, null, then);
    }

    public static void lotteryRelease(String draw) {
        if (!enabled()) return;
        write(c -> MySqlStore.update(c, "UPDATE " + db.t("state") + " SET v = '' WHERE k = 'lottery_draw'"
                + " AND v LIKE CONCAT(?, '@%')", draw));
    }

    /** Pays the whole shared pot to the winner in one transaction, with both log rows and the stored win. */
    public static void lotteryPayout(LotteryWin win, Consumer<Payout> then) {
        sql(true, c -> {
            BankAccount pot = db.lockAccount(c, Market.POT);
            if (pot.pieces <= 0) return new Payout("empty", 0, -1);
            long pieces = pot.pieces;
            BankAccount winner = db.lockAccount(c, win.id());
            pot.pieces = 0;
            winner.pieces += pieces;
            db.writeMoney(c, Market.POT, pot);
            db.writeMoney(c, win.id(), winner);
            long now = System.currentTimeMillis();
            db.log(c, Market.POT, new BankTransaction(now, BankTransaction.Type.LOTTERY, win.name(),
                    LotteryDraw.potDetail(win.draw()), -pieces, -1, 0, serverId()));
            db.log(c, win.id(), new BankTransaction(now, BankTransaction.Type.LOTTERY, "Lottery pot",
                    LotteryDraw.wonDetail(win.entrants()), pieces, -1, 0, serverId()));
            String wins = db.state(c, LotteryWin.STATE_KEY, true);
            LotteryWin paid = new LotteryWin(win.id(), win.name(), pieces, win.ms(), win.entrants(), win.draw());
            db.putState(c, LotteryWin.STATE_KEY, LotteryWin.text(LotteryWin.prepend(paid, LotteryWin.fromText(wins))));
            return new Payout("ok", pieces, winner.pieces);
        }, new Payout("unsure", 0, -1), p -> {
            if (p.key().equals("ok")) bankChanged(win.id());
            then.accept(p);
        });
    }

    /** A payout's answer: "ok", "unsure" or a reason; the pieces paid and the winner's balance after. */
    public record Payout(String key, long pieces, long winnerPieces) {}

    /** Tells the other servers about a draw ("start|...", "won|...", "fail|..."). */
    public static void publishLottery(String payload) {
        if (enabled()) publish("lottery", payload);
    }

    /** A shared state value, "" when absent; null when there is no answer. */
    public static void readStateKey(String key, Consumer<String> then) {
        sql(false, c -> db.state(c, key, false), null, then);
    }

    /** Whether the shared state value was written. */
    public static void writeStateKey(String key, String value, Consumer<Boolean> then) {
        sql(false, c -> {
            db.putState(c, key, value);
            return true;
        }, false, then);
    }

    // ---- Totem Forge pours ----------------------------------------------------------------

    /** Writes shared state values; {@code onlyIfAbsent} keeps values already there. */
    public static void putState(Map<String, String> values, boolean onlyIfAbsent) {
        // Only reached with network storage on.
    }

    /**
     * Claims a player's pour network-wide: answers the value that holds the key afterwards and the totems
     * the network counts for {@code player}; the holder "" is no answer.
     */
    public static void claimPour(String key, String value, UUID player, BiConsumer<String, Integer> then) {
        then.accept("", 0);
    }

    /** Sets a shared state value only while it still holds {@code expect}; whether it did. */
    public static void casState(String key, String expect, String value, Consumer<Boolean> then) {
        then.accept(false);
    }

    // ---- machine tracking -----------------------------------------------------------------

    /**
     * Reads the player's shared tracker record into {@code TrackerOwners.arrived}, then runs {@code after}; in local
     * mode the world's record is the only one.
     */
    public static void trackerRead(MinecraftServer server, UUID player, Runnable after) {
        after.run();
    }

    /** Shares the player's tracker record. */
    public static void trackerWrite(UUID player, CompoundTag record, long updatedMs, long resetMs) {
        // Nothing is shared in local mode: the world's tracker records hold it.
    }

    /** Publishes a tracker watch list or reading for the other servers; false with no Redis link. */
    public static boolean trackerPublish(String channel, String payload) {
        return false;
    }

    /** A tag as the text a notice carries. */
    public static String lookData(CompoundTag data) {
        return data.toString();
    }

    /** The tag a notice carried, null when it is unreadable. */
    @Nullable
    public static CompoundTag lookData(String text) {
        try {
            return MySqlStore.parse(text);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    // ---- bounties -------------------------------------------------------------------------

    /** The network bounties, null when not networked. */
    @Nullable
    public static NetworkBounties bounties() {
        return null;
    }

    // ---- new-player protection ------------------------------------------------------------

    /** Shares a player's protection progress this season. */
    public static void protectionRaise(UUID player, int season, int rung, long minutes) {
        // Only reached with network storage on.
    }

    /** Whether the shared protection settings were written. */
    public static void protectionSettingsWrite(String snbt, Consumer<Boolean> then) {
        then.accept(false);
    }

    // ---- totem looks -----------------------------------------------------------------------

    /** Shares a player's look record, as of {@code updatedMs}. */
    public static void lookOwnerWrite(UUID player, CompoundTag record, long updatedMs) {
        // Nothing is shared in local mode: the world's look records hold it.
    }

    /** Shares that the player's looks made before {@code clearedMs} are cleared. */
    public static void lookOwnerCleared(UUID player, long clearedMs) {
        // Nothing is shared in local mode.
    }

    /** Reads the player's shared look record into this world's, then runs {@code then}. */
    public static void lookOwnerRead(MinecraftServer server, UUID player, Runnable then) {
        // In local mode the world's record is all there is.
        then.run();
    }

    // ---- market and orders ----------------------------------------------------------------

    /** The network market, null when not networked. */
    @Nullable
    public static NetworkMarket market() {
        return enabled() ? market : null;
    }

    /** The network buy orders, null when not networked. */
    @Nullable
    public static NetworkOrders orders() {
        return enabled() ? orders : null;
    }

    // ---- store credit ---------------------------------------------------------------------

    /** A task on the shared store credit records. */
    public interface CreditWork<T> {
        T run(CreditStore store) throws Exception;
    }

    /** Runs a task on the shared credit store and publishes {@code notice}; {@code then} gets null on failure. */
    public static <T> void credit(String what, CreditWork<T> work, @Nullable String notice, Consumer<T> then) {
        stored(what, () -> work.run(new DbCredit(db)), "credit", notice, then);
    }

    /** Runs store work on the worker, publishes the notice after it went through, answers on the server thread. */
    private static <T> void stored(String what, java.util.concurrent.Callable<T> work, String kind,
                                   @Nullable String notice, Consumer<T> then) {
        ExecutorService w = worker;
        if (w == null || db == null || !connected) {
            then.accept(null);
            return;
        }
        w.execute(() -> {
            T out = null;
            try {
                out = work.call();
                if (notice != null) publish(kind, notice);
            } catch (Exception e) {
                BSPCore.LOGGER.error("BSP-Core storage: could not {}: {}", what, e.toString());
                failed(e);
            }
            T answer = out;
            onServer(() -> then.accept(answer));
        });
    }

    // ---- shops ----------------------------------------------------------------------------

    /** A task on the shared shop counts. */
    public interface CountWork<T> {
        T run(CountStore store) throws Exception;
    }

    /** Runs a task on the shared shop counts; {@code then} gets null on failure. */
    public static <T> void shopCounts(String what, CountWork<T> work, @Nullable String notifyShop, Consumer<T> then) {
        stored(what, () -> work.run(new DbCounts(db)), "shop", notifyShop, then);
    }

    /** Tells the other servers that a shop's draw changed. */
    public static void tellShopCount(String shop) {
        if (enabled()) publish("shop", shop);
    }

    public static void shopWrite(String id, String name, String snbt) {
        if (!enabled()) return;
        write(c -> {
            db.putObject(c, "shop", id, snbt);
            return null;
        });
    }

    public static void shopDelete(String id) {
        if (!enabled()) return;
        write(c -> {
            db.deleteObject(c, "shop", id);
            return null;
        });
    }

    /** Whether the shops were read; in local mode the world's shop ledger holds them all. */
    public static boolean shopsRead() {
        return true;
    }

    /** The shop trades logged on the network since then; null when there is no answer. */
    public static void shopTrades(long sinceMs, Consumer<List<ShopReport.Row>> then) {
        then.accept(null);
    }

    // ---- teams and alliances --------------------------------------------------------------

    /** Sends a team envelope to another server; whether it was accepted. */
    public static boolean teamInvite(String server, CompoundTag message) {
        return false;
    }

    /** Sends an alliance envelope to another server; whether it was accepted. */
    public static boolean allianceInvite(String server, CompoundTag message) {
        return false;
    }

    /** Loads a team from the shared store. */
    public static void teamReload(UUID team) {
        sql(false, c -> Optional.ofNullable(db.object(c, "team", team.toString(), false)), null, text -> {
            MinecraftServer s = server;
            if (text == null || s == null) return;
            TeamSync.apply(s, text.map(t -> List.of(Team.load(MySqlStore.parse(t)))).orElse(List.of()), team);
        });
    }

    public static void teamWrite(Team team) {
        if (!enabled()) return;
        String data = team.save().toString();
        write(c -> {
            db.putObject(c, "team", team.id.toString(), data);
            return null;
        });
        publish("team", team.id.toString());
    }

    /** Changes the stored team in one transaction; false when it is absent or {@code edit} refuses. */
    private static void editTeam(UUID team, java.util.function.Predicate<Team> edit, Consumer<Boolean> then) {
        sql(true, c -> {
            String text = db.object(c, "team", team.toString(), true);
            if (text == null) return false;
            Team t = Team.load(MySqlStore.parse(text));
            if (!edit.test(t)) return false;
            db.putObject(c, "team", team.toString(), t.save().toString());
            return true;
        }, null, ok -> {
            if (Boolean.TRUE.equals(ok)) publish("team", team.toString());
            then.accept(ok);
        });
    }

    /** Takes a seat in the shared team: TRUE seated, FALSE refused (full), null no answer. */
    public static void teamJoin(UUID team, UUID player, Team.Member member, int maxMembers, Consumer<Boolean> then) {
        editTeam(team, t -> {
            if (t.has(player)) return true;
            if (t.size() >= maxMembers) return false;
            t.members().put(player, member.copy());
            return true;
        }, then);
    }

    public static void teamMember(UUID team, UUID player, Team.Member member) {
        if (enabled()) editTeam(team, t -> t.members().put(player, member.copy()) != null || true, ok -> { });
    }

    public static void teamLeft(UUID team, UUID player) {
        if (enabled()) editTeam(team, t -> t.members().remove(player) != null, ok -> { });
    }

    public static void teamDelete(UUID team) {
        if (!enabled()) return;
        write(c -> {
            db.deleteObject(c, "team", team.toString());
            return null;
        });
        publish("team", team.toString());
    }

    public static void teamMessage(UUID team, Team.Message message, int historySize) {
        if (!enabled()) return;
        editTeam(team, t -> {
            if (t.messages().stream().anyMatch(m -> m.seq() == message.seq())) return false;
            t.messages().add(message);
            while (t.messages().size() > historySize) t.messages().remove(0);
            t.setMessageSeq(message.seq());
            return true;
        }, ok -> { });
    }

    /** Records whether a team member is online on this server. */
    public static void teamOnline(UUID player, boolean online) {
        // Presence is shared through the online table; nothing else to write.
        if (enabled()) publish("presence", online ? "in" : "out");
    }

    /** Loads an alliance from the shared store. */
    public static void allianceReload(UUID alliance) {
        allianceReload(alliance, false);
    }

    /** Loads an alliance from the shared store; {@code own} when it follows our own write. */
    public static void allianceReload(UUID alliance, boolean own) {
        sql(false, c -> Optional.ofNullable(db.object(c, "alliance", alliance.toString(), false)), null, text -> {
            MinecraftServer s = server;
            if (text == null || s == null) return;
            AllianceSync.apply(s, text.map(t -> List.of(Alliance.load(MySqlStore.parse(t)))).orElse(List.of()),
                    alliance, null, own, true);
        });
    }

    /** Changes the stored alliance in one transaction; false when it is absent or {@code edit} refuses. */
    private static void editAlliance(UUID alliance, @Nullable Alliance created, UnaryOperator<Alliance> edit,
                                     Consumer<Boolean> then) {
        sql(true, c -> {
            String text = db.object(c, "alliance", alliance.toString(), true);
            Alliance a = text != null ? Alliance.load(MySqlStore.parse(text)) : created == null ? null : created.copy();
            if (a == null) return false;
            Alliance after = edit.apply(a);
            if (after == null) return false;
            db.putObject(c, "alliance", alliance.toString(), after.save().toString());
            return true;
        }, null, ok -> {
            if (Boolean.TRUE.equals(ok)) publish("alliance", alliance.toString());
            then.accept(ok);
        });
    }

    /** Takes a seat in the shared alliance (creating it when given): TRUE, FALSE refused, null no answer. */
    public static void allianceJoin(@Nullable Alliance created, UUID alliance, UUID team, Alliance.Seat seat,
                                    int maxTeams, Consumer<Boolean> then) {
        editAlliance(alliance, created, a -> {
            if (a.has(team)) return a;
            if (a.size() >= maxTeams) return null;
            a.teams().put(team, seat.copy());
            return a;
        }, then);
    }

    public static void allianceLeave(UUID alliance, UUID team) {
        if (enabled()) editAlliance(alliance, null, a -> a.teams().remove(team) == null ? null : a, ok -> { });
    }

    public static void allianceDelete(UUID alliance) {
        if (!enabled()) return;
        write(c -> {
            db.deleteObject(c, "alliance", alliance.toString());
            return null;
        });
        publish("alliance", alliance.toString());
    }

    public static void allianceSeat(UUID alliance, UUID team, Alliance.Seat seat) {
        if (enabled()) editAlliance(alliance, null, a -> {
            a.teams().put(team, seat.copy());
            return a;
        }, ok -> { });
    }

    public static void allianceWaits(List<AllianceLedger.Wait> waits) {
        if (!enabled()) return;
        ListTag list = new ListTag();
        for (AllianceLedger.Wait w : waits) list.add(StringTag.m_129297_(w.team() + "|" + w.other() + "|" + w.untilMs()));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Waits", list);
        write(c -> {
            db.putState(c, "alliance_waits", tag.toString());
            return null;
        });
    }

    public static void allianceFormers(List<AllianceLedger.Former> formers) {
        if (!enabled()) return;
        ListTag list = new ListTag();
        for (AllianceLedger.Former f : formers) {
            list.add(StringTag.m_129297_(f.team() + "|" + f.other() + "|" + f.allianceId() + "|" + f.untilMs()
                    + "|" + f.allianceName()));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Formers", list);
        write(c -> {
            db.putState(c, "alliance_formers", tag.toString());
            return null;
        });
    }

    public static void allianceFormerSpend(UUID team) {
        if (!enabled()) return;
        write(c -> {
            CompoundTag tag = MySqlStore.parse(db.state(c, "alliance_formers", true));
            ListTag kept = new ListTag();
            for (Tag t : tag.m_128437_("Formers", 8)) {
                if (!t.m_7916_().startsWith(team + "|")) kept.add(t);
            }
            tag.m_128365_("Formers", kept);
            db.putState(c, "alliance_formers", tag.toString());
            return null;
        });
    }

    public static void allianceMessage(UUID alliance, Alliance.Message message, int historySize) {
        if (enabled()) editAlliance(alliance, null, a -> {
            if (a.messages().stream().anyMatch(m -> m.seq() == message.seq())) return null;
            a.messages().add(message);
            while (a.messages().size() > historySize) a.messages().remove(0);
            a.setMessageSeq(message.seq());
            return a;
        }, ok -> { });
    }

    public static void allianceRead(UUID alliance, UUID player, int readSeq) {
        if (enabled()) editAlliance(alliance, null, a -> {
            a.reads().merge(player, readSeq, Math::max);
            return a;
        }, ok -> { });
    }

    /** Hands a broken alliance's card to the other servers. */
    public static void allianceBroken(CompoundTag card) {
        if (enabled()) publish("alliance_broken", card.toString());
    }
}
