// Stand-in for Minecraft's RandomSource (a source of random numbers): only the members bsp_core calls, over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    /** nextInt: a number from 0 up to, not including, {@code bound}. */
    int m_188503_(int bound);

    /** nextFloat: a number from 0 up to, not including, 1. */
    default float m_188501_() { return m_188503_(1 << 24) / (float) (1 << 24); }

    /** nextDouble: from 0 up to, not including, 1. */
    default double m_188500_() { return m_188503_(1 << 24) / (double) (1 << 24); }

    /** nextIntBetweenInclusive. */
    default int m_216332_(int min, int max) { return min + m_188503_(max - min + 1); }

    /** create: a source with a random seed. */
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    /** create: a source with this seed, giving the same numbers every time. */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return random::nextInt;
    }
}
