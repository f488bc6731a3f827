package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The network connection settings: the shared database and Redis.
 *
 * <p>Kept apart from the server config, which is sent to players who join; this file
 * stays on the server.</p>
 */
public final class NetworkConfig {

    /**
     * The log message points to config/ under this name.
     */
    public static final String FILE = "bsp_core-network.toml";

    /**
     * Built in the static block only after every value is defined.
     */
    public static final ForgeConfigSpec SPEC;

    // Database.
    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> DB_TABLE_PREFIX;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;

    // Redis, off unless storage.redis.enabled is true in the server config.
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue REDIS_SSL;
    public static final ForgeConfigSpec.IntValue REDIS_DB;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
                "BSP-Core's network connection: the MySQL or MariaDB database and Redis that every server of a network shares.",
                "Used only when storage.mode in the server config (bsp_core-server.toml) is \"mysql\".",
                "This file stays on the server: unlike the server config it is never sent to players. Keep it private,",
                "and leave it out of any client pack.")
                .push("database");
        // These values sit under database.*, and the Redis ones under redis.*.
        DB_HOST = b.comment("Database host name or address.").define("host", "localhost");
        DB_PORT = b.comment("Database port.").defineInRange("port", 3306, 1, 65535);
        DB_DATABASE = b.comment("Name of the existing database (schema) to use.").define("database", "bsp");
        DB_USER = b.comment("Database user. It needs CREATE, SELECT, INSERT, UPDATE and DELETE on that database.")
                .define("user", "bsp");
        // The default is empty, and move treats a default as unset, so an empty old password is
        // never carried over.
        DB_PASSWORD = b.comment("Database password.").define("password", "");
        DB_TABLE_PREFIX = b.comment("Prefix for BSP-Core's table names (letters, digits and underscores).")
                .define("tablePrefix", "bsp_");
        DB_SSL = b.comment("Connect with SSL/TLS.").define("useSsl", false);
        b.pop();

        b.comment("Redis, optional (switched on with storage.redis.enabled in the server config).")
                .push("redis");
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_PASSWORD = b.comment("Password, if Redis has one.").define("password", "");
        REDIS_SSL = b.comment("Connect with TLS.").define("useSsl", false);
        // Redis ships with databases 0 to 15 by default.
        REDIS_DB = b.comment("Redis database index.").defineInRange("db", 0, 0, 15);
        b.pop();

        SPEC = b.build();
    }

    private NetworkConfig() {}

    /**
     * A network setting together with the server config value it replaces. Secret values
     * are never shown in the report.
     */
    private record Moved<T>(String name, ForgeConfigSpec.ConfigValue<T> old,
            ForgeConfigSpec.ConfigValue<T> now, boolean secret) {

        /** Carry the old value over if it was set, clear it, and say what happened. */
        @Nullable
        String move() {
            T was = old.get();
            // An old value equal to its default counts as never set: nothing is moved, cleared or
            // reported. An old port of 3306 is one example.
            if (was.equals(old.getDefault())) {
                return null;
            }
            // A new value still at its default counts as untouched, and a server that set
            // both keeps the new one.
            String what;
            if (now.get().equals(now.getDefault())) {
                now.set(was);
                what = name + " moved";
            } else if (now.get().equals(was)) {
                // Both files say the same: nothing to carry, only to remove.
                what = name + " already here";
            } else {
                // Set in both: say so, because the old value is dropped either way.
                what = name + " already set here, the old value was dropped";
            }
            // Remove it from the server config: that file goes to every joining player.
            old.set(old.getDefault());
            // Secret settings are reported without their value, so passwords never reach the log.
            // Others read, for example, "database port moved (3307)".
            return secret ? what : what + " (" + was + ")";
        }
    }

    private static List<Moved<?>> moved() {
        // Each pair must hold the same value type, and the list order is the order of the report.
        return List.of(
                new Moved<>("database host", BSPConfig.OLD_STORAGE_HOST, DB_HOST, false),
                new Moved<>("database port", BSPConfig.OLD_STORAGE_PORT, DB_PORT, false),
                new Moved<>("database name", BSPConfig.OLD_STORAGE_DATABASE, DB_DATABASE, false),
                new Moved<>("database user", BSPConfig.OLD_STORAGE_USER, DB_USER, false),
                new Moved<>("database password", BSPConfig.OLD_STORAGE_PASSWORD, DB_PASSWORD, true),
                new Moved<>("table prefix", BSPConfig.OLD_STORAGE_TABLE_PREFIX, DB_TABLE_PREFIX, false),
                new Moved<>("database SSL", BSPConfig.OLD_STORAGE_SSL, DB_SSL, false),
                new Moved<>("Redis host", BSPConfig.OLD_REDIS_HOST, REDIS_HOST, false),
                new Moved<>("Redis port", BSPConfig.OLD_REDIS_PORT, REDIS_PORT, false),
                new Moved<>("Redis password", BSPConfig.OLD_REDIS_PASSWORD, REDIS_PASSWORD, true),
                new Moved<>("Redis TLS", BSPConfig.OLD_REDIS_SSL, REDIS_SSL, false),
                new Moved<>("Redis database", BSPConfig.OLD_REDIS_DB, REDIS_DB, false));
    }

    /**
     * Move network settings still set in the server config into this file and clear them
     * there. Returns what moved. Saves both files and logs a warning when anything moved.
     */
    public static List<String> moveFromServerConfig() {
        List<String> done = new ArrayList<>();
        for (Moved<?> m : moved()) {
            // Every setting is tried, whatever happened to the earlier ones.
            String what = m.move();
            if (what != null) {
                done.add(what);
            }
        }
        if (!done.isEmpty()) {
            // This file is saved before the server config, so a failure in between leaves the
            // values in both files rather than in neither.
            SPEC.save();
            // Saved only when something moved, so an untouched setup rewrites neither file.
            BSPConfig.SPEC.save();
            BSPCore.LOGGER.warn("BSP-Core storage: the network connection settings were in bsp_core-server.toml, which is sent to every player who joins. They are now in config/{} and cleared from the server config: {}. If they are also in defaultconfigs/bsp_core-server.toml, clear them there too.",
                    FILE, String.join(", ", done));
        }
        return done;
    }
}
