package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.data.TotemLedger;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Shatter Totem lying in the world as an item: one that could not be placed where it was put down.
 * One lying where totems may never be goes back to its owner once the start is past
 * ({@link TotemDimensions#settled}).
 */
public class ShatterTotemItemEntity extends ItemEntity {

    public ShatterTotemItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, x, y, z, stack);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || !(m_9236_() instanceof ServerLevel level) || !TotemDimensions.never(level)
                || !TotemDimensions.settled()) {
            return;
        }
        TotemDimensions.Leaving leaving = TotemDimensions.leave(level.m_7654_(), m_32055_(),
                level.m_46472_().m_135782_(), m_20183_());
        m_146870_();
        if (leaving != null) TotemDimensions.handOn(level.m_7654_(), leaving);
    }

    /** The totem is destroyed for good: it leaves the world, and the ledger knows every copy of it is dead. */
    public void destroy() {
        UUID id = TotemIdentity.id(m_32055_());
        if (id != null && m_9236_() instanceof ServerLevel level) TotemLedger.get(level.m_7654_()).retire(id);
        m_146870_();
    }

    /** The totem it is. */
    public ItemStack getItem() {
        return m_32055_();
    }
}
