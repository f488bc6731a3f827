package com.tortavik.bsp_core.plasma;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plasma sink fed by a plasma network.
 */
public interface PlasmaReceiver {

    /** Desired feed this tick (MB). 0 = not accepting. */
    int wanted();

    /** Desired feed for mob flows. Returns wanted() by default. */
    default int wantedMob() { return wanted(); }

    /** Whether a flow from the given position and side is received; true by default. */
    default boolean accepts(BlockPos from, BlockState state, Direction d) {
        // Flows from any position, state or side are accepted unless a receiver overrides this.
        return true;
    }

    /**
     * Accept the tick's feed.
     *
     * @param master           position of the feeding interface
     * @param offeredByOrdinal offered amounts, indexed by ordinal
     * @param repeaters        repeater count on the way
     * @param pressurePerTick  pressure per tick
     * @param movedMB          MB moved this tick
     * @param access           this receiver's interface access
     * @param anchor           the anchor, may be null
     */
    void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
              PlasmaAccess access, @Nullable Anchor anchor);

    /** Entry with per-mob draw buckets. Receivers that don't track mobs fall
     *  through to the feed above. */
    default void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                      PlasmaAccess access, @Nullable Anchor anchor,
                      long[][] mob) {
        // The mob buckets are dropped here. Only receivers that override this overload ever see
        // them.
        feed(master, offeredByOrdinal, repeaters, pressurePerTick, movedMB, access, anchor);
    }
}
