package com.tortavik.bsp_core.totem;

import java.util.UUID;

/**
 * A steal in progress: who is stealing, how long the whole steal takes and how long is left (game
 * ticks), the grace left while the thief is away, and whether they are away now.
 */
public record StealState(UUID thief, String thiefName, int totalTicks, int ticksLeft, int graceLeft,
                         boolean outside) {

    /** The same steal a tick later. */
    public StealState withTick(int ticksLeft, int graceLeft, boolean outside) {
        return new StealState(thief, thiefName, totalTicks, ticksLeft, graceLeft, outside);
    }

    /** How much of the steal is still to run, 1 at its start and 0 at its end. */
    public float fractionLeft() {
        return totalTicks <= 0 ? 0f : Math.max(0f, Math.min(1f, ticksLeft / (float) totalTicks));
    }
}
