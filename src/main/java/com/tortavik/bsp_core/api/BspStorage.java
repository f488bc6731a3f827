package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.storage.JdbcDrivers;

import java.sql.Driver;
import java.util.List;
import java.util.Optional;

/**
 * Sibling-mod API for the shared storage layer: which JDBC driver the core
 * found (see {@link JdbcDrivers#available()}).
 */
public final class BspStorage {

    private BspStorage() {}

    /**
     * The first JDBC driver the core found. Empty when none is available.
     */
    public static Optional<Driver> jdbcDriver() {
        List<JdbcDrivers.Found> found = JdbcDrivers.available();
        // "First" is whatever order JdbcDrivers.available() returns.
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0).driver());
    }

    /** The found driver's class name. Empty when none. */
    public static Optional<String> jdbcDriverClass() {
        // The class name of the driver object itself.
        return jdbcDriver().map(d -> d.getClass().getName());
    }

    /**
     * The JDBC URL prefix of the first found driver. Empty when none is
     * available.
     */
    public static Optional<String> jdbcUrlPrefix() {
        // Reads the list again rather than going through jdbcDriver(), since the prefix is on the
        // Found entry, not on the Driver.
        List<JdbcDrivers.Found> found = JdbcDrivers.available();
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0).urlPrefix());
    }
}
