// Stand-in for Minecraft's ContainerData (the numbers a menu syncs to its screen): only the members bsp_core calls.
package net.minecraft.world.inventory;

public interface ContainerData {

    /** get. */
    int m_6413_(int index);

    /** set. */
    void m_8050_(int index, int value);

    /** getCount. */
    int m_6499_();
}
