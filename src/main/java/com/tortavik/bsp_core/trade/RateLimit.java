package com.tortavik.bsp_core.trade;

/**
 * A bucket that starts full: a burst of {@code burst} commands passes, then
 * the sustained rate is {@code perSecond}.
 */
public final class RateLimit {
    private final double burst;
    private final double perSecond;
    private double tokens;
    private long at;

    public RateLimit(double burst, double perSecond) {
        this.burst = burst;
        this.perSecond = perSecond;
        this.tokens = burst;
    }

    public boolean allow(long nowMs) {
        // Refill by elapsed time, capped at burst. A clock that goes backwards adds nothing. Since
        // at starts at 0, the first call finds the bucket full. Example: perSecond 2 and a 500 ms
        // gap adds 1 token.
        tokens = Math.min(burst, tokens + Math.max(0, nowMs - at) * perSecond / 1000.0);
        at = nowMs;
        if (tokens < 1.0) return false;
        tokens -= 1.0;
        return true;
    }
}
