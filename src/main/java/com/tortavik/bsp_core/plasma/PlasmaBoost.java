package com.tortavik.bsp_core.plasma;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * How much faster plasma makes a machine work. The plasma part owns this class; until its injectors are in the
 * build, no plasma reaches a machine, so the rate is 0 and every machine works at its own speed.
 */
public final class PlasmaBoost {

    /** mB/t at which the boost is full. */
    private static final int TOP_RATE = 1000;

    private PlasmaBoost() {}

    public static int topRate() { return TOP_RATE; }

    /** The speed at a rate: 1 with none, 2 at the top rate and above. */
    public static double factor(int rate) { return 1.0 + Math.min(rate, TOP_RATE) / (double) TOP_RATE; }

    /** The plasma reaching these positions, in mB/t. */
    public static int rate(ServerLevel level, List<BlockPos> positions) { return 0; }

    /** How much of the boost applies to these positions, 0 to 1. */
    public static double scale(ServerLevel level, List<BlockPos> positions) { return 1.0; }

    /** The speed a factor gives at a scale. */
    public static double apply(double factor, double scale) { return 1.0 + (factor - 1.0) * scale; }
}
