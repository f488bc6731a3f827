// Stand-in for Minecraft's NumericTag (a numeric NBT value): only the members bsp_core calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;
    private final byte id;
    private final String suffix;

    NumericTag(Number value, byte id, String suffix) {
        this.value = value;
        this.id = id;
        this.suffix = suffix;
    }

    /** getAsInt. */
    public int m_7047_() {
        return value.intValue();
    }

    /** The value as a double. */
    public double m_7061_() {
        return value.doubleValue();
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    /** Numbers never change, so the copy is the tag itself. */
    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
