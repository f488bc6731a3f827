// Stand-in for Minecraft's IntTag (NBT int value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    final int value;

    IntTag(int value) {
        this.value = value;
    }

    /** The tag for a value. */
    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_INT;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
