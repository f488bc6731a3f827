// Stand-in for Minecraft's ItemLike (anything that names an item): only the members bsp_core calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {

    /** asItem. */
    Item m_5456_();
}
