// Stand-in for Minecraft's ByteTag (NBT byte value): only the members bsp_core calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    ByteTag(byte value) {
        super(value, Tag.TAG_BYTE, "b");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value.byteValue());
    }
}
