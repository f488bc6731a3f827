// Stand-in for Minecraft's LongTag (NBT long value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    LongTag(long value) {
        super(value, Tag.TAG_LONG, "L");
    }

    /** The tag for a value. */
    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value.longValue());
    }
}
