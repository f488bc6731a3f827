// Stand-in for Minecraft's ChestType (single, or a half of a double chest): only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE, LEFT, RIGHT;

    /** getOpposite: the other half. */
    public ChestType m_61486_() {
        return this == SINGLE ? SINGLE : this == LEFT ? RIGHT : LEFT;
    }

    @Override
    public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
