// Stand-in for Minecraft's Clearable (a block entity whose contents can be emptied): only the members bsp_core calls.
package net.minecraft.world;

public interface Clearable {

    /** clearContent. */
    void m_6211_();
}
