// Stand-in for Minecraft's GameRules: only the members bsp_core calls, at their vanilla defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {

    /** A rule's key and its default. */
    public static final class Key<T> {
        private final int defaultValue;

        private Key(int defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /** A whole-number rule. */
    public static final class IntegerValue {
        private IntegerValue() {}
    }

    /** randomTickSpeed. */
    public static final Key<IntegerValue> f_46143_ = new Key<>(3);

    private final Map<Key<IntegerValue>, Integer> ints = new HashMap<>();

    /** getInt. */
    public int m_46215_(Key<IntegerValue> key) { return ints.getOrDefault(key, key.defaultValue); }
}
