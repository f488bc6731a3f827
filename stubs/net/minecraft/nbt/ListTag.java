// Stand-in for Minecraft's ListTag (NBT list of one element type): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    private void check(Tag t) {
        if (t.m_7060_() == Tag.TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == 0) type = t.m_7060_();
        else if (type != t.m_7060_()) throw new UnsupportedOperationException(
                "Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag t) {
        Tag old = list.get(i);
        if (list.size() == 1) type = 0;
        check(t);
        list.set(i, t);
        return old;
    }

    @Override
    public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }

    @Override
    public byte m_7264_() {
        return type;
    }

    /** The compound at i, or an empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The int at i, or 0. */
    public int m_128763_(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntTag t ? t.value.intValue() : 0;
    }

    /** The string at i, or "". */
    public String m_128778_(int i) {
        // A non-string element gives "" in this stub; Minecraft's ListTag gives that element's
        // SNBT text instead.
        return i >= 0 && i < size() && get(i) instanceof StringTag t ? t.value : "";
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    String prefix() {
        return "";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        super.write(out);
    }
}
