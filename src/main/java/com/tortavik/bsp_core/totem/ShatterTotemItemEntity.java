package com.tortavik.bsp_core.totem;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A Shatter Totem lying in the world as an item: one that could not be placed where it was put down. */
public class ShatterTotemItemEntity extends ItemEntity {

    public ShatterTotemItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, x, y, z, stack);
    }

    /** The totem it is. */
    public ItemStack getItem() {
        return m_32055_();
    }
}
