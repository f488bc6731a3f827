// Stand-in for Minecraft's TagParser (reads SNBT text back into tags): only the members bsp_core calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final int MAX_DEPTH = 512;

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** Parses SNBT text holding one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        CompoundTag tag = p.compound(0);
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw p.reader.error("Unexpected trailing data");
        return tag;
    }

    private Tag value(int depth) throws CommandSyntaxException {
        if (depth > MAX_DEPTH) throw reader.error("Tag is nested too deeply");
        reader.skipWhitespace();
        if (!reader.canRead()) throw reader.error("Expected value");
        char c = reader.peek();
        if (c == '{') return compound(depth);
        if (c == '[') return list(depth);
        if (StringReader.isQuotedStringStart(c)) return new StringTag(reader.readQuotedString());
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw reader.error("Expected value");
        Tag t = typed(s);
        if (t == null) {
            reader.setCursor(start);
            throw reader.error("Expected value");
        }
        return t;
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return new FloatTag(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return new ByteTag(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return new LongTag(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return new ShortTag(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return new IntTag(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return new DoubleTag(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return new DoubleTag(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // out of range: read as a string, as below
        }
        if (s.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (s.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return new StringTag(s);
    }

    private CompoundTag compound(int depth) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw reader.error("Expected key");
            }
            reader.skipWhitespace();
            reader.expect(':');
            tag.m_128365_(key, value(depth + 1));
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected key");
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private Tag list(int depth) throws CommandSyntaxException {
        reader.expect('[');
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            return array(kind);
        }
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag t = value(depth + 1);
            if (!list.isEmpty() && t.m_7060_() != list.m_7264_()) {
                reader.setCursor(start);
                throw reader.error("Can't insert tag of type " + t.m_7060_() + " into list of type " + list.m_7264_());
            }
            list.add(t);
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }

    private Tag array(char kind) throws CommandSyntaxException {
        byte want = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : Tag.TAG_LONG;
        List<Number> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag t = value(1);
            if (t.m_7060_() != want) {
                reader.setCursor(start);
                throw reader.error("Can't insert tag of type " + t.m_7060_() + " into array of type " + want);
            }
            values.add(((NumericTag) t).value);
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        int n = values.size();
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
            return new ByteArrayTag(a);
        }
        if (kind == 'I') {
            return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
        }
        return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
    }
}
