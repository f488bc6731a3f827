// Stand-in for Minecraft's DoubleBlockHalf (the upper or lower block of a two-block-tall block): only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER,
    LOWER;

    @Override
    public String m_7912_() { return this == UPPER ? "upper" : "lower"; }
}
