// Stand-in for Minecraft's CollectionTag (NBT list or array): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** The type id of the elements (0 for an empty list). */
    public abstract byte m_7264_();

    /** What opens the SNBT after "[": "B;", "I;" or "L;" for arrays, nothing for lists (stand-in). */
    abstract String prefix();

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(size());
        for (T t : this) t.write(out);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[").append(prefix());
        for (int i = 0; i < size(); i++) b.append(i > 0 ? "," : "").append(get(i));
        return b.append(']').toString();
    }
}
