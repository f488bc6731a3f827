// Stand-in for Minecraft's ItemEntity (an item stack lying in the world): only the members bsp_core calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {

    private final ItemStack item;
    /** Forge's lifespan: ticks until the item despawns (the usual five minutes). */
    public int lifespan = 6000;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(net.minecraft.world.entity.EntityType.f_20461_, level, UUID.randomUUID());
        this.item = item;
        m_6034_(x, y, z);
    }

    /** getItem. */
    public ItemStack m_32055_() { return item; }

    @Override
    public Component m_7755_() { return item.m_41786_(); }
}
