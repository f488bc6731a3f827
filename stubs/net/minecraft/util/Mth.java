// Stand-in for Minecraft's Mth (maths helpers): only the members bsp_core calls.
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    /** clamp. */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** sin. */
    public static float m_14031_(float x) {
        return (float) Math.sin(x);
    }

    /** lerp. */
    public static float m_14179_(float delta, float from, float to) {
        return from + delta * (to - from);
    }
}
