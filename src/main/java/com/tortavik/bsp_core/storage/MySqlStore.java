/*
 * Wraps one JDBC connection to a MySQL or MariaDB database for the mod's network stores. The
 * constructor picks a driver and builds the URL and properties; connection() opens the connection
 * lazily and caches it, and drop() discards it after failures. read runs work with autocommit on,
 * and tx runs it in one transaction through SqlRetry.once; both hand the connection to a Sql
 * callback built from the static helpers prepare, update, insert, rows and row. The remaining
 * methods are the statements for table creation, bank accounts and their log, store credit, land
 * plots, and shared values and objects. Methods that take a Connection are meant to run inside a
 * read or tx callback; the others open their own.
 */
package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.market.MarketDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * The shared database (MySQL or MariaDB, InnoDB) over JDBC: the connection, the mod's own tables,
 * created when missing, and the statements the network stores run. Every value goes in as a
 * parameter. Calls come from the one network worker thread and may throw.
 */
public final class MySqlStore implements AutoCloseable {

    /** A piece of work on the connection. */
    public interface Sql<T> {
        /**
         * Receives the open connection; an SQLException thrown here propagates out of read or tx,
         * and inside tx it first causes a rollback.
         */
        T run(Connection c) throws SQLException;
    }

    /**
     * The first driver JdbcDrivers.available() returned; its URL prefix also decides which sslMode
     * values are set.
     */
    private final JdbcDrivers.Found driver;
    /**
     * The driver's URL prefix followed by host:port/database, e.g. port 3306 and database d give
     * prefix + host + ":3306/d".
     */
    private final String url;
    /**
     * Credentials, timeouts and SSL mode, passed on every connect call.
     */
    private final Properties props = new Properties();
    /** Table name prefix: letters, digits and underscores only. */
    private final String prefix;
    /**
     * Null until first use and again after drop(); read and written only in the synchronized
     * connection() and drop().
     */
    @Nullable private Connection connection;

    public MySqlStore(String host, int port, String database, String user, String password, String prefix,
                      boolean ssl) throws SQLException {
        // Throws when no driver is found; otherwise the first one listed is used and the rest are
        // ignored.
        List<JdbcDrivers.Found> drivers = JdbcDrivers.available();
        if (drivers.isEmpty()) throw new SQLException("no MySQL or MariaDB JDBC driver is available");
        this.driver = drivers.get(0);
        this.url = driver.urlPrefix() + host + ":" + port + "/" + database;
        // Removes every character outside A-Z, a-z, 0-9 and underscore, because the prefix is
        // pasted straight into SQL text; "bsp-core." becomes "bspcore".
        this.prefix = prefix.replaceAll("[^A-Za-z0-9_]", "");
        props.setProperty("user", user);
        props.setProperty("password", password);
        // Both timeouts are in milliseconds: 4 seconds to connect, 15 seconds for a socket read.
        props.setProperty("connectTimeout", "4000");
        props.setProperty("socketTimeout", "15000");
        // The driver is recognised by its URL prefix; any prefix not starting with jdbc:mysql gets
        // the other driver's sslMode spellings.
        if (driver.urlPrefix().startsWith("jdbc:mysql")) {
            props.setProperty("sslMode", ssl ? "REQUIRED" : "DISABLED");
            props.setProperty("allowPublicKeyRetrieval", "true");
        } else {
            props.setProperty("sslMode", ssl ? "trust" : "disable");
        }
    }

    /** Where it connects, without credentials. */
    public String describe() {
        return url;
    }

    /** A table's name with the configured prefix. */
    public String t(String name) {
        // For example, prefix "bsp_" and name "bank" give "bsp_bank"; every statement below builds
        // its table names through this.
        return prefix + name;
    }

    private synchronized Connection connection() throws SQLException {
        // Reuses the cached connection while it is open; a closed one is replaced.
        if (connection != null && !connection.isClosed()) return connection;
        // Connects through the Driver object directly rather than through DriverManager; per JDBC,
        // connect returns null when the driver does not accept the URL, which the next line turns
        // into an error.
        Connection c = driver.driver().connect(url, props);
        if (c == null) throw new SQLException("the driver does not take " + url);
        connection = c;
        return c;
    }

    /** The connection; a failure to open it left the database untouched. */
    private Connection open() throws SQLException {
        try {
            return connection();
        } catch (SQLException e) {
            // Clears any cached connection before reporting, so the next call reconnects from
            // scratch.
            drop();
            throw new MarketDb.Untouched(e);
        }
    }

    /** Drops the connection after a failure, so the next call opens a fresh one. */
    private synchronized void drop() {
        // Close errors are ignored because the connection is discarded either way.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
        connection = null;
    }

    /** Runs work outside a transaction. */
    public <T> T read(Sql<T> work) throws SQLException {
        Connection c = open();
        try {
            // Set on every call so each statement commits on its own, whatever state the
            // connection was left in.
            c.setAutoCommit(true);
            return work.run(c);
        } catch (SQLException e) {
            // SQLState class 08 marks a connection failure, and only those drop the connection;
            // syntax or constraint errors keep it for the next call.
            if (e.getSQLState() != null && e.getSQLState().startsWith("08")) drop();
            throw e;
        }
    }

    /** Runs work in one transaction, retried once after a deadlock or lock wait. */
    public <T> T tx(Sql<T> work) throws SQLException {
        // Each attempt calls open() again, so a retry after a dropped connection starts on a fresh
        // one.
        return SqlRetry.once(() -> {
            Connection c = open();
            try {
                // Failing to turn autocommit off means no statement has run yet, so it is reported
                // as Untouched like a failed open.
                c.setAutoCommit(false);
            } catch (SQLException e) {
                drop();
                throw new MarketDb.Untouched(e);
            }
            try {
                T out = work.run(c);
                c.commit();
                return out;
            } catch (SQLException | RuntimeException e) {
                try {
                    c.rollback();
                } catch (SQLException gone) {
                    // A failed rollback means the connection can't be trusted, so it is dropped
                    // rather than reused.
                    drop();
                }
                throw e;
            } finally {
                try {
                    // Restores autocommit so a later read on the same cached connection does not
                    // run inside a leftover transaction.
                    if (!c.isClosed()) c.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        });
    }

    /** Whether the database answers now. */
    public boolean ping() {
        try {
            // isValid waits up to 4 seconds; any failure, including one from opening the
            // connection, drops it and yields false.
            return read(c -> c.isValid(4));
        } catch (SQLException e) {
            drop();
            return false;
        }
    }

    @Override
    public void close() {
        drop();
    }

    // ---- statements -----------------------------------------------------------------------

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        // Generated keys are requested for every statement so insert can read them back;
        // parameters are numbered from 1.
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // A UUID is stored as its 36-character string to match the CHAR(36) columns, a Boolean
            // as 1 or 0 for the TINYINT flags, and anything else is passed as is.
            ps.setObject(i + 1, a instanceof UUID u ? u.toString() : a instanceof Boolean b ? (b ? 1 : 0) : a);
        }
        return ps;
    }

    /** An INSERT, UPDATE or DELETE; the rows it changed. */
    public static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            // Returns the affected-row count the driver reports; callers such as creditRefund
            // treat exactly 1 as success.
            return ps.executeUpdate();
        }
    }

    /** An INSERT; the key it generated, or -1. */
    public static long insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // An INSERT IGNORE that skipped its row, or a table without an auto-increment key,
                // yields no key row and so -1.
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    /** A SELECT; every row as its column values. */
    public static List<Object[]> rows(Connection c, String sql, Object... args) throws SQLException {
        // Loads the whole result into memory as the driver's own Java types, which num, str and
        // tickets later normalise.
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                out.add(row);
            }
            return out;
        }
    }

    /** The first row of a SELECT, or null. */
    @Nullable
    public static Object[] row(Connection c, String sql, Object... args) throws SQLException {
        // Runs the full query and keeps the first row; no LIMIT is added, so callers select by
        // key.
        List<Object[]> all = rows(c, sql, args);
        return all.isEmpty() ? null : all.get(0);
    }

    public static long num(Object o) {
        // Null counts as 0; a non-number throws ClassCastException, and a fractional value is
        // truncated, so 1234.9 becomes 1234.
        return o == null ? 0 : ((Number) o).longValue();
    }

    public static String str(Object o) {
        // Null counts as the empty string, so a NULL column and a stored "" read the same.
        return o == null ? "" : o.toString();
    }

    // ---- tables -----------------------------------------------------------------------------

    /** Creates the mod's tables that are missing. */
    public void createTables() throws SQLException {
        // Each entry is a table name and column list without the prefix; the loop below adds the
        // prefix and the engine and charset clause.
        String[] tables = {
            "bank (player CHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, lname VARCHAR(64) NOT NULL,"
                + " pieces BIGINT NOT NULL, money MEDIUMTEXT NOT NULL, granted TINYINT NOT NULL,"
                + " accept_pay TINYINT NOT NULL, remote_shops TINYINT NOT NULL, remote_market TINYINT NOT NULL,"
                + " seen_ms BIGINT NOT NULL, box_slots INT NOT NULL, box_until BIGINT NOT NULL, box MEDIUMTEXT,"
                + " daily_day INT NOT NULL, INDEX (lname))",
            "bank_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, player CHAR(36) NOT NULL, ms BIGINT NOT NULL,"
                + " type VARCHAR(16) NOT NULL, pieces BIGINT NOT NULL, shop_id VARCHAR(64) NOT NULL,"
                + " refunded_pieces BIGINT NOT NULL, refunded_coins INT NOT NULL, entry MEDIUMTEXT NOT NULL,"
                + " INDEX (player, id), INDEX (type, ms))",
            "prizes (id BIGINT AUTO_INCREMENT PRIMARY KEY, player CHAR(36) NOT NULL, stack MEDIUMTEXT NOT NULL,"
                + " season INT NOT NULL, place INT NOT NULL, INDEX (player))",
            "state (k VARCHAR(128) PRIMARY KEY, v MEDIUMTEXT NOT NULL)",
            "objects (kind VARCHAR(32) NOT NULL, id VARCHAR(128) NOT NULL, data MEDIUMTEXT NOT NULL,"
                + " ms BIGINT NOT NULL, PRIMARY KEY (kind, id))",
            "pending (id BIGINT AUTO_INCREMENT PRIMARY KEY, player CHAR(36) NOT NULL, stack MEDIUMTEXT NOT NULL,"
                + " INDEX (player))",
            "online (player CHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, server VARCHAR(64) NOT NULL,"
                + " dim VARCHAR(128) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, pos_ms BIGINT NOT NULL,"
                + " seen_ms BIGINT NOT NULL)",
            "lottery_players (player CHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, seen_ms BIGINT NOT NULL,"
                + " ranks TEXT NOT NULL, op TINYINT NOT NULL, server VARCHAR(64) NOT NULL)",
            "credit_kinds (id VARCHAR(64) PRIMARY KEY, data MEDIUMTEXT NOT NULL)",
            "credit_tickets (serial VARCHAR(16) PRIMARY KEY, kind VARCHAR(64) NOT NULL, pieces_left BIGINT NOT NULL,"
                + " first_use BIGINT NOT NULL, owner CHAR(36), owner_name VARCHAR(64) NOT NULL, voided TINYINT NOT NULL,"
                + " created BIGINT NOT NULL, warned INT NOT NULL, updated BIGINT NOT NULL, INDEX (updated))",
            "land_plots (server VARCHAR(64) NOT NULL, dim VARCHAR(128) NOT NULL, id VARCHAR(128) NOT NULL,"
                + " name VARCHAR(128) NOT NULL, ms BIGINT NOT NULL, PRIMARY KEY (server, dim, id))",
            "shop_counts (shop VARCHAR(64) NOT NULL, k VARCHAR(96) NOT NULL, data TEXT NOT NULL,"
                + " PRIMARY KEY (shop, k))",
            "market_lots (id VARCHAR(64) PRIMARY KEY, seller CHAR(36) NOT NULL, state VARCHAR(8) NOT NULL,"
                + " ends_ms BIGINT NOT NULL, listed_ms BIGINT NOT NULL, data MEDIUMTEXT NOT NULL, INDEX (state, listed_ms))",
            "market_collect (id BIGINT AUTO_INCREMENT PRIMARY KEY, seller CHAR(36) NOT NULL, stack MEDIUMTEXT NOT NULL,"
                + " attempt VARCHAR(64), taken_ms BIGINT NOT NULL DEFAULT 0, INDEX (seller), INDEX (attempt))",
            "batches (id VARCHAR(64) PRIMARY KEY, ms BIGINT NOT NULL)",
            "orders (id VARCHAR(64) PRIMARY KEY, buyer CHAR(36) NOT NULL, state VARCHAR(8) NOT NULL,"
                + " data MEDIUMTEXT NOT NULL, INDEX (state))",
            "trade_escrow (attempt VARCHAR(64) NOT NULL, player CHAR(36) NOT NULL, items MEDIUMTEXT NOT NULL,"
                + " ms BIGINT NOT NULL, PRIMARY KEY (attempt, player))",
            "trade_outcomes (attempt VARCHAR(64) PRIMARY KEY, outcome VARCHAR(16) NOT NULL, ms BIGINT NOT NULL)",
            "bounties (id VARCHAR(64) PRIMARY KEY, state VARCHAR(8) NOT NULL, placer CHAR(36) NOT NULL,"
                + " placed_ms BIGINT NOT NULL, closed_ms BIGINT NOT NULL, data MEDIUMTEXT NOT NULL, closed MEDIUMTEXT,"
                + " INDEX (state, placed_ms))",
            "kit_redeems (player CHAR(36) NOT NULL, kit VARCHAR(64) NOT NULL, scope VARCHAR(64) NOT NULL,"
                + " count INT NOT NULL, last_ms BIGINT NOT NULL, owed INT NOT NULL, PRIMARY KEY (player, kit, scope))",
            "scores (server VARCHAR(64) NOT NULL, player CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL,"
                + " totems INT NOT NULL, points INT NOT NULL, best_tier INT NOT NULL, ms BIGINT NOT NULL,"
                + " PRIMARY KEY (server, player))",
            "score_spots (id BIGINT AUTO_INCREMENT PRIMARY KEY, server VARCHAR(64) NOT NULL, owner CHAR(36) NOT NULL,"
                + " tier INT NOT NULL, carried TINYINT NOT NULL, dim VARCHAR(128) NOT NULL, x INT NOT NULL,"
                + " y INT NOT NULL, z INT NOT NULL, ms BIGINT NOT NULL, INDEX (server), INDEX (owner))",
            "score_adjust (player CHAR(36) PRIMARY KEY, points INT NOT NULL, by_name VARCHAR(64) NOT NULL,"
                + " ms BIGINT NOT NULL)",
            "steal_losses (player CHAR(36) NOT NULL, totem CHAR(36) NOT NULL, season INT NOT NULL,"
                + " PRIMARY KEY (player, totem))",
            "steal_watches (player CHAR(36) PRIMARY KEY, until_ms BIGINT NOT NULL)",
            "protection (player CHAR(36) NOT NULL, season INT NOT NULL, rung INT NOT NULL, minutes BIGINT NOT NULL,"
                + " PRIMARY KEY (player, season))",
            "factory_slices (server VARCHAR(64) NOT NULL, dim VARCHAR(128) NOT NULL, pos BIGINT NOT NULL,"
                + " owner CHAR(36) NOT NULL, placed_ms BIGINT NOT NULL, PRIMARY KEY (server, dim, pos), INDEX (owner))",
            "steals (server VARCHAR(64) NOT NULL, dim VARCHAR(128) NOT NULL, x INT NOT NULL, y INT NOT NULL,"
                + " z INT NOT NULL, owner CHAR(36), thief CHAR(36) NOT NULL, thief_name VARCHAR(64) NOT NULL,"
                + " started_ms BIGINT NOT NULL, ends_ms BIGINT NOT NULL, PRIMARY KEY (server, dim, x, y, z))",
            "look_owners (player CHAR(36) PRIMARY KEY, data MEDIUMTEXT NOT NULL, updated_ms BIGINT NOT NULL,"
                + " cleared_ms BIGINT NOT NULL)",
            "tracker_owners (player CHAR(36) PRIMARY KEY, data MEDIUMTEXT NOT NULL, updated_ms BIGINT NOT NULL,"
                + " reset_ms BIGINT NOT NULL)",
            "player_resets (player CHAR(36) PRIMARY KEY, name VARCHAR(64) NOT NULL, reset_ms BIGINT NOT NULL,"
                + " by_name VARCHAR(64) NOT NULL)",
        };
        // Runs outside a transaction; CREATE TABLE commits implicitly in MySQL anyway.
        read(c -> {
            try (Statement s = c.createStatement()) {
                for (String table : tables) {
                    // IF NOT EXISTS leaves an existing table exactly as it is, so columns added to
                    // an entry here never reach a table that already exists.
                    s.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + table
                            + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                }
            }
            return null;
        });
    }

    /** The database's clock, in epoch milliseconds. */
    public long dbNowMs() throws SQLException {
        // Uses the database clock so every server sharing the database reads the same time;
        // CURRENT_TIMESTAMP(3) keeps millisecond precision, and the local clock is used only if no
        // row comes back.
        return read(c -> {
            Object[] r = row(c, "SELECT UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3)) * 1000");
            return r == null ? System.currentTimeMillis() : num(r[0]);
        });
    }

    // ---- bank accounts ----------------------------------------------------------------------

    private static final String ACCOUNT = "name, pieces, money, granted, accept_pay, remote_shops, remote_market,"
            + " seen_ms, box_slots, box_until";

    /** The account row; locked for the transaction when {@code lock}. Null when there is none. */
    @Nullable
    public BankAccount account(Connection c, UUID player, boolean lock) throws SQLException {
        // FOR UPDATE holds the row lock until the transaction ends, so it only has an effect
        // inside tx, where autocommit is off.
        Object[] r = row(c, "SELECT " + ACCOUNT + " FROM " + t("bank") + " WHERE player = ?"
                + (lock ? " FOR UPDATE" : ""), player);
        if (r == null) return null;
        BankAccount a = new BankAccount();
        a.name = str(r[0]);
        a.pieces = num(r[1]);
        // The money column is one SNBT text holding coins and stamps; an empty string parses to an
        // empty tag.
        CompoundTag money = parse(str(r[2]));
        int[] coins = money.m_128465_("Coins");
        // Copies only as many tiers as both arrays have: extra stored tiers are dropped and
        // missing ones keep the account's default values.
        System.arraycopy(coins, 0, a.coins, 0, Math.min(coins.length, a.coins.length));
        BankStamps.load(money.m_128437_("Stamps", 10), a.stamps);
        // The TINYINT flags read as true for any nonzero value.
        a.granted = num(r[3]) != 0;
        a.acceptPay = num(r[4]) != 0;
        a.remoteShops = num(r[5]) != 0;
        a.remoteMarket = num(r[6]) != 0;
        a.seenMs = num(r[7]);
        a.boxSlots = (int) num(r[8]);
        a.boxUntilMs = num(r[9]);
        return a;
    }

    /** Creates an empty account row when there is none. */
    public void ensureAccount(Connection c, UUID player, String name) throws SQLException {
        // INSERT IGNORE leaves an existing row untouched, name included; a new row starts with
        // accepting payments on, the other flags and counters at 0, daily_day at -1, and lname as
        // the lowercased name for the lname index.
        update(c, "INSERT IGNORE INTO " + t("bank") + " (player, name, lname, pieces, money, granted, accept_pay,"
                + " remote_shops, remote_market, seen_ms, box_slots, box_until, daily_day)"
                + " VALUES (?, ?, ?, 0, ?, 0, 1, 0, 0, 0, 0, 0, -1)", player, name, name.toLowerCase(),
                money(new BankAccount()));
    }

    /** The account, created empty when missing, locked for the transaction. */
    public BankAccount lockAccount(Connection c, UUID player) throws SQLException {
        // Creating the row first means the locking SELECT finds a row, and a row created here gets
        // an empty name.
        ensureAccount(c, player, "");
        return account(c, player, true);
    }

    /** Writes back what a money change touches: pieces, coins and stamps. */
    public void writeMoney(Connection c, UUID player, BankAccount a) throws SQLException {
        // Only pieces and money are written, so flags and box fields changed on the object are not
        // saved by this call.
        update(c, "UPDATE " + t("bank") + " SET pieces = ?, money = ? WHERE player = ?", a.pieces, money(a), player);
    }

    static String money(BankAccount a) {
        CompoundTag tag = new CompoundTag();
        // Stores a clone of the coin array under "Coins", the key account() reads back.
        tag.m_128385_("Coins", a.coins.clone());
        tag.m_128365_("Stamps", BankStamps.save(a.stamps));
        // The tag's text form is the SNBT that parse reads back in account().
        return tag.toString();
    }

    static CompoundTag parse(String snbt) {
        try {
            // The checked parse exception becomes an unchecked IllegalStateException, which tx
            // catches and rolls back on.
            return snbt.isEmpty() ? new CompoundTag() : TagParser.m_129359_(snbt);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalStateException("unreadable stored data: " + e.getMessage());
        }
    }

    /**
     * Applies a signed change of pieces, coins and stamps, as the local ledger does; false (and
     * nothing written) when it would leave a balance below zero.
     */
    public boolean adjust(Connection c, UUID player, BankAccount a, long deltaPieces, int[] deltaCoins,
                          @Nullable CoinTier stampTier, @Nullable List<BankStamps.Lot> add, int take,
                          @Nullable String team) throws SQLException {
        // Every balance check runs before anything changes, so a false return leaves both the
        // object and the row untouched; with 50 pieces, a delta of -80 gives 130 short of...
        // rather, 50 - 80 = -30, so false.
        if (a.pieces + deltaPieces < 0) return false;
        // Only tiers present in both arrays are checked and applied; extra entries in deltaCoins
        // are ignored.
        for (int tier = 0; tier < deltaCoins.length && tier < a.coins.length; tier++) {
            if (a.coins[tier] + deltaCoins[tier] < 0) return false;
        }
        if (stampTier != null && take > 0) {
            // Stamps are taken before any are added, and the lots taken are kept in a.picked for
            // the caller.
            a.picked = BankStamps.pick(a, stampTier, take, team);
            BankStamps.remove(a, stampTier, a.picked);
        }
        if (stampTier != null && add != null) BankStamps.add(a, stampTier, add);
        a.pieces += deltaPieces;
        for (int tier = 0; tier < deltaCoins.length && tier < a.coins.length; tier++) a.coins[tier] += deltaCoins[tier];
        // The whole money column is rewritten with the updated coins and stamps.
        writeMoney(c, player, a);
        return true;
    }

    // ---- bank log ---------------------------------------------------------------------------

    /** Adds a log row; its new id. */
    public long log(Connection c, UUID player, BankTransaction row) throws SQLException {
        // The type is stored by enum name, and the full entry SNBT is stored alongside the refund
        // columns.
        return insert(c, "INSERT INTO " + t("bank_log") + " (player, ms, type, pieces, shop_id, refunded_pieces,"
                + " refunded_coins, entry) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", player, row.ms(), row.type().name(),
                row.pieces(), row.shopId(), row.refundedPieces(), row.refundedCoins(), row.save().toString());
    }

    /** A player's log rows, newest first. */
    public List<BankTransaction> logRead(Connection c, UUID player, int max) throws SQLException {
        List<BankTransaction> out = new ArrayList<>();
        // Newest first by auto-increment id, at most max rows.
        for (Object[] r : rows(c, "SELECT id, refunded_pieces, refunded_coins, entry FROM " + t("bank_log")
                + " WHERE player = ? ORDER BY id DESC LIMIT ?", player, max)) {
            out.add(logRow(r));
        }
        return out;
    }

    /** A row of {@code id, refunded_pieces, refunded_coins, entry} as the transaction it holds. */
    static BankTransaction logRow(Object[] r) {
        // The id and refund amounts come from the columns and replace the copies inside the stored
        // entry; all other fields come from the entry.
        BankTransaction t = BankTransaction.load(parse(str(r[3])));
        return new BankTransaction(t.ms(), t.type(), t.with(), t.detail(), t.pieces(), t.coinTier(), t.coinCount(),
                t.server(), t.shopId(), t.itemId(), num(r[0]), num(r[1]), (int) num(r[2]), t.refundOf());
    }

    // ---- store credit (for DbCredit) --------------------------------------------------------

    public void creditKindWrite(String id, String snbt) throws SQLException {
        // REPLACE deletes any row with the same id and inserts the new one; each credit-kind call
        // runs on its own with autocommit.
        read(c -> update(c, "REPLACE INTO " + t("credit_kinds") + " (id, data) VALUES (?, ?)", id, snbt));
    }

    public void creditKindDelete(String id) throws SQLException {
        read(c -> update(c, "DELETE FROM " + t("credit_kinds") + " WHERE id = ?", id));
    }

    public boolean creditKindExists(String id) throws SQLException {
        // True when a row with that id exists.
        return read(c -> row(c, "SELECT 1 FROM " + t("credit_kinds") + " WHERE id = ?", id) != null);
    }

    public Map<String, String> creditKindsRead() throws SQLException {
        return read(c -> {
            Map<String, String> out = new LinkedHashMap<>();
            // Ordered by id, and the LinkedHashMap keeps that order.
            for (Object[] r : rows(c, "SELECT id, data FROM " + t("credit_kinds") + " ORDER BY id")) {
                out.put(str(r[0]), str(r[1]));
            }
            return out;
        });
    }

    public boolean creditTicketInsert(String serial, String kind, long left, @Nullable UUID owner, String ownerName,
                                      long createdMs) throws SQLException {
        // INSERT IGNORE changes 1 row for a new serial and 0 for an existing one, so true means
        // this call created the ticket; updated takes the database clock so creditTicketsChanged
        // sees it.
        return read(c -> update(c, "INSERT IGNORE INTO " + t("credit_tickets") + " (serial, kind, pieces_left,"
                + " first_use, owner, owner_name, voided, created, warned, updated)"
                + " VALUES (?, ?, ?, 0, ?, ?, 0, ?, 0, ?)", serial, kind, left, owner, ownerName == null ? "" : ownerName,
                createdMs, dbNow(c)) == 1);
    }

    private static final String TICKET = "serial, kind, pieces_left, first_use, owner, owner_name, voided, created,"
            + " warned, updated";

    public List<Object[]> creditTicketsRead(Collection<String> serials) throws SQLException {
        if (serials.isEmpty()) return List.of();
        // One placeholder per serial, e.g. three serials give "?, ?, ?"; the empty case returns
        // early because IN () is not valid SQL.
        String marks = String.join(", ", java.util.Collections.nCopies(serials.size(), "?"));
        return read(c -> tickets(rows(c, "SELECT " + TICKET + " FROM " + t("credit_tickets")
                + " WHERE serial IN (" + marks + ")", serials.toArray())));
    }

    public List<Object[]> creditTicketsChanged(long sinceMs) throws SQLException {
        // Uses >= so rows updated exactly at sinceMs are returned again on the next poll.
        return read(c -> tickets(rows(c, "SELECT " + TICKET + " FROM " + t("credit_tickets")
                + " WHERE updated >= ?", sinceMs)));
    }

    /** Rows in the types DbCredit reads: String, String, Long, Long, String|null, String, Integer, Long, Integer, Long. */
    private static List<Object[]> tickets(List<Object[]> rows) {
        // Converts in place; indexes follow the TICKET column order, and the owner stays null when
        // the column is NULL.
        for (Object[] r : rows) {
            r[2] = num(r[2]);
            r[3] = num(r[3]);
            r[4] = r[4] == null ? null : r[4].toString();
            r[5] = str(r[5]);
            r[6] = (int) num(r[6]);
            r[7] = num(r[7]);
            r[8] = (int) num(r[8]);
            r[9] = num(r[9]);
        }
        return rows;
    }

    /**
     * Same query as dbNowMs but on the caller's connection, so it runs inside the caller's
     * transaction.
     */
    private static long dbNow(Connection c) throws SQLException {
        Object[] r = row(c, "SELECT UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3)) * 1000");
        return r == null ? System.currentTimeMillis() : num(r[0]);
    }

    /**
     * Spends from several tickets at once: each must be unvoided, owned by nobody or this player,
     * within its time since first use and hold the pieces. All or nothing; the time of the spend,
     * or -1 when nothing was spent.
     */
    public long creditSpend(List<String> serials, List<Long> pieces, List<Long> durationsMs, UUID player, String name)
            throws SQLException {
        // The three lists are read by the same index i, so they must have equal length; tickets
        // are locked in list order.
        return tx(c -> {
            long now = dbNow(c);
            for (int i = 0; i < serials.size(); i++) {
                Object[] r = row(c, "SELECT pieces_left, first_use, owner, voided FROM " + t("credit_tickets")
                        + " WHERE serial = ? FOR UPDATE", serials.get(i));
                // A missing or voided ticket, or one holding fewer pieces than asked, fails the
                // whole spend; the rollback also undoes updates to tickets earlier in the list.
                if (r == null || num(r[3]) != 0 || num(r[0]) < pieces.get(i)) { c.rollback(); return -1L; }
                // An owner that is NULL or empty counts as unowned; any other owner must be this
                // player's id.
                if (r[2] != null && !r[2].toString().isEmpty() && !r[2].toString().equals(player.toString())) {
                    c.rollback();
                    return -1L;
                }
                long first = num(r[1]);
                // A first_use of 0 means never used and a duration of 0 means no limit; with first
                // use at 1000, duration 500 and now 1600, 1600 > 1500 so the ticket has expired.
                if (first > 0 && durationsMs.get(i) > 0 && now > first + durationsMs.get(i)) { c.rollback(); return -1L; }
                // first_use is set only on the first spend; the spender becomes the owner, and
                // updated moves to now.
                update(c, "UPDATE " + t("credit_tickets") + " SET pieces_left = pieces_left - ?,"
                        + " first_use = IF(first_use = 0, ?, first_use), owner = ?, owner_name = ?, updated = ?"
                        + " WHERE serial = ?", pieces.get(i), now, player, name, now, serials.get(i));
            }
            return now;
        });
    }

    public boolean creditRefund(String serial, long pieces) throws SQLException {
        // Voided tickets are not refunded; true only when exactly one row changed.
        return read(c -> update(c, "UPDATE " + t("credit_tickets") + " SET pieces_left = pieces_left + ?, updated = ?"
                + " WHERE serial = ? AND voided = 0", pieces, dbNow(c), serial) == 1);
    }

    public void creditVoid(String serial) throws SQLException {
        // Also moves updated so pollers of creditTicketsChanged pick up the void.
        read(c -> update(c, "UPDATE " + t("credit_tickets") + " SET voided = 1, updated = ? WHERE serial = ?",
                dbNow(c), serial));
    }

    public void creditWarned(String serial, int warned) throws SQLException {
        // Stores the given warned count as is and moves updated.
        read(c -> update(c, "UPDATE " + t("credit_tickets") + " SET warned = ?, updated = ? WHERE serial = ?",
                warned, dbNow(c), serial));
    }

    public void landPlotsReplace(String server, List<CreditStore.LandPlot> plots, long keepSeconds)
            throws SQLException {
        // One transaction, so readers see either the old or the new plot set for this server.
        tx(c -> {
            long now = dbNow(c);
            // Clears this server's plots and any server's rows older than keepSeconds; with
            // keepSeconds 600 that is ms < now - 600000.
            update(c, "DELETE FROM " + t("land_plots") + " WHERE server = ? OR ms < ?", server,
                    now - keepSeconds * 1000L);
            for (CreditStore.LandPlot p : plots) {
                // Every plot gets the same database time, which landPlotsRead compares against.
                update(c, "REPLACE INTO " + t("land_plots") + " (server, dim, id, name, ms) VALUES (?, ?, ?, ?, ?)",
                        server, p.dimension(), p.id(), p.name(), now);
            }
            return null;
        });
    }

    public List<CreditStore.LandPlot> landPlotsRead(long keepSeconds) throws SQLException {
        return read(c -> {
            List<CreditStore.LandPlot> out = new ArrayList<>();
            // Only rows written within keepSeconds of the database clock are returned, so servers
            // that stop writing fall out.
            for (Object[] r : rows(c, "SELECT server, dim, id, name FROM " + t("land_plots") + " WHERE ms >= ?",
                    dbNow(c) - keepSeconds * 1000L)) {
                out.add(new CreditStore.LandPlot(str(r[0]), str(r[1]), str(r[2]), str(r[3])));
            }
            return out;
        });
    }

    // ---- shared values and objects ----------------------------------------------------------

    /** A shared state value, "" when absent. */
    public String state(Connection c, String key, boolean lock) throws SQLException {
        // Absent and stored-empty values both come back as "".
        Object[] r = row(c, "SELECT v FROM " + t("state") + " WHERE k = ?" + (lock ? " FOR UPDATE" : ""), key);
        return r == null ? "" : str(r[0]);
    }

    public void putState(Connection c, String key, String value) throws SQLException {
        // REPLACE overwrites any existing value for the key.
        update(c, "REPLACE INTO " + t("state") + " (k, v) VALUES (?, ?)", key, value);
    }

    /** Writes one shared object (a team, a shop...) as SNBT under its kind and id. */
    public void putObject(Connection c, String kind, String id, String data) throws SQLException {
        // The ms column takes this server's local clock, not the database clock used by the credit
        // and land tables.
        update(c, "REPLACE INTO " + t("objects") + " (kind, id, data, ms) VALUES (?, ?, ?, ?)", kind, id, data,
                System.currentTimeMillis());
    }

    @Nullable
    public String object(Connection c, String kind, String id, boolean lock) throws SQLException {
        // Null when no row matches kind and id; the lock applies only inside tx.
        Object[] r = row(c, "SELECT data FROM " + t("objects") + " WHERE kind = ? AND id = ?"
                + (lock ? " FOR UPDATE" : ""), kind, id);
        return r == null ? null : str(r[0]);
    }

    /** Every object of a kind: id to data, in id order. */
    public Map<String, String> objects(Connection c, String kind) throws SQLException {
        Map<String, String> out = new LinkedHashMap<>();
        // Ordered by id, and the LinkedHashMap keeps that order.
        for (Object[] r : rows(c, "SELECT id, data FROM " + t("objects") + " WHERE kind = ? ORDER BY id", kind)) {
            out.put(str(r[0]), str(r[1]));
        }
        return out;
    }

    public void deleteObject(Connection c, String kind, String id) throws SQLException {
        // Deleting an object that does not exist changes nothing and raises no error.
        update(c, "DELETE FROM " + t("objects") + " WHERE kind = ? AND id = ?", kind, id);
    }
}
