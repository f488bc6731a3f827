// Stand-in for Minecraft's Mth (maths helpers): only the members bsp_core calls.
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    /** clamp. */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp. */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** sin. */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** ceil. */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** frac: the part after the floor. */
    public static float m_14187_(float value) {
        return value - (float) Math.floor(value);
    }

    /** lerp. */
    public static float m_14179_(float delta, float from, float to) {
        return from + delta * (to - from);
    }
}
