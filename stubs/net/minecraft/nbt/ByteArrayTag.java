// Stand-in for Minecraft's ByteArrayTag (NBT array of bytes): only the members bsp_core calls.
package net.minecraft.nbt;

/**
 * This stub has no set, add or remove, so those calls throw; Minecraft's ByteArrayTag supports
 * them.
 */
public class ByteArrayTag extends CollectionTag<ByteTag> {
    final byte[] data;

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
    String prefix() {
        return "B;";
    }
}
