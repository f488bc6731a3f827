package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.PlayerReset;
import com.tortavik.bsp_core.admin.PlayerResetRow;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.bank.PrizeBox;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonReset;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.NetworkBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.credit.CreditSync;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.kit.KitSync;
import com.tortavik.bsp_core.looks.LookOwners;
import com.tortavik.bsp_core.lottery.LotteryDraw;
import com.tortavik.bsp_core.lottery.LotteryPlayer;
import com.tortavik.bsp_core.lottery.LotteryWin;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.NetworkMarket;
import com.tortavik.bsp_core.market.NetworkOrders;
import com.tortavik.bsp_core.market.OrderLedger;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.CountStore;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.ShopReport;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.AllianceSync;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.TeamSync;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.NewPlayerProtection;
import com.tortavik.bsp_core.totem.NoTotemServers;
import com.tortavik.bsp_core.totem.StealBacks;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemWipe;
import com.tortavik.bsp_core.tracking.TrackerOwners;
import com.tortavik.bsp_core.tracking.TrackerRecord;
import com.tortavik.bsp_core.tracking.TrackerRelay;
import com.tortavik.bsp_core.trade.Trades;
import com.tortavik.bsp_core.vault.VaultPrizes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
import net.minecraft.world.item.ItemStack;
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
    @Nullable private static NetworkBounties bounties;
    /** Whether the shared kit definitions and shops were read since the start. */
    private static volatile boolean kitsRead, shopsRead;
    /** The other servers of the network, as last read. */
    private static volatile List<String> servers = List.of();
    /** The coin factory slices on the other servers, by owner, as last read. */
    private static volatile Map<UUID, List<FactoryLedger.Slice>> slices = Map.of();
    /** The steals running on the other servers, as last read. */
    private static volatile List<RemoteSteal> steals = List.of();
    /** The players online on the other servers, as last read. */
    private static volatile List<OnlinePlayer> elsewhere = List.of();
    private static int ticks;

    /** How often (ticks) a down database is tried again and presence is read. */
    private static final int CHECK_TICKS = 100;
    /** How often (ticks) the shared shop counts are swept. */
    private static final int SWEEP_TICKS = 1200;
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

    /** Configured with Redis, whose link is not listening: the other servers would not hear of changes. */
    public static boolean redisDown() {
        return countsWanted() && BSPConfig.getOr(BSPConfig.REDIS_ENABLED, false) && !redisOn();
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
            bounties = new NetworkBounties(new DbBounties(store), worker, NetworkStorage::onServer,
                    () -> publish("bounties", "changed"), BountyLedger::get, id -> {
                        if (market != null) market.refreshBox(id);
                    });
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
                // What was kept here while the database was away goes up now, and what the others
                // shared comes in.
                onServer(() -> {
                    if (server != null) joined(server);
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

    /**
     * Once connected: what this server kept while the database was away goes up (prizes, steal-backs,
     * its coin factory slices, its shop counts once), and what the network shares comes in (kits, shops,
     * market lots, buy orders, bounties, the vault prize table, protection, steal-back watches, slices).
     */
    private static void joined(MinecraftServer s) {
        PrizeBox.uploadWaiting(s);
        StealBacks.pushLosses(s);
        LookOwners.get(s).pushAll();
        TrackerOwners.get(s).pushAll();
        seasonRead(s, "the network");
        playerResetsRead(s, null);
        kitsReadAll(s);
        shopsReadAll(s);
        Shops.moveCountsOnce(s, serverId());
        if (market != null) market.refresh(s);
        if (orders != null) orders.refresh(s);
        if (bounties != null) bounties.refresh(s);
        vaultPrizesRead(s);
        protectionRead(s, "all");
        stealBacksRead(s);
        stealsRead();
        List<Object[]> mine = new ArrayList<>();
        FactoryLedger.get(s).allWithTimes().forEach((owner, at) -> at.forEach((pos, ms) -> {
            FactoryLedger.Slice slice = FactoryLedger.Slice.of(ms, serverId(), pos);
            mine.add(new Object[] {serverId(), slice.dimension(), slice.pos(), owner, ms});
        }));
        sql(true, c -> {
            MySqlStore.update(c, "DELETE FROM " + db.t("factory_slices") + " WHERE server = ?", serverId());
            for (Object[] r : mine) insertSlice(c, r);
            return true;
        }, null, ok -> slicesRead());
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
        bounties = null;
        server = null;
        connected = false;
        kitsRead = false;
        shopsRead = false;
        elsewhere = List.of();
        servers = List.of();
        slices = Map.of();
        steals = List.of();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || worker == null || ++ticks % CHECK_TICKS != 0) return;
        MinecraftServer s = event.getServer();
        // Store credit changed on the other servers comes in.
        if (connected) CreditSync.catchUp(s);
        // Empty shared shop counts are dropped every minute, as the market's and bounties' sweeps run.
        if (connected && ticks % SWEEP_TICKS == 0) Shops.sweep(s);
        List<Object[]> here = new ArrayList<>();
        for (ServerPlayer p : s.m_6846_().m_11314_()) here.add(presence(p));
        worker.execute(() -> {
            if (!connected) connect();
            if (!connected) return;
            run(c -> {
                for (Object[] row : here) writePresence(c, row);
                db.putObject(c, "server", serverId(), "");
                return null;
            });
            readPresence();
            List<String> read = run(c -> new ArrayList<>(db.objects(c, "server").keySet()));
            if (read != null) servers = read.stream().filter(id -> !id.equals(serverId())).toList();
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
                // The pot and the bounties' server account belong to no player: refreshed on their notice too.
                if (s.m_6846_().m_11259_(id) != null || id.equals(Market.POT) || id.equals(Bounties.SERVER)) {
                    Bank.refresh(s, id);
                }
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
            case "team_invite", "alliance_invite" -> {
                int bar = payload.indexOf('|');
                if (!payload.substring(0, bar).equals(serverId())) return;
                CompoundTag m = MySqlStore.parse(payload.substring(bar + 1));
                if (kind.equals("team_invite")) Teams.onRemote(s, from, m);
                else Alliances.onRemote(s, from, m);
            }
            case "alliance_broken" -> Alliances.brokenCard(s, MySqlStore.parse(payload));
            case "totem_return" -> totemReturn(s, payload.split("\\|"));
            case "bounties" -> {
                if (bounties != null) bounties.refresh(s);
            }
            case "kit" -> kitRead(s, payload);
            case "kit_rows" -> kitRows(s, UUID.fromString(payload), true, null);
            case "shop_def" -> shopRead(s, payload);
            case "scores" -> ScoreService.refresh(s);
            case "steal_backs" -> stealBacksRead(s);
            case "protection" -> protectionRead(s, payload);
            case "slices" -> slicesRead();
            case "steals" -> stealsRead();
            case "look_owner" -> lookOwnerRead(s, UUID.fromString(payload), () -> { });
            case "player_reset" -> playerResetsRead(s, UUID.fromString(payload));
            case "season_reset" -> seasonRead(s, "server " + from);
            case "tracker_owner" -> trackerRead(s, UUID.fromString(payload), () -> { });
            case "tracker_watch" -> TrackerRelay.onWatch(s, payload);
            case "tracker_snap" -> TrackerRelay.onSnap(s, payload);
            case "totem_destroyed" -> TotemWipe.destroyedElsewhere(s, UUID.fromString(payload));
            case "vault_prizes" -> vaultPrizesRead(s);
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
        sql(false, c -> {
            List<Map.Entry<UUID, String>> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT player, name FROM " + db.t("bank") + " WHERE name <> ''"
                    + " AND LOCATE(?, lname) > 0 ORDER BY lname LIMIT ?", query.toLowerCase(), limit)) {
                out.add(Map.entry(UUID.fromString(MySqlStore.str(r[0])), MySqlStore.str(r[1])));
            }
            return out;
        }, null, then);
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

    /** How many coin factory slices the owner has on the other servers, as last read. */
    public static int slicesElsewhere(UUID owner) {
        return slicesElsewhereList(owner).size();
    }

    /** The owner's coin factory slices on the other servers, as last read. */
    public static List<FactoryLedger.Slice> slicesElsewhereList(UUID owner) {
        return slices.getOrDefault(owner, List.of());
    }

    /** Stands in the owner's slices on the other servers, as a read would leave them (a test's); null drops them. */
    public static void slicesElsewhereForTest(UUID owner, @Nullable List<FactoryLedger.Slice> list) {
        Map<UUID, List<FactoryLedger.Slice>> out = new HashMap<>(slices);
        if (list == null) out.remove(owner);
        else out.put(owner, List.copyOf(list));
        slices = Map.copyOf(out);
    }

    /** Asks the database for the owner's slices on the other servers; null when there is no answer. */
    public static void countSlicesElsewhere(UUID owner, Consumer<Integer> then) {
        sql(false, c -> (int) MySqlStore.num(MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("factory_slices")
                + " WHERE owner = ? AND server <> ?", owner, serverId())[0]), null, then);
    }

    /** Shares a slice placed here. */
    public static void sliceAdded(UUID owner, GlobalPos at, long placedMs) {
        if (!enabled()) return;
        FactoryLedger.Slice slice = FactoryLedger.Slice.of(placedMs, serverId(), at);
        Object[] row = {serverId(), slice.dimension(), slice.pos(), owner, placedMs};
        sql(false, c -> insertSlice(c, row), null, n -> {
            if (n != null) publish("slices", owner.toString());
        });
    }

    /** Shares a slice removed here. */
    public static void sliceRemoved(GlobalPos at) {
        if (!enabled()) return;
        FactoryLedger.Slice slice = FactoryLedger.Slice.of(0, serverId(), at);
        sql(false, c -> MySqlStore.update(c, "DELETE FROM " + db.t("factory_slices") + " WHERE server = ? AND dim = ?"
                + " AND pos = ?", serverId(), slice.dimension(), slice.pos()), null, n -> {
            if (n != null) publish("slices", "removed");
        });
    }

    private static int insertSlice(Connection c, Object[] row) throws SQLException {
        return MySqlStore.update(c, "REPLACE INTO " + db.t("factory_slices") + " (server, dim, pos, owner, placed_ms)"
                + " VALUES (?, ?, ?, ?, ?)", row);
    }

    /** Reads the slices of the other servers. */
    private static void slicesRead() {
        sql(false, c -> {
            Map<UUID, List<FactoryLedger.Slice>> out = new HashMap<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT owner, placed_ms, server, dim, pos FROM "
                    + db.t("factory_slices") + " WHERE server <> ?", serverId())) {
                out.computeIfAbsent(UUID.fromString(MySqlStore.str(r[0])), k -> new ArrayList<>()).add(
                        new FactoryLedger.Slice(MySqlStore.num(r[1]), MySqlStore.str(r[2]), MySqlStore.str(r[3]),
                                MySqlStore.num(r[4])));
            }
            return out;
        }, null, read -> {
            if (read != null) slices = Map.copyOf(read);
        });
    }

    /** Shares the vault prize table. */
    public static void vaultPrizesWrite(String snbt) {
        if (!enabled()) return;
        sql(false, c -> {
            db.putState(c, "vault_prizes", snbt);
            return true;
        }, null, ok -> {
            if (ok != null) publish("vault_prizes", "changed");
        });
    }

    /** Adopts the shared vault prize table, once one was written. */
    private static void vaultPrizesRead(MinecraftServer s) {
        readStateKey("vault_prizes", text -> {
            if (text != null && !text.isEmpty()) VaultPrizes.get(s).applySnbt(text);
        });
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

    /** Another server asks this one to place a player's kept totems back ("player|server|dim|pos"). */
    private static void totemReturn(MinecraftServer s, String[] p) {
        if (!p[1].equals(serverId())) return;
        UUID player = UUID.fromString(p[0]);
        NoTotemServers.Spot spot = new NoTotemServers.Spot(p[1], p[2], BlockPos.m_122022_(Long.parseLong(p[3])));
        takePending(List.of(player), kept -> {
            List<String> stacks = kept.get(player);
            if (stacks == null) return;
            List<String> left = NoTotemServers.placeReturned(s, player, spot, stacks);
            if (!left.isEmpty()) addPending(player, left);
        });
    }

    /** Drops the stacks kept for the player's next login. */
    public static void clearPending(UUID player) {
        if (enabled()) write(c -> MySqlStore.update(c, "DELETE FROM " + db.t("pending") + " WHERE player = ?", player));
    }

    /** Drops where the player last stood on servers with totem placement. */
    public static void clearTotemSpots(UUID player) {
        if (!enabled()) return;
        write(c -> {
            db.deleteObject(c, "totem_spot", player.toString());
            return null;
        });
    }

    /** Drops the player's network-wide starting-totem grant. */
    public static void clearGrant(UUID player) {
        // The grant is kept by each server's totem ledger and the player's own flag: none is shared.
    }

    /** Retires a destroyed totem on every server, and drops the kept stacks that carry it. */
    public static void totemDestroyed(UUID totem) {
        if (!enabled()) return;
        publish("totem_destroyed", totem.toString());
        sql(false, c -> MySqlStore.rows(c, "SELECT id, stack FROM " + db.t("pending")), null, rows -> {
            if (rows == null) return;
            List<Long> gone = new ArrayList<>();
            for (Object[] r : rows) {
                if (totem.equals(TotemIdentity.id(ItemStack.m_41712_(MySqlStore.parse(MySqlStore.str(r[1])))))) {
                    gone.add(MySqlStore.num(r[0]));
                }
            }
            if (!gone.isEmpty()) write(c -> {
                for (long id : gone) MySqlStore.update(c, "DELETE FROM " + db.t("pending") + " WHERE id = ?", id);
                return null;
            });
        });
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

    // ---- kits ------------------------------------------------------------------------------

    /** The other servers of the network, by id. */
    public static Collection<String> knownServers() {
        return servers;
    }

    /** Whether the kit definitions were read; in local mode the world's kit ledger holds them all. */
    public static boolean kitsRead() {
        return !countsWanted() || kitsRead;
    }

    /** Reads every shared kit into this server's ledger. */
    private static void kitsReadAll(MinecraftServer s) {
        long asked = KitSync.mark();
        sql(false, c -> db.objects(c, "kit"), null, all -> {
            if (all == null) return;
            List<Kit> kits = new ArrayList<>();
            for (String data : all.values()) kits.add(Kit.load(MySqlStore.parse(data)));
            KitSync.apply(s, kits, null, true, asked);
            kitsRead = true;
        });
    }

    /** Reads one shared kit again (another server changed it); absent, it is deleted here. */
    private static void kitRead(MinecraftServer s, String id) {
        long asked = KitSync.mark();
        sql(false, c -> Optional.ofNullable(db.object(c, "kit", id, false)), null, data -> {
            if (data != null) {
                KitSync.apply(s, data.map(d -> List.of(Kit.load(MySqlStore.parse(d)))).orElse(List.of()), id, true, asked);
            }
        });
    }

    /** Changes a stored kit and tells the other servers. */
    private static void kitStored(String id, MySqlStore.Sql<?> work) {
        if (!enabled()) return;
        sql(true, work, null, done -> publish("kit", id));
    }

    public static void kitWrite(Kit kit) {
        String data = kit.save().toString();
        kitStored(kit.id, c -> {
            db.putObject(c, "kit", kit.id, data);
            return true;
        });
    }

    public static void kitDelete(String id) {
        kitStored(id, c -> {
            db.deleteObject(c, "kit", id);
            return true;
        });
    }

    /** Counts a take of the kit network-wide, with who took it last. */
    public static void kitTaken(String id, String by, long ms) {
        kitStored(id, c -> {
            String text = db.object(c, "kit", id, true);
            if (text == null) return false;
            Kit kit = Kit.load(MySqlStore.parse(text));
            kit.taken++;
            kit.lastTakenBy = by;
            kit.lastTakenMs = ms;
            db.putObject(c, "kit", id, kit.save().toString());
            return true;
        });
    }

    private static void putRedeem(Connection c, UUID player, KitLedger.Redeem row) throws SQLException {
        MySqlStore.update(c, "REPLACE INTO " + db.t("kit_redeems") + " (player, kit, scope, count, last_ms, owed)"
                + " VALUES (?, ?, ?, ?, ?, ?)", player, row.kit, row.scope, row.count, row.lastMs, row.owed);
    }

    /** Stores one of the player's redeem rows and tells the other servers. */
    public static void kitRedeem(UUID player, KitLedger.Redeem row) {
        if (!enabled()) return;
        KitLedger.Redeem copy = KitLedger.Redeem.of(row.kit, row.scope, row.count, row.lastMs, row.owed);
        sql(false, c -> {
            putRedeem(c, player, copy);
            return true;
        }, null, ok -> {
            if (ok != null) publish("kit_rows", player.toString());
        });
    }

    /** Drops the player's redeem rows of one kit, or of all ({@code kit} null), network-wide. */
    public static void kitRedeemReset(UUID player, @Nullable String kit) {
        if (!enabled()) return;
        sql(false, c -> kit == null
                ? MySqlStore.update(c, "DELETE FROM " + db.t("kit_redeems") + " WHERE player = ?", player)
                : MySqlStore.update(c, "DELETE FROM " + db.t("kit_redeems") + " WHERE player = ? AND kit = ?", player, kit),
                null, n -> {
                    if (n != null) publish("kit_rows", player.toString());
                });
    }

    /**
     * Claims a first-join grant network-wide: lost (FALSE) when the network already holds a claim,
     * grant or take of it; with no answer the grant made here stands.
     */
    public static void kitRedeemClaim(UUID player, KitLedger.Redeem row, Consumer<Boolean> won) {
        if (!enabled()) {
            won.accept(true);
            return;
        }
        KitLedger.Redeem copy = KitLedger.Redeem.of(row.kit, row.scope, row.count, row.lastMs, row.owed);
        sql(true, c -> {
            Object[] r = MySqlStore.row(c, "SELECT count, last_ms, owed FROM " + db.t("kit_redeems") + " WHERE player = ?"
                    + " AND kit = ? AND scope = ? FOR UPDATE", player, copy.kit, copy.scope);
            if (r != null && (MySqlStore.num(r[0]) > 0 || MySqlStore.num(r[1]) > 0 || MySqlStore.num(r[2]) > 0)) {
                return false;
            }
            putRedeem(c, player, copy);
            return true;
        }, null, ok -> won.accept(ok != Boolean.FALSE));
    }

    /** Reads the player's redeem rows into the ledger; {@code then} gets whether they were read. */
    private static void kitRows(MinecraftServer s, UUID player, boolean deliver, @Nullable Consumer<Boolean> then) {
        sql(false, c -> {
            List<KitLedger.Redeem> rows = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT kit, scope, count, last_ms, owed FROM " + db.t("kit_redeems")
                    + " WHERE player = ?", player)) {
                rows.add(KitLedger.Redeem.of(MySqlStore.str(r[0]), MySqlStore.str(r[1]), (int) MySqlStore.num(r[2]),
                        MySqlStore.num(r[3]), (int) MySqlStore.num(r[4])));
            }
            return rows;
        }, null, rows -> {
            if (rows != null) KitSync.applyRows(s, player, rows, deliver);
            if (then != null) then.accept(rows != null);
        });
    }

    /** Reads the player's redeem rows from the shared store, then runs {@code then}; in local mode they are here. */
    public static void kitRedeemsReload(UUID player, @Nullable Runnable then) {
        MinecraftServer s = server;
        if (!enabled() || s == null) {
            if (then != null) then.run();
            return;
        }
        kitRows(s, player, false, read -> {
            if (read && then != null) then.run();
        });
    }

    /** Whether the player's redeem rows here are fresh, after reading them again; in local mode they are the only ones. */
    public static void kitRedeemsFresh(UUID player, Consumer<Boolean> then) {
        MinecraftServer s = server;
        if (!enabled() || s == null) then.accept(!countsWanted());
        else kitRows(s, player, false, then);
    }

    /** How many totems the player holds on the other servers (placed or carried); null when there is no answer. */
    public static void totemsElsewhere(UUID player, Consumer<Integer> then) {
        long since = System.currentTimeMillis() - ScoreService.serverTimeoutSeconds() * 1000L;
        sql(false, c -> (int) MySqlStore.num(MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("score_spots")
                + " WHERE owner = ? AND server <> ? AND ms >= ?", player, serverId(), since)[0]), null, then);
    }

    // ---- scores ---------------------------------------------------------------------------

    /**
     * Writes this server's score rows and totem spots and reads every server's rows, with the scores
     * set by hand; the other servers' placed totems are counted for {@link RemoteTotemLevels}. No
     * answer comes when the database does not answer.
     */
    public static void syncScores(List<ScoreService.Entry> mine, List<ScoreService.Spot> spots,
                                  BiConsumer<List<ScoreService.ServerRow>, Map<UUID, Integer>> then) {
        if (!enabled()) return;
        sql(true, c -> {
            long now = System.currentTimeMillis();
            MySqlStore.update(c, "DELETE FROM " + db.t("scores") + " WHERE server = ?", serverId());
            for (ScoreService.Entry e : mine) {
                MySqlStore.update(c, "INSERT INTO " + db.t("scores") + " (server, player, name, totems, points,"
                        + " best_tier, ms) VALUES (?, ?, ?, ?, ?, ?, ?)", serverId(), e.id(), e.name(), e.totems(),
                        e.points(), e.bestTier(), now);
            }
            MySqlStore.update(c, "DELETE FROM " + db.t("score_spots") + " WHERE server = ?", serverId());
            for (ScoreService.Spot p : spots) {
                MySqlStore.update(c, "INSERT INTO " + db.t("score_spots") + " (server, owner, tier, carried, dim, x, y,"
                        + " z, ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", serverId(), p.owner(), p.tier(), p.carried(),
                        p.dimension(), p.pos().m_123341_(), p.pos().m_123342_(), p.pos().m_123343_(), now);
            }
            List<ScoreService.ServerRow> rows = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT server, player, name, totems, points, best_tier, ms FROM "
                    + db.t("scores"))) {
                rows.add(new ScoreService.ServerRow(MySqlStore.str(r[0]), new ScoreService.Entry(
                        UUID.fromString(MySqlStore.str(r[1])), MySqlStore.str(r[2]), (int) MySqlStore.num(r[3]),
                        (int) MySqlStore.num(r[4]), (int) MySqlStore.num(r[5])), (now - MySqlStore.num(r[6])) / 1000));
            }
            Map<UUID, Integer> adjust = new HashMap<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT player, points FROM " + db.t("score_adjust"))) {
                adjust.put(UUID.fromString(MySqlStore.str(r[0])), (int) MySqlStore.num(r[1]));
            }
            Map<UUID, Integer> placed = new HashMap<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT owner, COUNT(*) FROM " + db.t("score_spots") + " WHERE server <> ?"
                    + " AND carried = 0 AND ms >= ? GROUP BY owner", serverId(),
                    now - ScoreService.serverTimeoutSeconds() * 1000L)) {
                placed.put(UUID.fromString(MySqlStore.str(r[0])), (int) MySqlStore.num(r[1]));
            }
            RemoteTotemLevels.applyCounts(placed);
            return Map.entry(rows, adjust);
        }, null, read -> {
            if (read != null) then.accept(read.getKey(), read.getValue());
        });
    }

    /** Sets ({@code add} false: the target total) or adds to a score by hand: the stored adjustment, null when there is no answer. */
    public static void scoreAdjust(UUID player, int points, boolean add, String by, Consumer<Integer> then) {
        long since = System.currentTimeMillis() - ScoreService.serverTimeoutSeconds() * 1000L;
        sql(true, c -> {
            Object[] r = MySqlStore.row(c, "SELECT points FROM " + db.t("score_adjust") + " WHERE player = ? FOR UPDATE",
                    player);
            int next;
            if (add) {
                next = (r == null ? 0 : (int) MySqlStore.num(r[0])) + points;
            } else {
                // The target total less the totem points the servers count for the player now.
                Object[] totems = MySqlStore.row(c, "SELECT COALESCE(SUM(points), 0) FROM " + db.t("scores")
                        + " WHERE player = ? AND ms >= ?", player, since);
                next = points - (int) MySqlStore.num(totems[0]);
            }
            if (next == 0) {
                MySqlStore.update(c, "DELETE FROM " + db.t("score_adjust") + " WHERE player = ?", player);
            } else {
                MySqlStore.update(c, "REPLACE INTO " + db.t("score_adjust") + " (player, points, by_name, ms)"
                        + " VALUES (?, ?, ?, ?)", player, next, by, System.currentTimeMillis());
            }
            return next;
        }, null, next -> {
            if (next != null) publish("scores", "adjust");
            then.accept(next);
        });
    }

    /** Clears the score set by hand for one player, or for all ({@code player} null): whether it was cleared. */
    public static void scoreAdjustClear(@Nullable UUID player, Consumer<Boolean> then) {
        sql(false, c -> {
            if (player == null) MySqlStore.update(c, "DELETE FROM " + db.t("score_adjust"));
            else MySqlStore.update(c, "DELETE FROM " + db.t("score_adjust") + " WHERE player = ?", player);
            return true;
        }, false, ok -> {
            if (ok) publish("scores", "adjust");
            then.accept(ok);
        });
    }

    // ---- steal-backs ----------------------------------------------------------------------

    /** A steal running on another server: where, whose totem, who steals it, and from when to when. */
    public record RemoteSteal(String serverId, String dimension, int x, int y, int z, UUID owner, UUID thief,
                              String thiefName, long startedMs, long endsMs) {}

    /** The steals running on the other servers, as last read; none in local mode. */
    public static List<RemoteSteal> stealsElsewhere() {
        return steals;
    }

    /** Shares a steal started here. */
    @SubscribeEvent
    public static void onStealStarted(TotemEvent.StealStarted event) {
        if (!enabled()) return;
        GlobalPos at = event.getWhere();
        BlockPos pos = at.m_122646_();
        long now = System.currentTimeMillis();
        Object[] row = {serverId(), at.m_122640_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(),
                pos.m_123343_(), event.getOwner(), event.getThief(), event.getThiefName(), now,
                now + event.getSeconds() * 1000L};
        sql(false, c -> MySqlStore.update(c, "REPLACE INTO " + db.t("steals") + " (server, dim, x, y, z, owner, thief,"
                + " thief_name, started_ms, ends_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", row), null, n -> {
            if (n != null) publish("steals", "started");
        });
    }

    /** Shares the end of a steal here. */
    @SubscribeEvent
    public static void onStealEnded(TotemEvent.StealEnded event) {
        if (!enabled()) return;
        GlobalPos at = event.getWhere();
        BlockPos pos = at.m_122646_();
        sql(false, c -> MySqlStore.update(c, "DELETE FROM " + db.t("steals") + " WHERE server = ? AND dim = ? AND x = ?"
                + " AND y = ? AND z = ?", serverId(), at.m_122640_().m_135782_().toString(), pos.m_123341_(),
                pos.m_123342_(), pos.m_123343_()), null, n -> {
            if (n != null) publish("steals", "ended");
        });
    }

    /** Reads the steals running on the other servers. */
    private static void stealsRead() {
        sql(false, c -> {
            List<RemoteSteal> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT server, dim, x, y, z, owner, thief, thief_name, started_ms,"
                    + " ends_ms FROM " + db.t("steals") + " WHERE server <> ? AND ends_ms > ?", serverId(),
                    System.currentTimeMillis())) {
                out.add(new RemoteSteal(MySqlStore.str(r[0]), MySqlStore.str(r[1]), (int) MySqlStore.num(r[2]),
                        (int) MySqlStore.num(r[3]), (int) MySqlStore.num(r[4]),
                        r[5] == null ? null : UUID.fromString(r[5].toString()), UUID.fromString(MySqlStore.str(r[6])),
                        MySqlStore.str(r[7]), MySqlStore.num(r[8]), MySqlStore.num(r[9])));
            }
            return List.copyOf(out);
        }, null, read -> {
            if (read != null) steals = read;
        });
    }

    /** Shares that the player lost this totem this season. */
    public static void totemLost(UUID owner, UUID totem, int season) {
        if (!enabled()) return;
        sql(false, c -> MySqlStore.update(c, "REPLACE INTO " + db.t("steal_losses") + " (player, totem, season)"
                + " VALUES (?, ?, ?)", owner, totem, season), null, n -> {
            if (n != null) publish("steal_backs", owner.toString());
        });
    }

    /** Shares the player's steal-back watch, running for that many seconds (a longer one stands). */
    public static void stealWatch(UUID player, long seconds) {
        if (!enabled()) return;
        long until = StealBacks.clock.getAsLong() + seconds * 1000L;
        sql(false, c -> MySqlStore.update(c, "INSERT INTO " + db.t("steal_watches") + " (player, until_ms) VALUES (?, ?)"
                + " ON DUPLICATE KEY UPDATE until_ms = GREATEST(until_ms, VALUES(until_ms))", player, until), null, n -> {
            if (n != null) publish("steal_backs", player.toString());
        });
    }

    /** Reads the running watches with this season's losses into the steal-back snapshot. */
    private static void stealBacksRead(MinecraftServer s) {
        int season = SeasonData.get(s).number;
        long now = StealBacks.clock.getAsLong();
        sql(false, c -> {
            Map<UUID, StealBacks.Watch> out = new HashMap<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT player, until_ms FROM " + db.t("steal_watches")
                    + " WHERE until_ms > ?", now)) {
                out.put(UUID.fromString(MySqlStore.str(r[0])), new StealBacks.Watch(MySqlStore.num(r[1]), new HashSet<>()));
            }
            for (Object[] r : MySqlStore.rows(c, "SELECT player, totem FROM " + db.t("steal_losses") + " WHERE season = ?",
                    season)) {
                StealBacks.Watch w = out.get(UUID.fromString(MySqlStore.str(r[0])));
                if (w != null) w.lost().add(UUID.fromString(MySqlStore.str(r[1])));
            }
            out.replaceAll((id, w) -> new StealBacks.Watch(w.untilMs(), Set.copyOf(w.lost())));
            return out;
        }, null, read -> {
            if (read != null) StealBacks.applyNetwork(read);
        });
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
        if (!enabled()) return;
        Map<String, String> copy = Map.copyOf(values);
        write(c -> {
            for (Map.Entry<String, String> e : copy.entrySet()) {
                if (onlyIfAbsent) {
                    MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("state") + " (k, v) VALUES (?, ?)", e.getKey(),
                            e.getValue());
                } else {
                    db.putState(c, e.getKey(), e.getValue());
                }
            }
            return null;
        });
    }

    /** The shared state value, "" when absent, locked for the transaction. */
    private static String lockState(Connection c, String key) throws SQLException {
        MySqlStore.update(c, "INSERT IGNORE INTO " + db.t("state") + " (k, v) VALUES (?, '')", key);
        return db.state(c, key, true);
    }

    /**
     * Claims a player's pour network-wide: answers the value that holds the key afterwards and the totems
     * the network keeps for {@code player} (their stacks waiting for the next login); the holder "" is no answer.
     */
    public static void claimPour(String key, String value, UUID player, BiConsumer<String, Integer> then) {
        sql(true, c -> {
            String held = lockState(c, key);
            if (held.isEmpty()) {
                db.putState(c, key, value);
                held = value;
            }
            Object[] owed = MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t("pending") + " WHERE player = ?", player);
            return Map.entry(held, (int) MySqlStore.num(owed[0]));
        }, null, r -> then.accept(r == null ? "" : r.getKey(), r == null ? 0 : r.getValue()));
    }

    /** Sets a shared state value only while it still holds {@code expect}; whether it did. */
    public static void casState(String key, String expect, String value, Consumer<Boolean> then) {
        sql(true, c -> {
            if (!lockState(c, key).equals(expect)) return false;
            db.putState(c, key, value);
            return true;
        }, false, then);
    }

    // ---- machine tracking -----------------------------------------------------------------

    /**
     * Reads the player's shared tracker record into {@code TrackerOwners.arrived}, then runs {@code after}; in local
     * mode the world's record is the only one.
     */
    public static void trackerRead(MinecraftServer server, UUID player, Runnable after) {
        recordRead("tracker_owners", "reset_ms", player, (data, resetMs) -> {
            // The latest reset holds even over a record written before it.
            TrackerRecord record = TrackerRecord.load(data);
            record.resetIfOlder(resetMs);
            TrackerOwners.get(server).arrived(server, player, record.save());
        }, after);
    }

    /** Shares the player's tracker record: an older one never replaces a newer, and the later reset stands. */
    public static void trackerWrite(UUID player, CompoundTag record, long updatedMs, long resetMs) {
        recordWrite("tracker_owners", "reset_ms", "tracker_owner", player, record, updatedMs, resetMs);
    }

    /**
     * Writes a player's record to a table of records: its data when newer than the stored one, and
     * the clear or reset time in {@code timeColumn} at the later; the others are told under {@code kind}.
     */
    private static void recordWrite(String table, String timeColumn, String kind, UUID player, CompoundTag record,
                                    long updatedMs, long timeMs) {
        if (!enabled()) return;
        String data = record.toString();
        sql(false, c -> MySqlStore.update(c, "INSERT INTO " + db.t(table) + " (player, data, updated_ms, " + timeColumn
                + ") VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE data = IF(VALUES(updated_ms) > updated_ms,"
                + " VALUES(data), data), updated_ms = GREATEST(updated_ms, VALUES(updated_ms)), " + timeColumn
                + " = GREATEST(" + timeColumn + ", VALUES(" + timeColumn + "))", player, data, updatedMs, timeMs), null,
                n -> {
                    if (n != null) publish(kind, player.toString());
                });
    }

    /** Reads a player's record from a table of records into {@code found}, then runs {@code after}; at once in local mode. */
    private static void recordRead(String table, String timeColumn, UUID player, BiConsumer<CompoundTag, Long> found,
                                   Runnable after) {
        if (!enabled()) {
            after.run();
            return;
        }
        sql(false, c -> Optional.ofNullable(MySqlStore.row(c, "SELECT data, " + timeColumn + " FROM " + db.t(table)
                + " WHERE player = ?", player)), null, row -> {
            if (row != null && row.isPresent()) {
                found.accept(MySqlStore.parse(MySqlStore.str(row.get()[0])), MySqlStore.num(row.get()[1]));
            }
            after.run();
        });
    }

    /** Publishes a tracker watch list or reading for the other servers; false with no Redis link. */
    public static boolean trackerPublish(String channel, String payload) {
        return enabled() && publish(channel, payload);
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
        return enabled() ? bounties : null;
    }

    // ---- new-player protection ------------------------------------------------------------

    /** Shares a player's protection progress this season: each value only ever rises. */
    public static void protectionRaise(UUID player, int season, int rung, long minutes) {
        if (!enabled()) return;
        sql(false, c -> MySqlStore.update(c, "INSERT INTO " + db.t("protection") + " (player, season, rung, minutes)"
                + " VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE rung = GREATEST(rung, VALUES(rung)),"
                + " minutes = GREATEST(minutes, VALUES(minutes))", player, season, rung, minutes), null, n -> {
            if (n != null) publish("protection", player + "|" + season + "|" + rung + "|" + minutes);
        });
    }

    /** Whether the shared protection settings were written. */
    public static void protectionSettingsWrite(String snbt, Consumer<Boolean> then) {
        sql(false, c -> {
            db.putState(c, "protection_settings", snbt);
            return true;
        }, false, ok -> {
            if (ok) publish("protection", "settings");
            then.accept(ok);
        });
    }

    /**
     * Takes in what the other servers shared about protection: one player's rise
     * ("player|season|rung|minutes"), the settings ("settings"), or both read whole ("all").
     */
    private static void protectionRead(MinecraftServer s, String what) {
        NewPlayerProtection p = NewPlayerProtection.get(s);
        int season = NewPlayerProtection.currentSeason(s);
        if (!what.equals("settings") && !what.equals("all")) {
            String[] v = what.split("\\|");
            if (Integer.parseInt(v[1]) == season) {
                p.ensureSeason(season);
                p.raise(UUID.fromString(v[0]), Integer.parseInt(v[2]), Long.parseLong(v[3]));
            }
            return;
        }
        sql(false, c -> db.state(c, "protection_settings", false), null, text -> {
            if (text != null && !text.isEmpty()) p.applySnbt(text);
        });
        if (what.equals("all")) sql(false, c -> MySqlStore.rows(c, "SELECT player, rung, minutes FROM "
                + db.t("protection") + " WHERE season = ?", season), null, rows -> {
            if (rows == null) return;
            p.ensureSeason(season);
            for (Object[] r : rows) {
                p.raise(UUID.fromString(MySqlStore.str(r[0])), (int) MySqlStore.num(r[1]), MySqlStore.num(r[2]));
            }
        });
    }

    /** Drops a player's shared protection progress. */
    public static void protectionForget(UUID player) {
        if (enabled()) write(c -> MySqlStore.update(c, "DELETE FROM " + db.t("protection") + " WHERE player = ?", player));
    }

    // ---- totem looks -----------------------------------------------------------------------

    /** Shares a player's look record, as of {@code updatedMs}: an older one never replaces a newer. */
    public static void lookOwnerWrite(UUID player, CompoundTag record, long updatedMs) {
        recordWrite("look_owners", "cleared_ms", "look_owner", player, record, updatedMs, 0);
    }

    /** Shares that the player's looks made before {@code clearedMs} are cleared. */
    public static void lookOwnerCleared(UUID player, long clearedMs) {
        if (!enabled()) return;
        sql(false, c -> MySqlStore.update(c, "UPDATE " + db.t("look_owners") + " SET cleared_ms = GREATEST(cleared_ms, ?)"
                + " WHERE player = ?", clearedMs, player), null, n -> {
            if (n != null) publish("look_owner", player.toString());
        });
    }

    /** Reads the player's shared look record into this world's, then runs {@code then}. */
    public static void lookOwnerRead(MinecraftServer server, UUID player, Runnable then) {
        recordRead("look_owners", "cleared_ms", player,
                (data, clearedMs) -> LookOwners.get(server).arrived(server, player, data, clearedMs), then);
    }

    // ---- player and season resets ---------------------------------------------------------

    /**
     * Deletes the player's shared rows (their account and its log, kit redeems, looks, protection, lottery entry,
     * steal-backs, shop limits, Collect box, score set by hand): whether they are gone (local mode keeps none).
     */
    public static void playerForget(UUID player, Consumer<Boolean> then) {
        if (!countsWanted()) {
            then.accept(true);
            return;
        }
        sql(true, c -> {
            for (String table : List.of("bank", "bank_log", "kit_redeems", "look_owners", "protection", "lottery_players",
                    "steal_losses", "steal_watches", "score_adjust")) {
                MySqlStore.update(c, "DELETE FROM " + db.t(table) + " WHERE player = ?", player);
            }
            MySqlStore.update(c, "DELETE FROM " + db.t("market_collect") + " WHERE seller = ?", player);
            MySqlStore.update(c, "DELETE FROM " + db.t("shop_counts") + " WHERE k LIKE CONCAT('%:', ?)",
                    player.toString());
            return true;
        }, false, ok -> {
            if (ok) bankChanged(player);
            then.accept(ok);
        });
    }

    /** Records a player reset for the other servers, which apply it: whether it was recorded (none in local mode). */
    public static void playerResetWrite(PlayerResetRow row, Consumer<Boolean> then) {
        if (!countsWanted()) {
            then.accept(true);
            return;
        }
        sql(false, c -> MySqlStore.update(c, "REPLACE INTO " + db.t("player_resets") + " (player, name, reset_ms, by_name)"
                + " VALUES (?, ?, ?, ?)", row.id(), row.name(), row.resetMs(), row.by()) > 0, false, ok -> {
            if (ok) publish("player_reset", row.id().toString());
            then.accept(ok);
        });
    }

    /** Applies the player resets recorded on the network (one player's, or all with null); each applies once. */
    private static void playerResetsRead(MinecraftServer s, @Nullable UUID player) {
        sql(false, c -> player == null
                ? MySqlStore.rows(c, "SELECT player, name, reset_ms, by_name FROM " + db.t("player_resets"))
                : MySqlStore.rows(c, "SELECT player, name, reset_ms, by_name FROM " + db.t("player_resets")
                        + " WHERE player = ?", player), null, rows -> {
            if (rows == null) return;
            for (Object[] r : rows) {
                PlayerReset.fromNetwork(s, new PlayerResetRow(UUID.fromString(MySqlStore.str(r[0])), MySqlStore.str(r[1]),
                        MySqlStore.num(r[2]), MySqlStore.str(r[3])));
            }
        });
    }

    /**
     * The network's counts for the season reset's preview ([0] lots, [1] orders, [2] bounties,
     * [3] accounts, [6] deposit boxes); null with no answer, and in local mode, where the preview
     * counts this world's own.
     */
    public static void seasonCounts(Consumer<int[]> then) {
        sql(false, c -> {
            int[] out = new int[7];
            out[0] = count(c, "market_lots", "state = 'open'");
            out[1] = count(c, "orders", "state = 'open'");
            out[2] = count(c, "bounties", "state = 'open'");
            out[3] = count(c, "bank", "1 = 1");
            out[6] = count(c, "bank", "box IS NOT NULL AND box_slots > 0");
            return out;
        }, null, then);
    }

    private static int count(Connection c, String table, String where) throws SQLException {
        return (int) MySqlStore.num(MySqlStore.row(c, "SELECT COUNT(*) FROM " + db.t(table) + " WHERE " + where)[0]);
    }

    /** The network's season ([0] number, [1] reset epoch; -1 unknown), null with no answer. */
    public static void seasonState(Consumer<int[]> then) {
        sql(false, c -> new int[] {stateNumber(c, "season"), stateNumber(c, "reset_epoch")}, null, then);
    }

    private static int stateNumber(Connection c, String key) throws SQLException {
        String v = db.state(c, key, false);
        try {
            return v.isEmpty() ? -1 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The shared tables a season reset changes. */
    private static final List<String> SEASON_TABLES = List.of("bank", "bank_log", "kit_redeems", "lottery_players",
            "shop_counts", "steal_losses", "steal_watches", "market_collect", "state");

    /** Copies the shared tables a season reset changes (a copy made before stays): how many, -1 when not done. */
    public static void seasonBackup(int season, Consumer<Integer> then) {
        sql(false, c -> {
            int n = 0;
            try (java.sql.Statement st = c.createStatement()) {
                for (String table : SEASON_TABLES) {
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + db.t("backup_s" + season + "_" + table)
                            + " AS SELECT * FROM " + db.t(table));
                    n++;
                }
            }
            return n;
        }, -1, then);
    }

    /**
     * Starts every shared account over at {@code pieces} (but the {@code kept} ones), ends the
     * shared season records and writes the new season state: the failure, or null when done. In
     * local mode nothing is shared, and this world's records are cleared by the reset itself.
     */
    public static void seasonClear(long pieces, Set<UUID> kept, int season, int epoch, Map<String, String> state,
                                   Consumer<String> then) {
        if (!countsWanted()) {
            then.accept(null);
            return;
        }
        List<Object> keep = new ArrayList<>(kept);
        String others = keep.isEmpty() ? ""
                : " WHERE player NOT IN (" + String.join(", ", java.util.Collections.nCopies(keep.size(), "?")) + ")";
        sql(true, c -> {
            int dbSeason = stateNumber(c, "season"), dbEpoch = stateNumber(c, "reset_epoch");
            if (dbSeason >= 0 && dbSeason != season || dbEpoch > epoch) {
                return "the network is at season " + dbSeason + ": the season was ended elsewhere; nothing was changed";
            }
            List<Object> args = new ArrayList<>(List.of(pieces, MySqlStore.money(new BankAccount())));
            args.addAll(keep);
            MySqlStore.update(c, "UPDATE " + db.t("bank") + " SET pieces = ?, money = ?, remote_shops = 0,"
                    + " remote_market = 0, daily_day = -1" + others, args.toArray());
            MySqlStore.update(c, "DELETE FROM " + db.t("bank_log") + others, keep.toArray());
            MySqlStore.update(c, "DELETE FROM " + db.t("kit_redeems") + " WHERE owed <= 0");
            MySqlStore.update(c, "UPDATE " + db.t("kit_redeems") + " SET count = 0, last_ms = 0");
            for (String table : List.of("lottery_players", "steal_losses", "steal_watches", "market_collect")) {
                MySqlStore.update(c, "DELETE FROM " + db.t(table));
            }
            MySqlStore.update(c, "DELETE FROM " + db.t("shop_counts") + " WHERE k NOT LIKE '%:'");
            MySqlStore.update(c, "UPDATE " + db.t("state") + " SET v = '' WHERE k LIKE 'forge_pour:%'");
            for (Map.Entry<String, String> e : state.entrySet()) db.putState(c, e.getKey(), e.getValue());
            return "ok";
        }, "", failure -> then.accept(failure.equals("ok") ? null : failure));
    }

    /** The season reset notice: the reset number, then the new season. */
    public static String seasonResetPayload(int epoch, int season) {
        return epoch + "|" + season;
    }

    /** Tells the other servers that the season was reset. */
    public static void seasonResetPublish(int epoch, int season) {
        if (enabled()) publish("season_reset", seasonResetPayload(epoch, season));
    }

    /** Takes in a season reset made elsewhere: this server's season follows the network's, and its records start over. */
    private static void seasonRead(MinecraftServer s, String by) {
        sql(false, c -> {
            Map<String, String> out = new HashMap<>();
            for (String key : List.of("season", "reset_epoch", "coin_epoch", "season_start", "reset_ms")) {
                out.put(key, db.state(c, key, false));
            }
            return out;
        }, null, state -> {
            SeasonData data = SeasonData.get(s);
            if (state == null || state.get("reset_epoch").isEmpty()
                    || Integer.parseInt(state.get("reset_epoch")) <= data.resetEpoch) {
                return;
            }
            int ended = data.number;
            data.number = Integer.parseInt(state.get("season"));
            data.resetEpoch = Integer.parseInt(state.get("reset_epoch"));
            data.coinEpoch = Integer.parseInt(state.get("coin_epoch"));
            data.startMs = Long.parseLong(state.get("season_start"));
            data.resetMs = Long.parseLong(state.get("reset_ms"));
            data.m_77762_();
            SeasonReset.applyHere(s, ended, by, false);
        });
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
        sql(false, c -> {
            db.putObject(c, "shop", id, snbt);
            return true;
        }, null, ok -> {
            if (ok != null) publish("shop_def", id);
        });
    }

    public static void shopDelete(String id) {
        if (!enabled()) return;
        sql(false, c -> {
            db.deleteObject(c, "shop", id);
            return true;
        }, null, ok -> {
            if (ok != null) publish("shop_def", id);
        });
    }

    /** Whether the shops were read; in local mode the world's shop ledger holds them all. */
    public static boolean shopsRead() {
        return !countsWanted() || shopsRead;
    }

    /** Reads every shared shop into this server's ledger. */
    private static void shopsReadAll(MinecraftServer s) {
        long asked = Shops.localChangeMark();
        sql(false, c -> db.objects(c, "shop"), null, all -> {
            if (all == null) return;
            all.forEach((id, data) -> shopApply(s, id, data, asked));
            shopsRead = true;
        });
    }

    /** Reads one shared shop again (another server changed it). */
    private static void shopRead(MinecraftServer s, String id) {
        long asked = Shops.localChangeMark();
        sql(false, c -> Optional.ofNullable(db.object(c, "shop", id, false)), null,
                data -> {
                    if (data != null) shopApply(s, id, data.orElse(null), asked);
                });
    }

    /** Puts a read shop (null: deleted) in the ledger, unless it was changed here since the read was asked. */
    private static void shopApply(MinecraftServer s, String id, @Nullable String data, long asked) {
        if (Shops.changedHereSince(id, asked)) return;
        boolean had = Shops.ledger(s).shop(id) != null;
        if (data == null) {
            if (!had) return;
            Shops.ledger(s).remove(id);
        } else {
            Shops.ledger(s).put(Shop.load(MySqlStore.parse(data)));
        }
        Shops.changed(s, id, data == null, true);
    }

    /** The shop trades logged on the network since then; null when there is no answer. */
    public static void shopTrades(long sinceMs, Consumer<List<ShopReport.Row>> then) {
        sql(false, c -> {
            List<ShopReport.Row> out = new ArrayList<>();
            for (Object[] r : MySqlStore.rows(c, "SELECT l.id, l.refunded_pieces, l.refunded_coins, l.entry, l.player,"
                    + " b.name FROM " + db.t("bank_log") + " l LEFT JOIN " + db.t("bank") + " b ON b.player = l.player"
                    + " WHERE l.type IN ('BOUGHT', 'SOLD') AND l.ms >= ? ORDER BY l.id", sinceMs)) {
                out.add(new ShopReport.Row(UUID.fromString(MySqlStore.str(r[4])), MySqlStore.str(r[5]),
                        MySqlStore.logRow(r)));
            }
            return out;
        }, null, then);
    }

    // ---- teams and alliances --------------------------------------------------------------

    /** Sends a team envelope to another server; whether it was accepted. */
    public static boolean teamInvite(String server, CompoundTag message) {
        return enabled() && publish("team_invite", server + "|" + message);
    }

    /** Sends an alliance envelope to another server; whether it was accepted. */
    public static boolean allianceInvite(String server, CompoundTag message) {
        return enabled() && publish("alliance_invite", server + "|" + message);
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
