// Stand-in for Minecraft's DamageSources (the level's kinds of damage): only the members bsp_core calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageSources {

    private final DamageSource lava = new DamageSource(DamageTypes.f_268546_, null, null);
    private final DamageSource generic = new DamageSource(key("generic"), null, null);
    private final DamageSource fall = new DamageSource(DamageTypes.f_268671_, null, null);
    private final DamageSource inFire = new DamageSource(DamageTypes.f_268631_, null, null);
    private final DamageSource onFire = new DamageSource(DamageTypes.f_268468_, null, null);
    private final DamageSource outOfWorld = new DamageSource(DamageTypes.f_268724_, null, null);

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id));
    }

    /** lava. */
    public DamageSource m_269233_() { return lava; }

    /** generic. */
    public DamageSource m_269264_() { return generic; }

    /** fall. */
    public DamageSource m_268989_() { return fall; }

    /** inFire. */
    public DamageSource m_269387_() { return inFire; }

    /** onFire. */
    public DamageSource m_269549_() { return onFire; }

    /** fellOutOfWorld. */
    public DamageSource m_269341_() { return outOfWorld; }

    /** playerAttack: the player's own blow. */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(key("player_attack"), player, player);
    }

    /** mobAttack: a mob's blow. */
    public DamageSource m_269333_(net.minecraft.world.entity.LivingEntity mob) { return new DamageSource(key("mob_attack"), mob, mob); }

    /** arrow: the arrow hits on behalf of whoever shot it. */
    public DamageSource m_269418_(net.minecraft.world.entity.projectile.Arrow arrow,
                                  @javax.annotation.Nullable net.minecraft.world.entity.Entity owner) {
        return new DamageSource(key("arrow"), arrow, owner);
    }

    /** explosion: a blast (the TNT) set off by {@code causing}. */
    public DamageSource m_269036_(@javax.annotation.Nullable net.minecraft.world.entity.Entity direct,
                                  @javax.annotation.Nullable net.minecraft.world.entity.Entity causing) {
        return new DamageSource(key(causing == null ? "explosion" : "player_explosion"), direct, causing);
    }
}
