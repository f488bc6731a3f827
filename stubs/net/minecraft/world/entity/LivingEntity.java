// Stand-in for Minecraft's LivingEntity: only the members bsp_core calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;

/**
 * Health drops with each hurt; at none the entity dies: the death is an event, then the drops its
 * loot table rolls (an event too) fall where it stood, and a mob leaves its level. Effects last
 * their duration in the level's game time.
 */
public abstract class LivingEntity extends Entity {

    private float health = 20.0F;
    // How a client draws it (nothing is drawn here): body and head turn, now and the tick before.
    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO. */
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<MobEffect, Long> effectsUntil = new HashMap<>();
    @Nullable
    private Player lastHurtByPlayer;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private DamageSource lastDamageSource;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    protected LivingEntity(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    /** setHealth (0 or less is dead). */
    public void m_21153_(float health) { this.health = health; }

    /** getMaxHealth: a player's twenty. */
    public float m_21233_() { return 20.0F; }

    /** removeAllEffects: whether any was on. */
    public boolean m_21219_() {
        boolean had = !effects.isEmpty();
        effects.clear();
        effectsUntil.clear();
        return had;
    }

    /** getHealth. */
    public float m_21223_() { return health; }

    /** isDeadOrDying. */
    public boolean m_21224_() { return health <= 0.0F; }

    @Override
    public boolean m_6084_() { return super.m_6084_() && !m_21224_(); }

    /** getItemInHand. */
    public abstract ItemStack m_21120_(InteractionHand hand);

    /** setItemInHand. */
    public abstract void m_21008_(InteractionHand hand, ItemStack stack);

    /** getItemBySlot: a hand's item; no armour by default. */
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot.armorIndex() >= 0) return ItemStack.f_41583_;
        return m_21120_(slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    /** setItemSlot: a hand's item; armour is not worn by default. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.armorIndex() < 0) m_21008_(slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, stack);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getMainHandItem. */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** addEffect: the effect, replacing one of its kind, from now for its duration. */
    public boolean m_7292_(MobEffectInstance effect) {
        effects.put(effect.m_19544_(), effect);
        effectsUntil.put(effect.m_19544_(), (m_9236_() == null ? 0 : m_9236_().m_46467_()) + effect.m_19557_());
        return true;
    }

    /** getEffect: the effect of that kind, while it lasts. */
    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        Long until = effectsUntil.get(effect);
        return until == null || m_9236_() != null && m_9236_().m_46467_() >= until ? null : effects.get(effect);
    }

    /** getActiveEffects: the effects that still last. */
    public java.util.Collection<MobEffectInstance> m_21220_() {
        List<MobEffectInstance> out = new ArrayList<>();
        for (MobEffect e : effects.keySet()) if (m_21124_(e) != null) out.add(effects.get(e));
        return out;
    }

    /** hasEffect. */
    public boolean m_21023_(MobEffect effect) { return m_21124_(effect) != null; }

    /** setLastHurtByPlayer. */
    public void m_6598_(@Nullable Player player) { lastHurtByPlayer = player; }

    /** getLastHurtByMob: the last living entity other than a player that hurt it, or null. */
    @Nullable
    public LivingEntity m_21188_() { return lastHurtByMob; }

    /** getLastDamageSource: what hurt it last, or null. */
    @Nullable
    public DamageSource m_21225_() { return lastDamageSource; }

    /** getKillCredit: the player that hurt it last, else the mob, else null. */
    @Nullable
    public LivingEntity m_21232_() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    /** getLootTable: the type's. */
    public ResourceLocation m_5743_() {
        return m_6095_().m_20677_();
    }

    /** hurt: takes the damage; at no health left the entity dies. Whether it was hurt. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_()) return false;
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity mob && !(mob instanceof Player)) lastHurtByMob = mob;
        health -= amount;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            health = Math.max(health, 1.0F);
            return;
        }
        if (m_9236_() instanceof ServerLevel level) {
            Entity killer = source.m_7639_() != null ? source.m_7639_() : lastHurtByPlayer;
            LootParams.Builder params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81455_, this)
                    .m_287286_(LootContextParams.f_81460_, m_20182_())
                    .m_287286_(LootContextParams.f_81457_, source);
            if (killer != null) params.m_287286_(LootContextParams.f_81456_, killer);
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : level.m_7654_().m_278653_().m_278676_(m_5743_())
                    .m_287195_(params.m_287235_(LootContextParamSets.f_81415_))) {
                drops.add(new ItemEntity(level, m_20182_().f_82479_, m_20182_().f_82480_, m_20182_().f_82481_, stack));
            }
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtByPlayer != null))) drops.forEach(level::m_7967_);
            MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer, 5));
        }
        if (!(this instanceof Player)) m_146870_();
    }
}
