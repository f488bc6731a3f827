// Stand-in for Minecraft's CollectionTag (NBT list or array): only the members bsp_core calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** The type id of the elements (0 for an empty list). */
    public abstract byte m_7264_();
}
