// Stand-in for Minecraft's LongArrayTag (NBT array of longs): only the members bsp_core calls.
package net.minecraft.nbt;

/**
 * This stub has no set, add or remove, so those calls throw; Minecraft's LongArrayTag supports
 * them.
 */
public class LongArrayTag extends CollectionTag<LongTag> {
    final long[] data;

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
    String prefix() {
        return "L;";
    }
}
