// Stand-in for Minecraft's Container (a fixed list of item slots): only the members bsp_core calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    /** getContainerSize. */
    int m_6643_();

    /** getItem. */
    ItemStack m_8020_(int slot);

    /** setItem. */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged. */
    void m_6596_();

    /** clearContent. */
    void m_6211_();
}
