/*
 * Holds a bank order's outcome: a success flag, a result key and a piece count, built through two
 * factories.
 */
package com.tortavik.bsp_core.bank;

/** Outcome of a bank order. */
public record BankResult(boolean ok, String key, long pieces) {

    public static BankResult ok(long pieces) {
        return new BankResult(true, "ok", pieces);
    }

    public static BankResult fail(String key) {
        // Failures record -1 pieces, so the count only has meaning when ok is true.
        return new BankResult(false, key, -1);
    }
}
