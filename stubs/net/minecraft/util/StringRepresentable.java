// Stand-in for Minecraft's StringRepresentable (an enum value with a saved name): only the members bsp_core calls.
package net.minecraft.util;

public interface StringRepresentable {

    /** getSerializedName. */
    String m_7912_();
}
