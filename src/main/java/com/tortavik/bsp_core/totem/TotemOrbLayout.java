package com.tortavik.bsp_core.totem;

import net.minecraft.core.Direction;

/**
 * Pure math for where totem orbs sit in the ring (no Minecraft rendering here, so it's unit-testable).
 */
public final class TotemOrbLayout {
    private TotemOrbLayout() {}

    /**
     * @param k 0-based index of this orb
     * @param count total orbs; anything below one counts as one
     * @return angle (radians) around the Y axis: starting a quarter turn back from 0, stepped
     *         evenly by index, with even counts offset by half a step.
     */
    public static double angle(int k, int count) {
        int n = Math.max(1, count);
        // Example: count 4 gives a step of π/2 and an offset of π/4, so orb 0 sits at -π/4. Count
        // 3 has no offset, so orb 0 sits at -π/2. k is not wrapped.
        return -Math.PI / 2.0 + 2.0 * Math.PI * k / n + (n % 2 == 0 ? Math.PI / n : 0.0);
    }

    /** Y-rotation (degrees) of the model for a block facing; north and anything else is 0. */
    public static int modelTurn(Direction facing) {
        // Clockwise from north in 90° steps. UP and DOWN fall to 0.
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }
}
