package com.tortavik.bsp_core.plasma;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * How much plasma injectors give a machine: the mB/t reaching it through the injectors that face
 * it, and the speed factor that rate buys, rising from 1 to {@link #TOP_FACTOR} at the top rate.
 */
public final class PlasmaBoost {

    /** The rate (mB/t) past which more plasma speeds nothing up. */
    private static final int TOP_RATE = 500;
    /** The factor at the top rate. */
    private static final double TOP_FACTOR = 3.0;

    private PlasmaBoost() {}

    public static int topRate() { return TOP_RATE; }

    /** The speed factor a rate buys: 1 without plasma, {@link #TOP_FACTOR} from the top rate up. */
    public static double factor(int rate) {
        return 1.0 + (TOP_FACTOR - 1.0) * Math.max(0, Math.min(rate, TOP_RATE)) / TOP_RATE;
    }

    /** The injectors facing one of the positions (the blocks of a machine). */
    private static int injected(ServerLevel level, BlockPos pos, int[] rate) {
        int facing = 0;
        for (Direction d : Direction.values()) {
            BlockPos at = pos.m_121945_(d);
            if (PlasmaInjectorBlock.joins(level.m_8055_(at), d.m_122424_())
                    && level.m_7702_(at) instanceof PlasmaInjectorBlockEntity injector) {
                rate[0] += injector.rate();
                facing++;
            }
        }
        return facing;
    }

    /** mB/t the injectors facing the machine's blocks give it. */
    public static int rate(ServerLevel level, List<BlockPos> positions) {
        int[] rate = {0};
        for (BlockPos p : positions) injected(level, p, rate);
        return rate[0];
    }

    /** The share of the machine's blocks an injector faces: a big machine wants plasma on each. */
    public static double scale(ServerLevel level, List<BlockPos> positions) {
        if (positions.isEmpty()) return 0;
        int fed = 0;
        int[] unused = {0};
        for (BlockPos p : positions) if (injected(level, p, unused) > 0) fed++;
        return (double) fed / positions.size();
    }

    /** The factor a machine works at: the rate's factor, counted for the share that is injected. */
    public static double apply(double factor, double scale) {
        return 1.0 + (factor - 1.0) * scale;
    }
}
