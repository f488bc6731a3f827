// Stand-in for Minecraft's Containers (dropping a container's items in the world): only the members bsp_core calls.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {

    private Containers() {}

    /** dropItemStack: the stack lies in the world at the position as item entities (nothing when empty). */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (!stack.m_41619_()) level.m_7967_(new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.m_41777_()));
    }
}
