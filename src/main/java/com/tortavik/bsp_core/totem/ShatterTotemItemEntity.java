package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A Shatter Totem lying in the world as an item: one that could not be placed where it was put down. */
public class ShatterTotemItemEntity extends ItemEntity {

    public ShatterTotemItemEntity(EntityType<? extends ShatterTotemItemEntity> type, Level level) {
        super(type, level);
    }

    /** One lying still at the point. */
    public ShatterTotemItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(ModEntities.SHATTER_TOTEM_ITEM.get(), level);
        m_6034_(x, y, z);
        m_32045_(stack);
    }

    /** The totem it is. */
    public ItemStack getItem() {
        return m_32055_();
    }
}
