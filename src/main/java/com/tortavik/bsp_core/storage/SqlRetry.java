package com.tortavik.bsp_core.storage;

import java.sql.SQLException;

/** Retries a MySQL operation once after InnoDB reports a deadlock or lock-wait timeout. */
public final class SqlRetry {

    private SqlRetry() {}

    public interface Work<T> {
        T run() throws SQLException;
    }

    public static boolean lockFailure(SQLException e) {
        // 1213 is the InnoDB deadlock error, 1205 its lock wait timeout.
        return e.getErrorCode() == 1213 || e.getErrorCode() == 1205;
    }

    public static <T> T once(Work<T> work) throws SQLException {
        try {
            return work.run();
        } catch (SQLException first) {
            if (!lockFailure(first)) {
                throw first;
            }
            // A second failure of any kind propagates; work must be safe to run again from the
            // start.
            return work.run();
        }
    }
}
