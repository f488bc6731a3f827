/*
 * Declares every server-side setting of the mod as ForgeConfigSpec values and builds them into one
 * spec, SPEC, in a static block that walks the builder section by section with push and pop and
 * assigns each field as its key is defined. The network connection fields are the same objects as
 * NetworkConfig's, while copies under the old keys stay defined here so existing files still have
 * a place for them. Callers read values through getOr, which falls back when the file is unloaded
 * or a value is null, and levelValue, which picks a per-level list entry and reuses the last one
 * for higher levels. Three moveOld methods are one-time migrations: each checks its flag, rewrites
 * values still at an old default, then sets the flag and saves the whole spec.
 */
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.storage.NetworkConfig;
import com.tortavik.bsp_core.totem.TotemDimensions;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The server config, {@code bsp_core-server.toml}: every setting of BSP-Core except the
 * network connection, which lives in {@link NetworkConfig}.
 *
 * <p>Read a value through {@link #getOr}, which gives the caller's fallback while the file
 * is not loaded yet.</p>
 */
public final class BSPConfig {

    /**
     * Built in the static block only after every value is defined.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Element validators for defineList and defineListAllowEmpty: each entry is tested with one of
     * these, so a list holding an entry of the wrong type fails validation. STRING, INT and DOUBLE
     * check the exact boxed class, so an Integer entry fails DOUBLE.
     */
    private static final Predicate<Object> STRING = o -> o instanceof String;
    private static final Predicate<Object> INT = o -> o instanceof Integer;
    private static final Predicate<Object> DOUBLE = o -> o instanceof Double;
    // A TOML list may mix 1 and 1.5, so these lists take any number.
    private static final Predicate<Object> NUMBER = o -> o instanceof Number;
    /**
     * Upper bounds for defineInRange that leave a value bounded only from below, as with
     * restoreWaitSeconds, which accepts 1 up to Integer.MAX_VALUE.
     */
    private static final int MAX = Integer.MAX_VALUE;
    private static final double DMAX = Double.MAX_VALUE;

    /** Where totems may stand when nothing else is configured. */
    private static final List<String> VANILLA_DIMENSIONS =
            List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    // Storage.
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID;
    /**
     * The validator in the static block accepts only "local" and "mysql", compared exactly, so
     * "MySQL" or " local" fails.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;
    /**
     * Paired with restoreWaitSeconds: per their comments, a login waits for the inventory restore
     * up to that many seconds, 30 by default, before handing over anyway.
     */
    public static final ForgeConfigSpec.BooleanValue STORAGE_DELIVER_ON_RESTORE;
    public static final ForgeConfigSpec.IntValue STORAGE_RESTORE_WAIT_SECONDS;
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CHANNEL;

    // The network settings as older builds kept them here; NetworkConfig moves them out and
    // clears them, so their defaults equal NetworkConfig's.
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_HOST;
    /**
     * Each old key keeps its old path and range, such as storage.port at 1 to 65535 or
     * storage.redis.db at 0 to 15, all sharing the one "moved" comment.
     */
    public static final ForgeConfigSpec.IntValue OLD_STORAGE_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.BooleanValue OLD_STORAGE_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_HOST;
    public static final ForgeConfigSpec.IntValue OLD_REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue OLD_REDIS_SSL;
    public static final ForgeConfigSpec.IntValue OLD_REDIS_DB;

    // The network settings under their old names: BSP-InventorySync and BSP-Server Utilities
    // look these fields up by reflection. They read bsp_core-network.toml.
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST = NetworkConfig.DB_HOST;
    /**
     * Each alias holds a reference to NetworkConfig's own ConfigValue, so reading either field
     * gives the same value. These values are not defined on this class's builder and are not part
     * of SPEC. The initializers run before the static block because they come first in the class.
     */
    public static final ForgeConfigSpec.IntValue STORAGE_PORT = NetworkConfig.DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE = NetworkConfig.DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER = NetworkConfig.DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD = NetworkConfig.DB_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_TABLE_PREFIX = NetworkConfig.DB_TABLE_PREFIX;
    public static final ForgeConfigSpec.BooleanValue STORAGE_SSL = NetworkConfig.DB_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST = NetworkConfig.REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT = NetworkConfig.REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD = NetworkConfig.REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue REDIS_SSL = NetworkConfig.REDIS_SSL;
    public static final ForgeConfigSpec.IntValue REDIS_DB = NetworkConfig.REDIS_DB;

    // Restrictions and staff.
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALLOWED_DIMENSIONS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ACTIVE_DIMENSIONS;
    /**
     * Checked by isNoTotemServer against storage.serverId, with both sides trimmed.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> NO_TOTEM_SERVERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ADMINS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MODERATORS;

    // Bank, deposit box, coin factory, coin vault.
    public static final ForgeConfigSpec.IntValue BANK_PIECES_PER_COPPER;
    public static final ForgeConfigSpec.IntValue BANK_COIN_MARKUP_PERCENT;
    public static final ForgeConfigSpec.IntValue BANK_STARTING_PIECES;
    public static final ForgeConfigSpec.IntValue BANK_DAILY_REWARD;
    public static final ForgeConfigSpec.IntValue BANK_LOG_DAYS;
    public static final ForgeConfigSpec.IntValue BANK_LOG_ENTRIES;
    public static final ForgeConfigSpec.IntValue BANK_PAY_CONFIRM;
    public static final ForgeConfigSpec.IntValue BANK_REMOTE_UNLOCK_COINS;
    public static final ForgeConfigSpec.ConfigValue<String> BANK_REMOTE_UNLOCK_TIER;
    public static final ForgeConfigSpec.IntValue BANK_MARKET_UNLOCK_COINS;
    public static final ForgeConfigSpec.ConfigValue<String> BANK_MARKET_UNLOCK_TIER;
    public static final ForgeConfigSpec.IntValue BOX_RENT_PER_DAY;
    public static final ForgeConfigSpec.IntValue BOX_FEE_PER_DAY;
    public static final ForgeConfigSpec.IntValue BOX_SLOT_STEP_PIECES;
    public static final ForgeConfigSpec.IntValue BOX_MAX_DAYS;
    public static final ForgeConfigSpec.IntValue FACTORY_MAX_PER_PLAYER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> FACTORY_MAX_PER_TEAM_SIZE;
    public static final ForgeConfigSpec.IntValue VAULT_INTRUDER_BREAK_SECONDS;
    public static final ForgeConfigSpec.IntValue VAULT_INTEREST_UNIT;
    public static final ForgeConfigSpec.DoubleValue VAULT_XP_RATE;
    public static final ForgeConfigSpec.DoubleValue VAULT_TETRIUM_RATE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> VAULT_STEP_VALUES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Number>> VAULT_STEP_MULTIPLIERS;
    public static final ForgeConfigSpec.DoubleValue VAULT_MAX_XP_PER_DAY;
    public static final ForgeConfigSpec.DoubleValue VAULT_MAX_TETRIUM_PER_DAY;
    public static final ForgeConfigSpec.DoubleValue VAULT_MAX_ILLYRIUM_PER_DAY;
    public static final ForgeConfigSpec.IntValue VAULT_ILLYRIUM_VALUE_PER_INGOT;
    public static final ForgeConfigSpec.IntValue VAULT_ILLYRIUM_PER_PERIOD;
    public static final ForgeConfigSpec.DoubleValue VAULT_ILLYRIUM_PERIOD_DAYS;
    public static final ForgeConfigSpec.DoubleValue VAULT_CAP_DAYS;
    public static final ForgeConfigSpec.DoubleValue VAULT_PRIZE_HOURS;
    public static final ForgeConfigSpec.IntValue VAULT_PRIZE_MIN_VALUE;
    public static final ForgeConfigSpec.IntValue VAULT_PRIZE_MAX_WAITING;
    public static final ForgeConfigSpec.IntValue VAULT_PRIZE_RARE_WEIGHT;
    /**
     * Starts false and is set true by moveOldVaultRates, so that migration runs at most once per
     * config file; tcrucNuggetsMoved and lavaRatesMoved below work the same way.
     */
    public static final ForgeConfigSpec.BooleanValue VAULT_RATES_MOVED;

    // Shops, market, bounties, kits, score board.
    public static final ForgeConfigSpec.ConfigValue<String> SHOP_TIME_ZONE;
    public static final ForgeConfigSpec.IntValue SHOP_LOTTERY_PERCENT;
    public static final ForgeConfigSpec.IntValue DISPLAY_SECONDS;
    public static final ForgeConfigSpec.IntValue MARKET_TAX_PERCENT;
    public static final ForgeConfigSpec.IntValue MARKET_MAX_STACKS;
    public static final ForgeConfigSpec.IntValue MARKET_MAX_LOTS;
    public static final ForgeConfigSpec.IntValue MARKET_DAYS;
    public static final ForgeConfigSpec.IntValue MARKET_MAX_ORDERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MARKET_REFUSED;
    public static final ForgeConfigSpec.IntValue BOUNTY_MAX_DAYS;
    public static final ForgeConfigSpec.IntValue BOUNTY_MIN_PIECES;
    public static final ForgeConfigSpec.IntValue BOUNTY_MAX_OPEN;
    public static final ForgeConfigSpec.IntValue BOUNTY_MAX_ACCEPTED;
    public static final ForgeConfigSpec.IntValue BOUNTY_NOTES_MAX;
    public static final ForgeConfigSpec.BooleanValue KIT_ENABLED;
    public static final ForgeConfigSpec.IntValue KIT_MAX_ITEMS;
    public static final ForgeConfigSpec.BooleanValue KIT_SHOW_REDEEMED;
    public static final ForgeConfigSpec.BooleanValue KIT_DELIVER_ON_RESTORE;
    public static final ForgeConfigSpec.IntValue KIT_GRANT_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue KIT_STEAL_BACK_HOURS;
    public static final ForgeConfigSpec.IntValue SCORE_REFRESH_SECONDS;
    public static final ForgeConfigSpec.IntValue SCORE_SERVER_TIMEOUT_MINUTES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> SCORE_TIER_POINTS;
    public static final ForgeConfigSpec.IntValue SCORE_LEDGER_SWEEP;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SCORE_VIP_GROUPS;

    // Teams and alliances.
    public static final ForgeConfigSpec.BooleanValue TEAM_ENABLED;
    public static final ForgeConfigSpec.BooleanValue TEAM_CHAT_TAG;
    public static final ForgeConfigSpec.IntValue TEAM_HISTORY_SIZE;
    public static final ForgeConfigSpec.IntValue TEAM_INVITE_SECONDS;
    public static final ForgeConfigSpec.IntValue TEAM_MAX_MEMBERS;
    public static final ForgeConfigSpec.BooleanValue TEAM_MEMBERS_INVITE;
    public static final ForgeConfigSpec.IntValue TEAM_NAME_MIN;
    public static final ForgeConfigSpec.IntValue TEAM_NAME_MAX;
    public static final ForgeConfigSpec.BooleanValue TEAM_TEAMMATES_STEAL;
    public static final ForgeConfigSpec.IntValue TEAM_UPGRADE_SURCHARGE;
    public static final ForgeConfigSpec.BooleanValue ALLIANCE_ENABLED;
    public static final ForgeConfigSpec.IntValue ALLIANCE_MAX_TEAMS;
    public static final ForgeConfigSpec.BooleanValue ALLIANCE_ALLOW_ALARM;
    public static final ForgeConfigSpec.BooleanValue ALLIANCE_ALLOW_WARD;
    public static final ForgeConfigSpec.BooleanValue ALLIANCE_ALLOW_MACHINES;
    public static final ForgeConfigSpec.BooleanValue ALLIANCE_ALLOW_CLOAK;
    public static final ForgeConfigSpec.IntValue ALLIANCE_LEFT_HOURS;
    public static final ForgeConfigSpec.IntValue ALLIANCE_BREAK_HOURS;
    public static final ForgeConfigSpec.DoubleValue ALLIANCE_BREAK_STEAL;

    // Discord, proxy chat, transfers between servers, logout.
    public static final ForgeConfigSpec.BooleanValue DISCORD_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> DISCORD_REDIS_CHANNEL;
    public static final ForgeConfigSpec.ConfigValue<String> DISCORD_SERVER_NAME;
    public static final ForgeConfigSpec.BooleanValue PROXY_RELAY_CHAT;
    public static final ForgeConfigSpec.IntValue TRANSFER_SECONDS;
    public static final ForgeConfigSpec.IntValue TRANSFER_TIMEOUT_HOURS;
    public static final ForgeConfigSpec.IntValue LOGOUT_RETURN_MINUTES;

    // Totems: steals, buffs, Tripwire, raid prices, looks, decoys, radiation.
    public static final ForgeConfigSpec.IntValue STEAL_SECONDS;
    public static final ForgeConfigSpec.IntValue MIN_STEAL_SECONDS;
    public static final ForgeConfigSpec.IntValue MAX_STEAL_SECONDS;
    public static final ForgeConfigSpec.IntValue STEAL_RADIUS;
    public static final ForgeConfigSpec.IntValue STEAL_GRACE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue RESISTANCE_PER_LEVEL;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> FEATHERFALL_REDUCTION;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> BOUNCY_REDUCTION;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> BOUNCY_BOUNCE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> SHROUD_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> THIEF_STEP_TRIPWIRE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> TRIPWIRE_RANGES;
    public static final ForgeConfigSpec.IntValue TRIPWIRE_HOLD_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> RAID_LEVEL_COINS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> RAID_LEVEL_XP;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LOOKS_EXCLUSIVE_HATS;
    public static final ForgeConfigSpec.IntValue DECOY_MAX;
    public static final ForgeConfigSpec.BooleanValue RADIATION_ENABLED;
    public static final ForgeConfigSpec.IntValue RADIATION_FULL_LEVEL;
    public static final ForgeConfigSpec.IntValue RADIATION_MAX_SEEN;
    public static final ForgeConfigSpec.DoubleValue RADIATION_EXPONENT;
    public static final ForgeConfigSpec.DoubleValue RADIATION_BLUR;
    public static final ForgeConfigSpec.DoubleValue RADIATION_LAYER_CUT;
    public static final ForgeConfigSpec.IntValue RADIATION_MAX_LAYERS;
    public static final ForgeConfigSpec.IntValue RADIATION_CHECK_RADIUS;
    public static final ForgeConfigSpec.IntValue RADIATION_CHECK_SECONDS;

    // Machines: Totem Forge, Combination Forge, crucibles, RF upgrades.
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TFORGE_BILL;
    public static final ForgeConfigSpec.ConfigValue<String> TFORGE_COIN_TIER;
    public static final ForgeConfigSpec.IntValue TFORGE_COINS_PER_TOTEM;
    public static final ForgeConfigSpec.IntValue TFORGE_FREE_SET_HOURS;
    public static final ForgeConfigSpec.IntValue TFORGE_PAID_SET_HOURS;
    public static final ForgeConfigSpec.IntValue TFORGE_POUR_SECONDS;
    public static final ForgeConfigSpec.IntValue TFORGE_TICKS_PER_INGOT;
    public static final ForgeConfigSpec.IntValue TFORGE_LAVA_PER_INGOT;
    public static final ForgeConfigSpec.IntValue TFORGE_LAVA_TANK;
    public static final ForgeConfigSpec.IntValue TFORGE_STEAL_SECONDS;
    public static final ForgeConfigSpec.IntValue FORGE_TICKS;
    public static final ForgeConfigSpec.IntValue FORGE_BUCKET_TICKS;
    public static final ForgeConfigSpec.IntValue FORGE_LAVA_PER_JOB;
    public static final ForgeConfigSpec.IntValue FORGE_LAVA_TANK;
    public static final ForgeConfigSpec.IntValue TCRUC_TICKS;
    public static final ForgeConfigSpec.IntValue TCRUC_BUCKET_TICKS;
    public static final ForgeConfigSpec.IntValue TCRUC_LAVA_PER_ORE;
    public static final ForgeConfigSpec.IntValue TCRUC_LAVA_TANK;
    public static final ForgeConfigSpec.IntValue TCRUC_NUGGETS;
    public static final ForgeConfigSpec.IntValue TCRUC_PER_UPGRADE;
    public static final ForgeConfigSpec.IntValue TCRUC_SLAG;
    public static final ForgeConfigSpec.BooleanValue TCRUC_NUGGETS_MOVED;
    public static final ForgeConfigSpec.BooleanValue LAVA_RATES_MOVED;
    public static final ForgeConfigSpec.IntValue ICRUC_TANK;
    public static final ForgeConfigSpec.IntValue RF_CAPACITY;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Number>> RF_BONUS;

    // Plasma: links, accelerators, tanks, projectors, mob chambers and mob powers.
    public static final ForgeConfigSpec.BooleanValue LINK_WAKE;
    public static final ForgeConfigSpec.DoubleValue LINK_LOSS;
    public static final ForgeConfigSpec.IntValue LINK_RF_CAPACITY;
    public static final ForgeConfigSpec.IntValue LINK_EXPANDER_MAX;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LINK_DIMENSION_BLACKLIST;
    public static final ForgeConfigSpec.IntValue ACCELERATOR_LINKS;
    public static final ForgeConfigSpec.IntValue ACCELERATOR_MAX;
    public static final ForgeConfigSpec.IntValue ACCELERATOR_RF;
    public static final ForgeConfigSpec.IntValue DECELERATOR_RF;
    public static final ForgeConfigSpec.IntValue INTERFACE_SIDE_MAX;
    public static final ForgeConfigSpec.IntValue PROJECTOR_USE;
    public static final ForgeConfigSpec.IntValue AURA_SPHERE_VIEW_DISTANCE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CHAMBER_DROP_POWERS;
    public static final ForgeConfigSpec.IntValue CHAMBER_MB_PER_WORTH;
    public static final ForgeConfigSpec.DoubleValue CHAMBER_START_FRACTION;
    public static final ForgeConfigSpec.IntValue CHAMBER_SERVER_CAP;
    public static final ForgeConfigSpec.IntValue CHAMBER_TIMER_SECONDS;
    public static final ForgeConfigSpec.IntValue CHAMBER_TIMER_STEP;
    public static final ForgeConfigSpec.IntValue CHAMBER_TIMER_MIN;
    public static final ForgeConfigSpec.IntValue CHAMBER_CAP;
    public static final ForgeConfigSpec.IntValue CHAMBER_FLOOR_PER_MOB;
    public static final ForgeConfigSpec.DoubleValue CHAMBER_BURN;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> MOB_MEND_PER_SECOND;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> MOB_GROWTH_BOOST;
    public static final ForgeConfigSpec.IntValue MOB_KEEP_MINUTES;

    // Compass Tuner, tracking, Remote Transmitter.
    public static final ForgeConfigSpec.IntValue TUNER_MAX;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TUNER_MATERIALS;
    public static final ForgeConfigSpec.IntValue TUNER_ENERGY_CAPACITY;
    public static final ForgeConfigSpec.IntValue TUNER_FE_PER_TICK;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> TUNER_MINUTES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> TUNER_SPEED_COSTS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TUNER_SPEED_TIERS;
    public static final ForgeConfigSpec.IntValue TRACKING_FREE_SLOTS;
    public static final ForgeConfigSpec.IntValue TRACKING_MAX_SLOTS;
    public static final ForgeConfigSpec.IntValue TRACKING_SLOT_PRICE_STEP;
    public static final ForgeConfigSpec.IntValue TRACKING_REMOTE_DIAMONDS;
    public static final ForgeConfigSpec.IntValue TRACKING_OUTLINE_RANGE;
    public static final ForgeConfigSpec.IntValue TRACKING_NETWORK_SECONDS;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_MAX_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_FE_BUFFER;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_BASE_RANGE;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_RANGE_PER_CARD;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_MAX_RANGE;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_FE_BASE;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_FE_PER_CARD;
    public static final ForgeConfigSpec.IntValue TRANSMITTER_LINK_ILLYRIUM;

    static {
        // One builder collects every key. push opens a section and pop closes it, and a key's full
        // path is its open sections plus its own name, so storage.host and storage.redis.host are
        // distinct keys though both are named host.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("storage");
        STORAGE_SERVER_ID = b.comment("This server's id on the network: unique per server, shown to players.")
                .define("serverId", "server");
        // comment takes several strings, each written as its own comment line above the key, and
        // the network file's name comes from NetworkConfig.FILE.
        STORAGE_MODE = b.comment("\"local\" keeps everything in this world's saved data;",
                        "\"mysql\" shares it through the database set in config/" + NetworkConfig.FILE + ".")
                .define("mode", "local", o -> "local".equals(o) || "mysql".equals(o));
        STORAGE_DELIVER_ON_RESTORE = b
                .comment("With BSP-InventorySync, hand over what is owed once the inventory is restored.")
                .define("deliverOnRestore", true);
        // The lower bound of 1 rules out a zero-second wait; the default is 30.
        STORAGE_RESTORE_WAIT_SECONDS = b.comment("How long a login waits for that restore before handing over anyway.")
                .defineInRange("restoreWaitSeconds", 30, 1, MAX);
        // One shared comment for every old network key in storage and storage.redis, so each old
        // entry in the file points to the network file.
        String moved = "Moved to config/" + NetworkConfig.FILE + "; leave at the default.";
        OLD_STORAGE_HOST = b.comment(moved).define("host", "localhost");
        OLD_STORAGE_PORT = b.comment(moved).defineInRange("port", 3306, 1, 65535);
        OLD_STORAGE_DATABASE = b.comment(moved).define("database", "bsp");
        OLD_STORAGE_USER = b.comment(moved).define("user", "bsp");
        OLD_STORAGE_PASSWORD = b.comment(moved).define("password", "");
        OLD_STORAGE_TABLE_PREFIX = b.comment(moved).define("tablePrefix", "bsp_");
        OLD_STORAGE_SSL = b.comment(moved).define("useSsl", false);
        // Opened while storage is still open, so the keys below live under storage.redis.
        b.push("redis");
        // Defaults to false, so a fresh file runs with the servers not hearing each other.
        REDIS_ENABLED = b.comment("Servers of a network hear each other through Redis (with storage.mode \"mysql\").")
                .define("enabled", false);
        REDIS_CHANNEL = b.comment("Redis channel the servers talk on.").define("channel", "bsp_core");
        OLD_REDIS_HOST = b.comment(moved).define("host", "localhost");
        OLD_REDIS_PORT = b.comment(moved).defineInRange("port", 6379, 1, 65535);
        OLD_REDIS_PASSWORD = b.comment(moved).define("password", "");
        OLD_REDIS_SSL = b.comment(moved).define("useSsl", false);
        OLD_REDIS_DB = b.comment(moved).defineInRange("db", 0, 0, 15);
        // pop(2) closes redis and then storage; a single pop would leave restrictions nested under
        // storage.
        b.pop(2);

        b.push("restrictions");
        // The default comes from VANILLA_DIMENSIONS, the same list isDimensionAllowed falls back
        // to before loading, so a fresh file and an unloaded one allow the same three dimensions.
        // defineListAllowEmpty accepts an empty list, which then allows no dimension at all.
        ALLOWED_DIMENSIONS = b.comment("Dimensions a Shatter Totem may stand in. Compact Machines rooms never count.")
                .defineListAllowEmpty(List.of("allowedDimensions"), () -> VANILLA_DIMENSIONS, STRING);
        ACTIVE_DIMENSIONS = b.comment("The dimensions this server has, written at every start for reference.")
                .defineListAllowEmpty(List.of("activeDimensions"), List::of, STRING);
        // Empty by default, so no server id matches until ids are listed here.
        NO_TOTEM_SERVERS = b.comment("Server ids (storage.serverId) where no Shatter Totem may be placed.")
                .defineListAllowEmpty(List.of("noTotemServers"), List::of, STRING);
        b.pop();

        // The comment placed before push attaches to the staff section itself rather than to its
        // first key.
        b.comment("Staff by player name; admins may do everything moderators may.").push("staff");
        // Both staff lists are empty by default and may stay empty; entries are any strings.
        ADMINS = b.defineListAllowEmpty(List.of("admins"), List::of, STRING);
        MODERATORS = b.defineListAllowEmpty(List.of("moderators"), List::of, STRING);
        b.pop();

        b.push("bank");
        // At least 1; with the default 1000, one copper coin is worth 1000 pieces.
        BANK_PIECES_PER_COPPER = b.comment("Bank pieces one copper coin is worth.")
                .defineInRange("piecesPerCopper", 1000, 1, MAX);
        BANK_COIN_MARKUP_PERCENT = b.comment("Extra percent paid when buying coins with pieces.")
                .defineInRange("coinMarkupPercent", 25, 0, MAX);
        BANK_STARTING_PIECES = b.comment("Pieces a new account starts with.")
                .defineInRange("startingPieces", 500, 0, MAX);
        BANK_DAILY_REWARD = b.comment("Pieces paid once a day; 0 turns the reward off.")
                .defineInRange("dailyReward", 50, 0, MAX);
        BANK_LOG_DAYS = b.defineInRange("logDays", 90, 0, MAX);
        BANK_LOG_ENTRIES = b.defineInRange("logEntries", 500, 0, MAX);
        BANK_PAY_CONFIRM = b.comment("Payments of this many pieces or more ask for a confirmation.")
                .defineInRange("payConfirm", 1000, 0, MAX);
        // Together with remoteUnlockTier this forms a price: 12 netherite coins by default.
        BANK_REMOTE_UNLOCK_COINS = b.comment("Price to unlock the remote shops: coins of remoteUnlockTier.")
                .defineInRange("remoteUnlockCoins", 12, 0, MAX);
        // Defined with no validator, so any string is stored; nothing in this class checks it
        // against the five tier names in the comment. marketUnlockTier, coinTier and speedTiers
        // are stored the same way.
        BANK_REMOTE_UNLOCK_TIER = b.comment("A coin tier: copper, gold, diamond, netherite or illyrium.")
                .define("remoteUnlockTier", "netherite");
        BANK_MARKET_UNLOCK_COINS = b.comment("Price to unlock the portable market: coins of marketUnlockTier.")
                .defineInRange("marketUnlockCoins", 12, 0, MAX);
        BANK_MARKET_UNLOCK_TIER = b.define("marketUnlockTier", "netherite");
        b.pop();

        b.comment("The safety deposit box.").push("box");
        // Three deposit box prices with only a lower bound: rent 50, fee 150 and 2000 pieces per
        // slot step by default.
        BOX_RENT_PER_DAY = b.defineInRange("rentPerDay", 50, 0, MAX);
        BOX_FEE_PER_DAY = b.defineInRange("feePerDay", 150, 0, MAX);
        BOX_SLOT_STEP_PIECES = b.defineInRange("slotStepPieces", 2000, 0, MAX);
        // The lower bound of 1 keeps at least one day rentable.
        BOX_MAX_DAYS = b.comment("Most days a box can be rented ahead, days left included.")
                .defineInRange("maxDays", 365, 1, MAX);
        b.pop();

        b.comment("Coin factories.").push("factory");
        FACTORY_MAX_PER_PLAYER = b.defineInRange("maxPerPlayer", 10, 0, MAX);
        // defineList, unlike defineListAllowEmpty, rejects an empty list, so at least one entry
        // has to stay. With the defaults, per the comment, a team of 2 maps to the second entry, 8
        // per member, and any team larger than 5 takes the last entry, 5.
        FACTORY_MAX_PER_TEAM_SIZE = b
                .comment("Factories per member by team size 1, 2, 3...; the last covers bigger teams.")
                .defineList("maxPerTeamSize", List.of(10, 8, 7, 6, 5), INT);
        b.pop();

        b.comment("The Coin Vault.").push("vault");
        VAULT_INTRUDER_BREAK_SECONDS = b.comment("Seconds a player who does not own a vault needs to break it.")
                .defineInRange("intruderBreakSeconds", 30, 1, MAX);
        // At least 1. moveOldVaultRates sets it to this default 10 when it still holds the old 50,
        // and moves tetriumRate from 0.5 to 3.0 the same way.
        VAULT_INTEREST_UNIT = b.defineInRange("interestUnit", 10, 1, MAX);
        VAULT_XP_RATE = b.defineInRange("xpRate", 1.0, 0, DMAX);
        VAULT_TETRIUM_RATE = b.defineInRange("tetriumRate", 3.0, 0, DMAX);
        // Integer-only entries, while the multipliers beside them use NUMBER so whole and
        // fractional values can mix, such as 2 next to 1.5.
        VAULT_STEP_VALUES = b.comment("Hoard values at which the multipliers below start.")
                .defineList("stepValues", List.of(32, 128, 512), INT);
        VAULT_STEP_MULTIPLIERS = b.defineList("stepMultipliers", List.of(1.5, 2.0, 3.0), NUMBER);
        VAULT_MAX_XP_PER_DAY = b.defineInRange("maxXpPerDay", 100.0, 0, DMAX);
        VAULT_MAX_TETRIUM_PER_DAY = b.defineInRange("maxTetriumPerDay", 384.0, 0, DMAX);
        VAULT_MAX_ILLYRIUM_PER_DAY = b.defineInRange("maxIllyriumPerDay", 4.0, 0, DMAX);
        VAULT_ILLYRIUM_VALUE_PER_INGOT = b.defineInRange("illyriumValuePerIngot", 32, 1, MAX);
        VAULT_ILLYRIUM_PER_PERIOD = b.defineInRange("illyriumPerPeriod", 2, 0, MAX);
        VAULT_ILLYRIUM_PERIOD_DAYS = b.defineInRange("illyriumPeriodDays", 3.0, 0, DMAX);
        VAULT_CAP_DAYS = b.defineInRange("capDays", 3.0, 0, DMAX);
        VAULT_PRIZE_HOURS = b.comment("Hours between prize rolls.").defineInRange("prizeHours", 12.0, 0, DMAX);
        VAULT_PRIZE_MIN_VALUE = b.defineInRange("prizeMinValue", 32, 0, MAX);
        VAULT_PRIZE_MAX_WAITING = b.defineInRange("prizeMaxWaiting", 6, 0, MAX);
        VAULT_PRIZE_RARE_WEIGHT = b.comment("Prizes of this weight or less are announced as rare.")
                .defineInRange("prizeRareWeight", 5, 0, MAX);
        // Read and set by moveOldVaultRates; once true, a 50 or 0.5 set by hand later is left
        // alone.
        VAULT_RATES_MOVED = b.comment("Set once the old default rates (unit 50, Tetrium 0.5) moved to the new ones.")
                .define("ratesMoved", false);
        b.pop();

        b.push("shop");
        // Blank by default, which per the comment means the server's own zone; any string passes,
        // since no validator is given.
        SHOP_TIME_ZONE = b.comment("Time zone of shop hours, rotations and the daily reward's midnight, such as",
                        "Europe/Berlin; blank for the server's own. Give every server of a network the same.")
                .define("timeZone", "");
        // Bounded to 0 through 100, as is market.taxPercent below.
        SHOP_LOTTERY_PERCENT = b.comment("Percent of each shop purchase that goes to the lottery pot.")
                .defineInRange("lotteryPercent", 50, 0, 100);
        DISPLAY_SECONDS = b.comment("Seconds each item shows on a stall display.")
                .defineInRange("displaySeconds", 4, 1, MAX);
        b.pop();

        b.push("market");
        MARKET_TAX_PERCENT = b.defineInRange("taxPercent", 5, 0, 100);
        MARKET_MAX_STACKS = b.comment("Stacks in one lot.").defineInRange("maxStacks", 9, 1, MAX);
        MARKET_MAX_LOTS = b.comment("Open lots per player.").defineInRange("maxLots", 10, 0, MAX);
        MARKET_DAYS = b.comment("Days a lot stays listed.").defineInRange("days", 7, 1, MAX);
        MARKET_MAX_ORDERS = b.comment("Open buy orders per player.").defineInRange("maxOrders", 10, 0, MAX);
        // Empty by default and accepted as empty; entries are any strings, item ids and #tags
        // alike.
        MARKET_REFUSED = b.comment("Item ids, or #tags, that may not be sold on the market.")
                .defineListAllowEmpty(List.of("refused"), List::of, STRING);
        b.pop();

        b.push("bounty");
        BOUNTY_MAX_DAYS = b.defineInRange("maxDays", 30, 1, MAX);
        BOUNTY_MIN_PIECES = b.defineInRange("minPieces", 1000, 0, MAX);
        BOUNTY_MAX_OPEN = b.comment("Open bounties per player.").defineInRange("maxOpen", 5, 0, MAX);
        BOUNTY_MAX_ACCEPTED = b.comment("Bounties one hunter may have accepted at once.")
                .defineInRange("maxAccepted", 5, 0, MAX);
        BOUNTY_NOTES_MAX = b.comment("Characters in a bounty's notes.").defineInRange("notesMax", 256, 0, MAX);
        b.pop();

        b.push("kit");
        KIT_ENABLED = b.define("enabled", true);
        // Bounded to 1 through 36 in both directions, unlike most counts here, which only have a
        // lower bound.
        KIT_MAX_ITEMS = b.defineInRange("maxItems", 36, 1, 36);
        KIT_SHOW_REDEEMED = b.comment("List kits a player has already taken.").define("showRedeemed", true);
        KIT_DELIVER_ON_RESTORE = b.comment("With BSP-InventorySync, give first-join kits after the inventory restore.")
                .define("deliverOnRestore", true);
        KIT_GRANT_DELAY_TICKS = b.comment("Ticks after login before first-join kits are given.")
                .defineInRange("grantDelayTicks", 40, 1, MAX);
        // Defaults to 3 hours; 0 is allowed by the range and, per the comment, switches the rule
        // off.
        KIT_STEAL_BACK_HOURS = b.comment("Hours after a kit gives a player a totem in which they and their team",
                        "may not steal back a totem they lost this season; 0 turns this off.")
                .defineInRange("stealBackHours", 3, 0, MAX);
        b.pop();

        b.comment("The score board.").push("score");
        // The lower bound of 5 seconds is the shortest refresh the config allows.
        SCORE_REFRESH_SECONDS = b.defineInRange("refreshSeconds", 30, 5, MAX);
        SCORE_SERVER_TIMEOUT_MINUTES = b.comment("Minutes another server's rows keep counting after it was last heard.")
                .defineInRange("serverTimeoutMinutes", 30, 2, MAX);
        SCORE_TIER_POINTS = b.comment("Points for a totem by tier 0, 1, 2...; empty gives tier + 1.")
                .defineListAllowEmpty(List.of("tierPoints"), List::of, INT);
        SCORE_LEDGER_SWEEP = b.comment("Totems in unloaded chunks checked against the ledger each minute.")
                .defineInRange("ledgerSweep", 4, 0, MAX);
        // Defaults to a single group named vip and may be emptied.
        SCORE_VIP_GROUPS = b.comment("LuckPerms groups whose members, and the members of groups inheriting them, are the VIPs.")
                .defineListAllowEmpty(List.of("vipGroups"), () -> List.of("vip"), STRING);
        b.pop();

        b.push("team");
        TEAM_ENABLED = b.define("enabled", true);
        TEAM_CHAT_TAG = b.comment("Show the team tag in front of chat lines.").define("chatTag", false);
        TEAM_HISTORY_SIZE = b.defineInRange("historySize", 50, 0, MAX);
        // Invites last at least 5 seconds; nameMin and nameMax below are each bounded only to 1 or
        // more on their own.
        TEAM_INVITE_SECONDS = b.defineInRange("inviteSeconds", 60, 5, MAX);
        TEAM_MAX_MEMBERS = b.defineInRange("maxMembers", 5, 1, MAX);
        TEAM_MEMBERS_INVITE = b.comment("Members, not only the leader, may invite.").define("membersInvite", true);
        TEAM_NAME_MIN = b.defineInRange("nameMin", 3, 1, MAX);
        TEAM_NAME_MAX = b.defineInRange("nameMax", 16, 1, MAX);
        TEAM_TEAMMATES_STEAL = b.comment("Teammates may steal each other's forged totems.")
                .define("teammatesSteal", false);
        TEAM_UPGRADE_SURCHARGE = b.comment("Percent added to totem upgrade prices for each member beyond the first.")
                .defineInRange("upgradeSurcharge", 6, 0, MAX);
        b.pop();

        b.push("alliance");
        ALLIANCE_ENABLED = b.comment("Needs team.enabled.").define("enabled", true);
        // Lower bound 2, with a default of 3 teams.
        ALLIANCE_MAX_TEAMS = b.defineInRange("maxTeams", 3, 2, MAX);
        ALLIANCE_ALLOW_ALARM = b.comment("Perks a team may share with its allies.").define("allowAlarm", true);
        ALLIANCE_ALLOW_WARD = b.define("allowWard", true);
        ALLIANCE_ALLOW_MACHINES = b.define("allowMachines", true);
        ALLIANCE_ALLOW_CLOAK = b.define("allowCloak", true);
        ALLIANCE_LEFT_HOURS = b.comment("Hours after leaving in which a steal between the parted teams still counts",
                        "as one on an ally.")
                .defineInRange("leftStealHours", 24, 0, MAX);
        ALLIANCE_BREAK_HOURS = b.comment("Hours a team that stole from an ally waits before it may be invited back.")
                .defineInRange("breakHours", 24, 0, MAX);
        // The lower bound is 1.0, so this value cannot go below one; the default is 1.5.
        ALLIANCE_BREAK_STEAL = b.comment("How much longer a steal takes when it breaks an alliance.")
                .defineInRange("breakSteal", 1.5, 1.0, DMAX);
        b.pop();

        b.push("discord");
        DISCORD_ENABLED = b.comment("Send alerts to the Discord bot on redisChannel (needs storage.redis.enabled).")
                .define("enabled", false);
        DISCORD_REDIS_CHANNEL = b.define("redisChannel", "bsp_core:discord");
        DISCORD_SERVER_NAME = b.comment("Name in the alerts; blank for storage.serverId.").define("serverName", "");
        b.pop();

        b.push("proxy");
        PROXY_RELAY_CHAT = b.comment("Relay chat to the other servers of the network.").define("relayChat", false);
        b.pop();

        b.comment("Carrying totems from one server to another.").push("transfer");
        TRANSFER_SECONDS = b.defineInRange("seconds", 10, 0, MAX);
        TRANSFER_TIMEOUT_HOURS = b.comment("Hours after which totems whose transfer never finished are placed back.")
                .defineInRange("timeoutHours", 48, 0, MAX);
        b.pop();

        b.push("logout");
        LOGOUT_RETURN_MINUTES = b
                .comment("Totems placed at logout are given back within this many minutes; 0 for no limit.")
                .defineInRange("returnMinutes", 0, 0, MAX);
        b.pop();

        b.comment("Stealing a Shatter Totem.").push("steal");
        // Defaults of 120, 30 and 200 seconds; each of the three accepts 0 and up.
        STEAL_SECONDS = b.defineInRange("seconds", 120, 0, MAX);
        MIN_STEAL_SECONDS = b.defineInRange("minSeconds", 30, 0, MAX);
        MAX_STEAL_SECONDS = b.defineInRange("maxSeconds", 200, 0, MAX);
        STEAL_RADIUS = b.comment("Blocks a thief must stay within.").defineInRange("radius", 16, 0, MAX);
        STEAL_GRACE_SECONDS = b.comment("Seconds a thief may step out of the radius before the steal fails.")
                .defineInRange("graceSeconds", 10, 0, MAX);
        b.pop();

        b.comment("Totem powers; lists hold one value per level.").push("buffs");
        RESISTANCE_PER_LEVEL = b.comment("Damage cut per level, at most 0.9 in all.")
                .defineInRange("resistancePerLevel", 0.15, 0, 1);
        // defineList with DOUBLE: every entry has to be a Double and the list may not be empty;
        // the two Bouncy lists below follow the same rule.
        FEATHERFALL_REDUCTION = b.comment("Fall damage cut.")
                .defineList("featherfallReduction", List.of(0.4, 0.6, 0.8), DOUBLE);
        BOUNCY_REDUCTION = b.comment("Fall damage cut, added to Featherfall's.")
                .defineList("bouncyReduction", List.of(0.3, 0.5), DOUBLE);
        BOUNCY_BOUNCE = b.comment("Share of the landing speed bounced back up.")
                .defineList("bouncyBounce", List.of(0.6, 0.9), DOUBLE);
        SHROUD_SECONDS = b.comment("Seconds a player is hidden from a Wireframe after stepping into its reach.")
                .defineList("shroudSeconds", List.of(5, 10, 15), INT);
        THIEF_STEP_TRIPWIRE = b.comment("Highest Tripwire range level Thief's Step slips past.")
                .defineList("thiefStepTripwire", List.of(1, 2, 3), INT);
        b.pop();

        b.push("tripwire");
        // Four range levels by default: level 1 reaches 16 blocks and level 4 reaches 128.
        TRIPWIRE_RANGES = b.comment("Blocks each range level reaches.")
                .defineList("ranges", List.of(16, 32, 64, 128), INT);
        TRIPWIRE_HOLD_SECONDS = b.comment("Seconds the signal stays on after the last trip (at least 1).")
                .defineInRange("holdSeconds", 5, 0, MAX);
        b.pop();

        b.comment("Raid power prices, per level.").push("raid");
        // Per raid level, one list in coins and one in experience; with the defaults level 2 costs
        // 16 coins and 10 experience.
        RAID_LEVEL_COINS = b.defineList("levelCoins", List.of(8, 16, 32), INT);
        RAID_LEVEL_XP = b.defineList("levelXp", List.of(5, 10, 20), INT);
        b.pop();

        b.push("looks");
        LOOKS_EXCLUSIVE_HATS = b.comment("Hats that dressing rights alone do not give: only their own permission does.")
                .defineListAllowEmpty(List.of("exclusiveHats"), List::of, STRING);
        b.pop();

        b.push("decoy");
        DECOY_MAX = b.comment("Decoy totems per player; 0 allows none.").defineInRange("max", 3, 0, MAX);
        b.pop();

        // The ranges are those the admin panel checks (RadiationAdmin.check).
        b.comment("How far a totem can be seen.").push("radiation");
        // Unlike most sections, the numeric keys here have upper bounds as well: fullLevel 1 to
        // 1000, maxSeen 1 to 100000, blur 0 to 1, layerCut 0 to 0.9, maxLayers 0 to 16,
        // checkRadius 4 to 64 and checkSeconds 5 to 3600.
        RADIATION_ENABLED = b.comment("Off: every totem is seen from anywhere.").define("enabled", true);
        RADIATION_FULL_LEVEL = b.comment("Level (tier plus upgrades) at which a totem is seen from maxSeen.")
                .defineInRange("fullLevel", 120, 1, 1000);
        RADIATION_MAX_SEEN = b.comment("Blocks.").defineInRange("maxSeen", 2500, 1, 100_000);
        RADIATION_EXPONENT = b.comment("Curve from level to distance.").defineInRange("exponent", 2.0, 0, DMAX);
        RADIATION_BLUR = b.comment("How far a distant seeker's map is off, as a share of the distance.")
                .defineInRange("blur", 0.2, 0, 1);
        RADIATION_LAYER_CUT = b.comment("Share of the distance each coating layer cuts.")
                .defineInRange("layerCut", 0.2, 0, 0.9);
        // With the default layerCut 0.2, each of up to 16 layers cuts a fifth of the distance, per
        // the layerCut comment.
        RADIATION_MAX_LAYERS = b.defineInRange("maxLayers", 4, 0, 16);
        RADIATION_CHECK_RADIUS = b.comment("Blocks around a totem searched for coating.")
                .defineInRange("checkRadius", 32, 4, 64);
        RADIATION_CHECK_SECONDS = b.defineInRange("checkSeconds", 30, 5, 3600);
        b.pop();

        b.push("totemForge");
        // Each entry is a string of the form id-or-tag=ingots; the STRING validator only checks
        // the type, so this spec does not enforce the format or the 1 to 99999 count.
        TFORGE_BILL = b.comment("Metal a totem takes: <item id or #tag>=<ingots, 1 to 99999>.")
                .defineList("bill", List.of("bsp_core:tetrium_ingot=64", "bsp_core:illyrium_ingot=16",
                        "bsp_core:magnatite_ingot=32"), STRING);
        TFORGE_COIN_TIER = b.comment("Coin tier pours are paid in: copper, gold, diamond, netherite or illyrium.")
                .define("coinTier", "illyrium");
        // Per the comment, with the default 2 a pourer who already owns three totems pays 6 coins
        // of coinTier.
        TFORGE_COINS_PER_TOTEM = b.comment("Coins a pour costs for each totem the pourer already owns.")
                .defineInRange("coinsPerTotem", 2, 0, MAX);
        TFORGE_FREE_SET_HOURS = b.comment("Hours a free pour takes to set.").defineInRange("freeSetHours", 24, 0, MAX);
        TFORGE_PAID_SET_HOURS = b.comment("Hours a paid pour takes to set.").defineInRange("paidSetHours", 48, 0, MAX);
        TFORGE_POUR_SECONDS = b.defineInRange("pourSeconds", 30, 1, MAX);
        TFORGE_TICKS_PER_INGOT = b.defineInRange("ticksPerIngot", 100, 1, MAX);
        TFORGE_LAVA_PER_INGOT = b.comment("mB.").defineInRange("lavaPerIngot", 40, 0, MAX);
        TFORGE_LAVA_TANK = b.comment("mB.").defineInRange("lavaTank", 8000, 0, MAX);
        TFORGE_STEAL_SECONDS = b.comment("Seconds to steal a set totem from the forge.")
                .defineInRange("stealSeconds", 120, 0, MAX);
        b.pop();

        b.push("combinationForge");
        FORGE_TICKS = b.comment("Ticks a job takes.").defineInRange("ticks", 400, 1, MAX);
        FORGE_BUCKET_TICKS = b.comment("Ticks a lava bucket in the fuel slot burns.")
                .defineInRange("bucketTicks", 2000, 0, MAX);
        FORGE_LAVA_PER_JOB = b.comment("mB.").defineInRange("lavaPerJob", 80, 0, MAX);
        FORGE_LAVA_TANK = b.comment("mB.").defineInRange("lavaTank", 8000, 0, MAX);
        b.pop();

        b.push("tetriumCrucible");
        TCRUC_TICKS = b.comment("Ticks one ore takes.").defineInRange("ticks", 200, 1, MAX);
        TCRUC_BUCKET_TICKS = b.comment("Ticks a lava bucket in the fuel slot burns.")
                .defineInRange("bucketTicks", 2000, 0, MAX);
        TCRUC_LAVA_PER_ORE = b.comment("mB.").defineInRange("lavaPerOre", 40, 0, MAX);
        TCRUC_LAVA_TANK = b.comment("mB.").defineInRange("lavaTank", 8000, 0, MAX);
        // Capped at 64 nuggets; moveOldCrucibleYield moves a value still at the old default 2 up
        // to this default 4.
        TCRUC_NUGGETS = b.comment("Nuggets per ore with no Crucible Yield Upgrade.").defineInRange("nuggets", 4, 0, 64);
        TCRUC_PER_UPGRADE = b.comment("More nuggets per ore for each upgrade fitted.")
                .defineInRange("perUpgrade", 2, 0, 64);
        TCRUC_SLAG = b.comment("Slag per ore; doubled with three upgrades.").defineInRange("slag", 1, 0, 64);
        // Migration flags for moveOldCrucibleYield and moveOldLavaRates; both start false and are
        // set true and saved by markDone.
        TCRUC_NUGGETS_MOVED = b.comment("Set once the old default of 2 nuggets moved to the new one.")
                .define("nuggetsMoved", false);
        LAVA_RATES_MOVED = b.comment("Set once the old lava rates (100 mB an ore here, 200 a Combination Forge job)",
                        "moved to the new ones.")
                .define("lavaRatesMoved", false);
        b.pop();

        b.push("illyriumCrucible");
        ICRUC_TANK = b.comment("mB.").defineInRange("tank", 8000, 0, MAX);
        b.pop();

        b.comment("RF upgrades.").push("rf");
        RF_CAPACITY = b.defineInRange("capacity", 100_000, 0, MAX);
        // With the defaults, mark 1 gets 0.25 and mark 2 gets 0.5; NUMBER lets entries be written
        // as whole or fractional numbers.
        RF_BONUS = b.comment("Bonus of each mark, 1, 2, 3..., as a fraction.")
                .defineList("bonus", List.of(0.25, 0.5, 0.75), NUMBER);
        b.pop();

        b.push("plasma");
        LINK_WAKE = b.comment("Allow the WAKE key, which loads a link's far side.").define("linkWake", false);
        // Bounded to 0 through 1 as a share; the default 0.0 loses nothing on a hop.
        LINK_LOSS = b.comment("Share of the plasma lost on each hop.").defineInRange("linkLoss", 0.0, 0, 1);
        LINK_RF_CAPACITY = b.defineInRange("linkRfCapacity", 200_000, 0, MAX);
        LINK_EXPANDER_MAX = b.comment("Link Expanders per accelerator.").defineInRange("linkExpanderMax", 2, 0, MAX);
        LINK_DIMENSION_BLACKLIST = b.comment("Dimension ids no link may reach.")
                .defineListAllowEmpty(List.of("linkDimensionBlacklist"), List::of, STRING);
        ACCELERATOR_LINKS = b.comment("Links an accelerator has without expanders.")
                .defineInRange("acceleratorLinks", 1, 0, MAX);
        ACCELERATOR_MAX = b.comment("mB/t an accelerator sends at most.").defineInRange("acceleratorMax", 3000, 0, MAX);
        ACCELERATOR_RF = b.comment("RF/t.").defineInRange("acceleratorRf", 1000, 0, MAX);
        DECELERATOR_RF = b.comment("RF/t.").defineInRange("deceleratorRf", 100, 0, MAX);
        INTERFACE_SIDE_MAX = b.comment("mB/t a tank extractor moves through one side.")
                .defineInRange("interfaceSideMax", 1000, 0, MAX);
        b.pop();

        b.push("projector");
        PROJECTOR_USE = b.comment("mB/t a working projector uses.").defineInRange("use", 20, 0, MAX);
        AURA_SPHERE_VIEW_DISTANCE = b.comment("Blocks from which players see a projector's auras.")
                .defineInRange("auraSphereViewDistance", 64, 0, MAX);
        b.pop();

        b.comment("Mob chambers.").push("chamber");
        // Each default entry has the form id=power,worth, and worth may be fractional, such as 0.5
        // for rotten flesh; per the mbPerWorth comment, with 24000 mB per worth of 1, a worth of
        // 0.5 tags 12000 mB.
        CHAMBER_DROP_POWERS = b.comment("Drops that carry a mob power: <item id>=<power>,<worth>.")
                .defineListAllowEmpty(List.of("dropPowers"), () -> List.of(
                        "minecraft:bone=growth,1", "bsp_core:wither_bone=wither,2", "minecraft:ender_pearl=warp_ward,5",
                        "minecraft:rotten_flesh=undead_ward,0.5", "minecraft:sugar=haste,1",
                        "minecraft:string=snare,0.5", "minecraft:slime_ball=snare,1",
                        "minecraft:spider_eye=wireframe,0.05", "minecraft:phantom_membrane=wireframe,1",
                        "minecraft:gunpowder=keep,1", "minecraft:blaze_rod=scorch,2", "minecraft:coal=scorch,0.5",
                        "minecraft:magma_cream=fire_ward,1",
                        "minecraft:ghast_tear=mending,5", "minecraft:glowstone_dust=lantern,1",
                        "minecraft:prismarine_shard=tide,1", "minecraft:prismarine_crystals=tide,1"), STRING);
        CHAMBER_MB_PER_WORTH = b.comment("mB of plasma a drop of worth 1 tags.")
                .defineInRange("mbPerWorth", 24_000, 0, MAX);
        CHAMBER_START_FRACTION = b.comment("Share of the tank that must be full before mobs spawn.")
                .defineInRange("startFraction", 0.15, 0, 1);
        CHAMBER_SERVER_CAP = b.comment("Chamber mobs alive on the whole server.")
                .defineInRange("serverCap", 200, 0, MAX);
        // Per the comment, each block past 4 wide takes timerStep off: with the defaults a 6-wide
        // chamber waits 26 seconds, 30 minus 2 for each of the two extra blocks.
        CHAMBER_TIMER_SECONDS = b.comment("Seconds between spawns at 4 wide; each block wider takes timerStep off.")
                .defineInRange("timerSeconds", 30, 1, MAX);
        CHAMBER_TIMER_STEP = b.defineInRange("timerStep", 2, 0, MAX);
        CHAMBER_TIMER_MIN = b.defineInRange("timerMin", 14, 1, MAX);
        CHAMBER_CAP = b.comment("Mobs in one chamber at once.").defineInRange("cap", 16, 1, MAX);
        CHAMBER_FLOOR_PER_MOB = b.comment("Floor blocks each mob needs.").defineInRange("floorPerMob", 4, 1, MAX);
        CHAMBER_BURN = b.comment("Plasma damage to chamber mobs; 0 for none.").defineInRange("burn", 4.0, 0, DMAX);
        b.pop();

        b.comment("Mob powers; lists hold one value per level.").push("mobPowers");
        MOB_MEND_PER_SECOND = b.comment("Durability Mending repairs each second (1, 2, 4 when empty).")
                .defineListAllowEmpty(List.of("mendPerSecond"), List::of, INT);
        MOB_GROWTH_BOOST = b.comment("Extra random ticks from Growth (0.5, 1, 2 when empty).")
                .defineListAllowEmpty(List.of("growthBoost"), List::of, DOUBLE);
        MOB_KEEP_MINUTES = b.comment("Minutes items lie before despawning under Keep.")
                .defineInRange("keepMinutes", 20, 0, MAX);
        b.pop();

        b.push("compassTuner");
        TUNER_MAX = b.comment("Tuners per player.").defineInRange("max", 1, 0, MAX);
        TUNER_MATERIALS = b.comment("Up to four slots: <item id or #tag> [count].")
                .defineListAllowEmpty(List.of("materials"), () -> List.of("minecraft:lapis_lazuli 16",
                        "minecraft:quartz 16", "minecraft:redstone 16"), STRING);
        TUNER_ENERGY_CAPACITY = b.defineInRange("energyCapacity", 200_000, 0, MAX);
        TUNER_FE_PER_TICK = b.defineInRange("fePerTick", 100, 0, MAX);
        // The base time comes first, so with the defaults speed level 2 takes the third entry, 60
        // minutes; speedCosts and speedTiers below hold one entry per speed level, four by
        // default.
        TUNER_MINUTES = b.comment("Minutes a tune takes: the base first, then one per Tune speed level.")
                .defineList("minutes", List.of(120, 90, 60, 45, 30), INT);
        TUNER_SPEED_COSTS = b.comment("Coins for each Tune speed level.")
                .defineList("speedCosts", List.of(10, 10, 10, 20), INT);
        TUNER_SPEED_TIERS = b.comment("Coin tier for each Tune speed level.")
                .defineList("speedTiers", List.of("gold", "diamond", "netherite", "illyrium"), STRING);
        b.pop();

        b.push("tracking");
        TRACKING_FREE_SLOTS = b.defineInRange("freeSlots", 2, 0, MAX);
        TRACKING_MAX_SLOTS = b.defineInRange("maxSlots", 20, 0, MAX);
        // Per the comment, with the default 8 the third slot bought in a season costs 24.
        TRACKING_SLOT_PRICE_STEP = b.comment("The Nth slot bought in a season costs this times N.")
                .defineInRange("slotPriceStep", 8, 0, MAX);
        TRACKING_REMOTE_DIAMONDS = b.defineInRange("remoteDiamonds", 4, 0, MAX);
        TRACKING_OUTLINE_RANGE = b.comment("Blocks.").defineInRange("outlineRange", 48, 0, MAX);
        TRACKING_NETWORK_SECONDS = b.comment("Seconds between reads of other servers' trackers; 0 reads every tick.")
                .defineInRange("networkSeconds", 1, 0, MAX);
        b.pop();

        b.comment("The Remote Transmitter.").push("transmitter");
        TRANSMITTER_MAX_PER_PLAYER = b.defineInRange("maxPerPlayer", 4, 0, MAX);
        TRANSMITTER_FE_BUFFER = b.defineInRange("feBuffer", 100_000, 0, MAX);
        TRANSMITTER_BASE_RANGE = b.comment("Blocks.").defineInRange("baseRange", 16, 0, MAX);
        TRANSMITTER_RANGE_PER_CARD = b.defineInRange("rangePerCard", 16, 0, MAX);
        TRANSMITTER_MAX_RANGE = b.defineInRange("maxRange", 3072, 0, MAX);
        TRANSMITTER_FE_BASE = b.comment("FE/t.").defineInRange("feBase", 20, 0, MAX);
        TRANSMITTER_FE_PER_CARD = b.defineInRange("fePerCard", 1, 0, MAX);
        TRANSMITTER_LINK_ILLYRIUM = b.comment("Illyrium a link costs.").defineInRange("linkIllyrium", 1, 0, MAX);
        b.pop();

        // build is the last step, after every field above has been assigned, and SPEC is what
        // markDone saves.
        SPEC = b.build();
    }

    private BSPConfig() {}

    /**
     * The value, or {@code fallback} when it cannot be read: before the file is loaded (on a
     * client that has not received it, say) or when it holds nothing.
     */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // ConfigValue.get throws IllegalStateException while the config is not loaded; catching it
        // here turns that into the fallback rather than an error during early or client-side
        // reads.
        try {
            T got = value.get();
            // A null read also yields the fallback, so callers get back null only when they pass a
            // null fallback.
            return got != null ? got : fallback;
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    /**
     * The entry for a 1-based level. A level past the end takes the last entry, so a short list
     * holds its top value; an empty list or a level below 1 gives {@code fallback}.
     */
    public static <T> T levelValue(List<? extends T> list, int level, T fallback) {
        // With the list [0.4, 0.6, 0.8]: level 2 gives index 1, 0.6; level 5 is capped to 3 and
        // gives 0.8; level 0 gives the fallback, as does any level on an empty list.
        if (list.isEmpty() || level < 1) {
            return fallback;
        }
        // min caps the level at the list size, and subtracting one turns the 1-based level into a
        // 0-based index.
        return list.get(Math.min(level, list.size()) - 1);
    }

    /** Whether this server is listed in {@code restrictions.noTotemServers}. */
    public static boolean isNoTotemServer() {
        // The fallback "server" is the same default storage.serverId is defined with, so an
        // unloaded config behaves like a fresh one.
        return isNoTotemServer(getOr(STORAGE_SERVER_ID, "server"));
    }

    /** Whether the server with this id is listed in {@code restrictions.noTotemServers}. */
    public static boolean isNoTotemServer(@Nullable String serverId) {
        // A null or blank id is never treated as listed, even when the list holds a blank entry.
        if (serverId == null || serverId.isBlank()) {
            return false;
        }
        // Entries are trimmed; ids are compared exactly, as everywhere else.
        for (String listed : getOr(NO_TOTEM_SERVERS, List.of())) {
            // Both sides are trimmed, so " lobby " in the list matches the id "lobby"; case still
            // matters.
            if (listed.trim().equals(serverId.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a Shatter Totem may stand in this dimension: listed in
     * {@code restrictions.allowedDimensions}, and never a Compact Machines room, whatever the list says.
     */
    public static boolean isDimensionAllowed(ResourceLocation dimension) {
        // This check comes first, so a dimension it rejects stays refused even when listed.
        if (TotemDimensions.never(dimension)) {
            return false;
        }
        // VANILLA_DIMENSIONS is the fallback before loading; a loaded but empty list refuses every
        // dimension, since the loop never runs.
        for (String listed : getOr(ALLOWED_DIMENSIONS, VANILLA_DIMENSIONS)) {
            // Parsed the way TotemDimensions.ignored reads the list, so both agree on each entry.
            if (dimension.equals(ResourceLocation.m_135820_(listed.trim()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the crucible's nugget rate off the old default of 2, once. Returns whether it moved;
     * either way the step is marked done, so a 2 set later is kept.
     */
    public static boolean moveOldCrucibleYield() {
        // Reads the flag with get rather than getOr, so this has to run after the server config
        // has loaded; before that the IllegalStateException reaches the caller.
        if (TCRUC_NUGGETS_MOVED.get()) {
            return false;
        }
        // moveOld runs before markDone, so the single save there also writes the new nugget value.
        boolean moved = moveOld(TCRUC_NUGGETS, 2);
        markDone(TCRUC_NUGGETS_MOVED);
        return moved;
    }

    /** Moves the old lava rates (100 mB an ore, 200 mB a forge job) to the new defaults, once. */
    public static boolean moveOldLavaRates() {
        if (LAVA_RATES_MOVED.get()) {
            return false;
        }
        // Both are tried: one rate set by hand leaves the other still to move.
        boolean moved = moveOld(TCRUC_LAVA_PER_ORE, 100) | moveOld(FORGE_LAVA_PER_JOB, 200);
        // The flag is set whether or not anything moved, so every later call returns false at
        // once.
        markDone(LAVA_RATES_MOVED);
        return moved;
    }

    /** Moves the old vault rates (interest unit 50, Tetrium rate 0.5) to the new defaults, once. */
    public static boolean moveOldVaultRates() {
        if (VAULT_RATES_MOVED.get()) {
            return false;
        }
        // The non-short-circuit | evaluates both moves even when the first already returned true.
        boolean moved = moveOld(VAULT_INTEREST_UNIT, 50) | moveOld(VAULT_TETRIUM_RATE, 0.5);
        // markDone's SPEC.save is the only save on this path, writing both moved rates and the
        // flag together.
        markDone(VAULT_RATES_MOVED);
        return moved;
    }

    /** Sets the value to its default if it still holds the old default. */
    private static <T> boolean moveOld(ForgeConfigSpec.ConfigValue<T> value, T oldDefault) {
        // Compares with equals on the boxed value: for the Tetrium rate 0.5 is boxed as a Double,
        // so only an exact 0.5 counts as the old default.
        if (!value.get().equals(oldDefault)) {
            return false;
        }
        // set changes the value in memory only; the caller's markDone writes it to the file.
        value.set(value.getDefault());
        // getPath gives the section and key names, so the log names the key as, say,
        // tetriumCrucible.nuggets.
        BSPCore.LOGGER.info("BSP-Core config: {} was at the old default {}; it is now {}",
                String.join(".", value.getPath()), oldDefault, value.getDefault());
        return true;
    }

    private static void markDone(ForgeConfigSpec.BooleanValue step) {
        step.set(true);
        // Saves the whole spec, not just the flag, so values moveOld set earlier in the same call
        // are written too.
        SPEC.save();
    }
}
