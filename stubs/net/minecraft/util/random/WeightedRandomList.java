// Stand-in for Minecraft's WeightedRandomList (a list of weighted entries): only the members bsp_core calls.
package net.minecraft.util.random;

import java.util.List;

public final class WeightedRandomList<E extends WeightedEntry> {

    private final List<E> items;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
    }

    /** create. */
    public static <E extends WeightedEntry> WeightedRandomList<E> m_146328_(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    /** unwrap: the entries. */
    public List<E> m_146338_() { return items; }
}
