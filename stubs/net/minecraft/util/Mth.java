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

    /** rotLerp: the shorter way round between two angles in degrees. */
    public static float m_14189_(float delta, float from, float to) {
        float d = to - from;
        while (d < -180F) d += 360F;
        while (d >= 180F) d -= 360F;
        return from + delta * d;
    }

    /** cos. */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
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

    /** sqrt. */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** clamp. */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** atan2. */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** wrapDegrees: the same angle within -180 up to 180. */
    public static float m_14177_(float degrees) {
        float d = degrees % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return d;
    }

    /** color: three channels from 0 to 1 packed as 0xRRGGBB. */
    public static int m_14159_(float r, float g, float b) {
        return (int) (r * 255F) << 16 | (int) (g * 255F) << 8 | (int) (b * 255F);
    }
}
