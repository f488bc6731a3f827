// Stand-in for Minecraft's block state Property (a named value a block state carries): only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {

    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** getName. */
    public String m_61708_() { return name; }

    /** getPossibleValues, in order. */
    public List<T> values() { return values; }

    @Override
    public String toString() { return name; }
}
