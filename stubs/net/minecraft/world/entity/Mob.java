// Stand-in for Minecraft's Mob (a mob with AI): only the members bsp_core calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Mobs carry nothing in their hands here; no AI runs, so NoAI only changes what they keep. */
public abstract class Mob extends LivingEntity {

    private boolean noAi;
    private boolean persistent;
    private boolean spawnCancelled;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level, UUID.randomUUID());
    }

    @Override
    public Component m_7755_() {
        ResourceLocation id = EntityType.m_20613_(m_6095_());
        return Component.m_237115_(id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    /**
     * In this stub a mob holds nothing: this always returns the empty stack and the setter below
     * ignores what it gets, unlike Minecraft, where a mob keeps the stacks placed in its hands and
     * returns them.
     */
    @Override
    public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {}

    /** isNoAi. */
    public boolean m_21525_() { return noAi; }

    /** setNoAi. */
    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    /** isPersistenceRequired. */
    public boolean m_21532_() { return persistent; }

    /** setPersistenceRequired. */
    public void m_21530_() { persistent = true; }

    /** Forge's isSpawnCancelled. */
    public boolean isSpawnCancelled() { return spawnCancelled; }

    /** Forge's setSpawnCancelled. */
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistent);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        noAi = tag.m_128471_("NoAI");
        persistent = tag.m_128471_("PersistenceRequired");
    }
}
