// Stand-in for Minecraft's IntTag (NBT int value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    IntTag(int value) {
        super(value, Tag.TAG_INT, "");
    }

    /** The tag for a value. */
    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.intValue());
    }
}
