// Stand-in for Minecraft's Clearable (a block entity whose contents can be emptied): only the members bsp_core calls.
package net.minecraft.world;

public interface Clearable {

    /** clearContent. */
    void m_6211_();

    /** tryClear: empties the object when it can be cleared. */
    static void m_18908_(Object o) {
        if (o instanceof Clearable c) c.m_6211_();
    }
}
