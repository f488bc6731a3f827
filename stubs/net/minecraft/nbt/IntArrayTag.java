// Stand-in for Minecraft's IntArrayTag (NBT array of ints): only the members bsp_core calls.
package net.minecraft.nbt;

/**
 * This stub has no set, add or remove, so those calls throw; Minecraft's IntArrayTag supports
 * them.
 */
public class IntArrayTag extends CollectionTag<IntTag> {
    final int[] data;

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
    String prefix() {
        return "I;";
    }
}
