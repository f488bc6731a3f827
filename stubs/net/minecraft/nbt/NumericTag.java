// Stand-in for Minecraft's NumericTag (a numeric NBT value): only the members bsp_core calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** The value (stand-in). */
    abstract Number number();

    /** The value as a double. */
    public double m_7061_() {
        return number().doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }
}
