// Stand-in for Minecraft's LivingEntity: only the members bsp_core calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    private float health = 20.0F;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    /** setHealth (0 or less is dead). */
    public void m_21153_(float health) { this.health = health; }

    /** getMaxHealth: a player's twenty. */
    public float m_21233_() { return 20.0F; }

    /** removeAllEffects: no effects are kept here, so none is removed. */
    public boolean m_21219_() { return false; }

    /** isDeadOrDying. */
    public boolean m_21224_() { return health <= 0.0F; }

    @Override
    public boolean m_6084_() { return super.m_6084_() && !m_21224_(); }

    /** getItemInHand. */
    public abstract ItemStack m_21120_(InteractionHand hand);

    /** setItemInHand. */
    public abstract void m_21008_(InteractionHand hand, ItemStack stack);

    /** getOffhandItem. */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getMainHandItem. */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
}
