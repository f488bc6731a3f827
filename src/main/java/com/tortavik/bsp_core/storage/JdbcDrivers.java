package com.tortavik.bsp_core.storage;

import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC drivers BSP-Core looks for, with the URL scheme each serves.
 *
 * <p>The MySQL driver is loaded under its shaded package name.</p>
 */
public final class JdbcDrivers {
    private JdbcDrivers() {}

    /** A driver, and the URL scheme it serves. */
    public record Found(Driver driver, String urlPrefix) {}

    /**
     * A class name and URL prefix per driver. available() keeps this order, so MySQL comes first
     * when both load.
     */
    private static final String[][] DRIVERS = {
            {"com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver", "jdbc:mysql://"},
            {"org.mariadb.jdbc.Driver", "jdbc:mariadb://"},
    };

    /**
     * Every listed driver that loads and can be instantiated; the others are skipped.
     */
    public static List<Found> available() {
        // Empty when no driver loads.
        List<Found> out = new ArrayList<>();
        for (String[] d : DRIVERS) {
            // LinkageError covers a driver that loads but cannot link; ClassCastException a
            // class that is not a Driver. Either leaves the other one usable, so both read
            // as not found.
            try {
                Class<?> cls = Class.forName(d[0]);
                // Each driver needs a no-argument constructor. A fresh instance is made on every
                // call.
                out.add(new Found((Driver) cls.getDeclaredConstructor().newInstance(), d[1]));
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            }
        }
        return out;
    }
}
