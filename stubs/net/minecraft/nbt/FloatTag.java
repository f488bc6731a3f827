// Stand-in for Minecraft's FloatTag (NBT float value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    FloatTag(float value) {
        super(value, Tag.TAG_FLOAT, "f");
    }

    /** The tag for a value. */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value.floatValue());
    }
}
