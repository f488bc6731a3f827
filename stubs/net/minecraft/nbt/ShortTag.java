// Stand-in for Minecraft's ShortTag (NBT short value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    ShortTag(short value) {
        super(value, Tag.TAG_SHORT, "s");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value.shortValue());
    }
}
