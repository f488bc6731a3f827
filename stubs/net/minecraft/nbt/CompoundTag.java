// Stand-in for Minecraft's CompoundTag (NBT compound): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Entries keep insertion order here, so keys, binary writes and text follow put order;
     * Minecraft's CompoundTag keeps them in a hash map, whose order does not follow the puts.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Puts a tag; returns the one it replaced. */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String key, byte v) {
        tags.put(key, new ByteTag(v));
    }

    public void m_128376_(String key, short v) {
        tags.put(key, new ShortTag(v));
    }

    public void m_128405_(String key, int v) {
        tags.put(key, new IntTag(v));
    }

    public void m_128356_(String key, long v) {
        tags.put(key, new LongTag(v));
    }

    public void m_128350_(String key, float v) {
        tags.put(key, new FloatTag(v));
    }

    public void m_128347_(String key, double v) {
        tags.put(key, new DoubleTag(v));
    }

    public void m_128359_(String key, String v) {
        tags.put(key, new StringTag(v));
    }

    public void m_128379_(String key, boolean v) {
        tags.put(key, new ByteTag((byte) (v ? 1 : 0)));
    }

    public void m_128382_(String key, byte[] v) {
        tags.put(key, new ByteArrayTag(v));
    }

    public void m_128385_(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    public void m_128388_(String key, long[] v) {
        tags.put(key, new LongArrayTag(v));
    }

    /** Puts a UUID as four ints. */
    public void m_128362_(String key, UUID id) {
        tags.put(key, NbtUtils.m_129226_(id));
    }

    /** True when key holds a UUID (four ints). */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.data.length == 4;
    }

    /** The UUID under key; fails when there is none. */
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(m_128423_(key));
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** True when key holds a tag of that type (99: any number). */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.m_7060_() == type || type == Tag.TAG_ANY_NUMERIC && t instanceof NumericTag;
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value : 0;
    }

    public byte m_128445_(String key) {
        return number(key).byteValue();
    }

    public short m_128448_(String key) {
        return number(key).shortValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** The string under key, or "". */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag t ? t.value : "";
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.data : new byte[0];
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.data : new int[0];
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.data : new long[0];
    }

    /** The compound under key (live), or a new empty one. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key (live) if its elements are of that type or it is empty, else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    /** Copies other's entries in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(Tag.TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys print in insertion order here; Minecraft's text form of a compound sorts its keys
        // first.
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
