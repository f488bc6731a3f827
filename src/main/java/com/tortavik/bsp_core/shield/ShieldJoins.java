package com.tortavik.bsp_core.shield;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Seamless-joining geometry for the shielding blocks: a face joins its neighbour when that
 * neighbour is the same block (with the same axis, if it has one) and the cell in front of the
 * neighbour is not solid. From which sides a face is "alone" we derive a mask — the four edges,
 * plus four inner-corner bits for concave corners — and select the render piece from it.
 */
public final class ShieldJoins {
    private ShieldJoins() {}

    // edge bits: which sides are alone for this face
    public static final int TOP = 1, BOTTOM = 2, LEFT = 4, RIGHT = 8;
    // inner-corner bits (only set when both adjacent edges are joined AND the diagonal is not)
    public static final int INNER_TL = 16, INNER_TR = 32, INNER_BL = 64, INNER_BR = 128;
    /**
     * ALONE = 15: all four edges are alone and no inner-corner bit is set.
     */
    public static final int ALONE = TOP | BOTTOM | LEFT | RIGHT;

    /** Render part to use for a quarter of a face, selected from the alone-mask. */
    public enum Piece { FULL, H, V, INNER, PLAIN }

    /** Select the render piece for one quarter of a face; {@code top}/{@code left} pick the quarter. */
    public static Piece piece(int mask, boolean top, boolean left) {
        // The top quarters look only at the TOP bit and the bottom quarters only at BOTTOM. Left
        // and right work the same way on the next line.
        final boolean gridH  = (mask & (top  ? TOP  : BOTTOM)) != 0;  // horizontal edge line
        final boolean gridV  = (mask & (left ? LEFT : RIGHT))  != 0;  // vertical edge line
        // Edge lines take priority. An inner-corner bit is checked only when both edges of that
        // quarter are joined. For example, mask = TOP | INNER_BL = 65 gives H top-left, INNER
        // bottom-left and PLAIN bottom-right.
        if (gridH && gridV) return Piece.FULL;
        if (gridH) return Piece.H;
        if (gridV) return Piece.V;
        final int innerCorner = top ? (left ? INNER_TL : INNER_TR)
                                    : (left ? INNER_BL : INNER_BR);
        if ((mask & innerCorner) != 0) return Piece.INNER;
        return Piece.PLAIN;
    }

    /** Direction pointing "up" on the given face. */
    public static Direction up(Direction face) {
        return switch (face) {
            // On horizontal faces "up" is north or south. On the four side faces it is world up.
            case UP   -> Direction.NORTH;
            case DOWN -> Direction.SOUTH;
            default   -> Direction.UP;
        };
    }

    /** Direction pointing "left" on the given face. */
    public static Direction left(Direction face) {
        return switch (face) {
            // "Left" as seen looking at the face from outside. For example, the north face is
            // viewed looking south, so east is on the left.
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            case EAST  -> Direction.SOUTH;
            case WEST  -> Direction.NORTH;
            default    -> Direction.WEST;
        };
    }

    /** true if adjacent is the same block with the same axis (or the block has no axis property). */
    public static boolean joins(BlockState state, BlockState adjacent) {
        if (adjacent.m_60734_() != state.m_60734_()) return false;
        // Blocks without the AXIS property join on a block match alone.
        return !state.m_61138_(ShieldingWindowBlock.AXIS)
                || adjacent.m_61143_(ShieldingWindowBlock.AXIS) == state.m_61143_(ShieldingWindowBlock.AXIS);
    }

    /** A neighbour at {@code p} is joined if it joins and the cell in front of it along {@code face}
     *  is not solid. */
    private static boolean joined(BlockGetter level, BlockState state, BlockPos p, Direction face) {
        if (!joins(state, level.m_8055_(p))) return false;
        // A solid cell in front of the neighbour hides its face, so that edge counts as alone.
        BlockPos front = p.m_121945_(face);
        return !level.m_8055_(front).m_60804_(level, front);
    }

    /** Bit set of the edges that are alone, plus the inner-corner bits. */
    public static int mask(BlockGetter level, BlockPos pos, BlockState state, Direction face) {
        Direction upF = up(face);
        Direction leftF = left(face);
        Direction downF = upF.m_122424_();
        Direction rightF = leftF.m_122424_();
        boolean t = joined(level, state, pos.m_121945_(upF), face);
        boolean b = joined(level, state, pos.m_121945_(downF), face);
        boolean l = joined(level, state, pos.m_121945_(leftF), face);
        boolean r = joined(level, state, pos.m_121945_(rightF), face);
        // A set bit means "not joined". For example, if only the top and left neighbours join, m =
        // BOTTOM | RIGHT = 10.
        int m = (t ? 0 : TOP) | (b ? 0 : BOTTOM) | (l ? 0 : LEFT) | (r ? 0 : RIGHT);
        // inner corners: both adjacent edges joined AND the diagonal neighbour not joined — this
        // picks out concave corners.
        if (t && l && !joined(level, state, pos.m_121945_(upF).m_121945_(leftF), face))   m |= INNER_TL;
        if (t && r && !joined(level, state, pos.m_121945_(upF).m_121945_(rightF), face))  m |= INNER_TR;
        if (b && l && !joined(level, state, pos.m_121945_(downF).m_121945_(leftF), face)) m |= INNER_BL;
        // A diagonal is checked only when both of its edges join, so an open corner gets no inner
        // bit.
        if (b && r && !joined(level, state, pos.m_121945_(downF).m_121945_(rightF), face))m |= INNER_BR;
        return m;
    }
}
