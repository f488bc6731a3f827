// Stand-in for Minecraft's LongArrayTag (NBT array of longs): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    long[] data;

    LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override
    public LongTag get(int i) {
        return new LongTag(data[i]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public byte m_7264_() {
        return Tag.TAG_LONG;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append("L");
        return b.append(']').toString();
    }
}
