// Stand-in for Region Guard's RegionGuardConfig (that mod's settings): only the members bsp_core calls.
package com.tortavik.bsp_region_guard;

import java.util.function.Supplier;

public final class RegionGuardConfig {

    private RegionGuardConfig() {}

    /** The share of a claim's price paid back on an abandon, in percent. */
    public static final Supplier<Integer> CLAIM_REFUND_PERCENT = () -> 50;

    /** The setting's value, or {@code fallback} when it cannot be read. */
    public static <T> T getOr(Supplier<T> value, T fallback) {
        try {
            T v = value.get();
            return v == null ? fallback : v;
        } catch (IllegalStateException e) {
            return fallback;
        }
    }
}
