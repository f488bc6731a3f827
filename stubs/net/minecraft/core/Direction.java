// Stand-in for Minecraft's Direction (the six block faces): only the members bsp_core calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    final int stepX;
    final int stepY;
    final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** getStepX, getStepY, getStepZ: the offset of one step this way. */
    public int m_122429_() { return stepX; }

    public int m_122430_() { return stepY; }

    public int m_122431_() { return stepZ; }

    /** getAxisDirection: towards the positive or the negative end of its axis. */
    public AxisDirection m_122421_() { return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    /** getAxis. */
    public Axis m_122434_() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    /** get3DDataValue: 0 to 5, one a direction. */
    public int m_122411_() { return ordinal(); }

    /** from3DDataValue. */
    public static Direction m_122376_(int value) { return values()[Math.abs(value % 6)]; }

    /** get2DDataValue: 0 to 3 for the horizontal directions, -1 for up and down. */
    public int m_122416_() { return ordinal() < 2 ? -1 : ordinal() - 2; }

    /** toYRot: the yaw facing this way, south 0 and turning west; up and down read as 270. */
    public float m_122435_() {
        return switch (this) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            default -> 270;
        };
    }

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

    /** getOpposite. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise: the next horizontal direction turning right, seen from above (north to east). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise direction for " + this);
        };
    }

    /** getCounterClockWise: the next horizontal direction turning left (north to west). */
    public Direction m_122428_() { return m_122427_().m_122424_(); }

    /** fromAxisAndDirection: the face along {@code axis} towards its negative or positive end. */
    public static Direction m_122390_(AxisDirection sign, Axis axis) {
        boolean up = sign == AxisDirection.POSITIVE;
        return switch (axis) {
            case X -> up ? EAST : WEST;
            case Y -> up ? UP : DOWN;
            case Z -> up ? SOUTH : NORTH;
        };
    }

    /** Towards the negative or the positive end of an axis. */
    public enum AxisDirection {
        POSITIVE,
        NEGATIVE
    }

    /** The three axes. */
    public enum Axis implements StringRepresentable {
        X, Y, Z;

        /** isHorizontal. */
        public boolean m_122479_() { return this != Y; }

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The horizontal or vertical directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
