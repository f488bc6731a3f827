// Stand-in for Minecraft's Tag (an NBT value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any numeric tag in {@code contains(key, type)}. */
    int TAG_ANY_NUMERIC = 99;

    /** The tag's type id. */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();

    /** The value as text: SNBT, or the plain text of a string tag. */
    default String m_7916_() {
        return toString();
    }

    /** The size in bytes of the binary payload. */
    default int m_263179_() {
        DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.size();
    }

    /** Writes the payload in the binary NBT format (stand-in: used by NbtIo). */
    void write(DataOutput out) throws IOException;
}
