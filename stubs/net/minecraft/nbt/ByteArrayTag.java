// Stand-in for Minecraft's ByteArrayTag (NBT array of bytes): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    byte[] data;

    ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public ByteTag get(int i) {
        return new ByteTag(data[i]);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public byte m_7264_() {
        return Tag.TAG_BYTE;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append("B");
        return b.append(']').toString();
    }
}
