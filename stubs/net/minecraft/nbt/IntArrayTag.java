// Stand-in for Minecraft's IntArrayTag (NBT array of ints): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    int[] data;

    IntArrayTag(int[] data) {
        this.data = data;
    }

    @Override
    public IntTag get(int i) {
        return new IntTag(data[i]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public byte m_7264_() {
        return Tag.TAG_INT;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append("");
        return b.append(']').toString();
    }
}
