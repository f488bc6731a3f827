// Stand-in for Minecraft's DoubleTag (NBT double value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    DoubleTag(double value) {
        super(value, Tag.TAG_DOUBLE, "d");
    }

    /** The tag for a value. */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value.doubleValue());
    }
}
