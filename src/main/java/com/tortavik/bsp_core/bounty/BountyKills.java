package com.tortavik.bsp_core.bounty;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Working out who, if anyone, killed a player.
 *
 * <p>A death event alone does not say which player deserves credit, so the
 * last relevant blow before the death is remembered and used when the player
 * dies to the environment shortly after being hit.</p>
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BountyKills {
    /** Ticks after a player's hit within which an environmental death still counts as their kill. */
    public static final int ASSIST_TICKS = 100;

    private BountyKills() {
    }

    /** The last blow that matters: who dealt it (null for a mob) and when. */
    public record Hit(@Nullable UUID attacker, String attackerName, long tick) {
    }

    /** Last relevant blow per victim, kept in memory only. */
    private static final Map<UUID, Hit> HITS = new ConcurrentHashMap<>();

    /** Damage types that can finish off a player on behalf of their last attacker. */
    private static final List<ResourceKey<DamageType>> ENVIRONMENT = List.of(
            DamageTypes.f_268671_, DamageTypes.f_268546_, DamageTypes.f_268631_,
            DamageTypes.f_268468_, DamageTypes.f_268724_);

    /** The real player who dealt the blow directly or by their projectile, if one did. */
    @Nullable
    public static ServerPlayer playerBlow(DamageSource source, LivingEntity victim) {
        Entity by = source.m_7639_();
        Entity direct = source.m_7640_();
        // Credit is refused to fake players and to the victim; the UUID test also catches the
        // victim under a different entity object.
        if (!(by instanceof ServerPlayer p) || p instanceof FakePlayer || p == (Entity) victim
                || p.m_20148_().equals(victim.m_20148_())) {
            return null;
        }
        if (direct == p) return p; // a direct hit
        // A projectile only counts when its owner is the same player that caused the damage.
        if (direct instanceof Projectile pr && pr.m_19749_() == p) {
            return p;                // a projectile the player fired
        }
        return null;                 // anything else they only caused indirectly
    }

    /** Whether a mob (or a fake player) took part in the blow. */
    public static boolean mobBlow(DamageSource source) {
        Entity by = source.m_7639_();
        Entity direct = source.m_7640_();
        return isMob(by) || isMob(direct);
    }

    private static boolean isMob(@Nullable Entity e) {
        // A null entity fails both instanceof tests, so no entity means no mob.
        return e instanceof LivingEntity && (!(e instanceof Player) || e instanceof FakePlayer);
    }

    /** Damage with no causing entity and one of the environmental types. */
    public static boolean environmental(DamageSource source) {
        // Any causing entity, player or mob, rules the damage out as environmental.
        if (source.m_7639_() != null) return false;
        for (ResourceKey<DamageType> k : ENVIRONMENT) {
            if (source.m_276093_(k)) return true;
        }
        return false;
    }

    /** What one blow means for the record: a player's hit, a mob's hit, or no change. */
    @Nullable
    public static Hit afterDamage(LivingEntity victim, DamageSource source, @Nullable Hit last, long tick) {
        // A player's hit is checked before mob involvement, so a player blow is credited even when
        // a mob also took part.
        ServerPlayer p = playerBlow(source, victim);
        if (p != null) return new Hit(p.m_20148_(), p.m_36316_().getName(), tick);
        // A mob hit replaces the last player hit, with no attacker attached.
        if (mobBlow(source)) return new Hit(null, "", tick);
        // Damage from neither a player nor a mob keeps the old record, so burning or falling after
        // a hit does not restart or clear the assist window.
        return last;
    }

    /** Who counts as the killer, given the last blow we know of. */
    @Nullable
    public static Hit killer(LivingEntity victim, DamageSource source, @Nullable Hit last, long tick) {
        ServerPlayer p = playerBlow(source, victim);
        if (p != null) return new Hit(p.m_20148_(), p.m_36316_().getName(), tick);
        // A death with a mob involved credits no one.
        if (mobBlow(source)) return null;
        if (!environmental(source)) return null;
        // An environmental death shortly after a player's hit is credited to that player.
        return last != null && last.attacker() != null
                && tick - last.tick() <= ASSIST_TICKS
                && !last.attacker().equals(victim.m_20148_())
                ? last : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Lowest priority lets other handlers cancel the damage first; cancelled damage leaves the
        // record alone.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer victim)) return;
        if (victim instanceof FakePlayer) return;
        // The same server tick counter is read at death, so the gap in killer() is measured in
        // ticks.
        long tick = victim.f_8924_.m_129921_();
        Hit after = afterDamage(victim, event.getSource(), HITS.get(victim.m_20148_()), tick);
        // A null result means there was no earlier record and no change, so nothing is stored.
        if (after != null) HITS.put(victim.m_20148_(), after);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer dead)) return;
        if (dead instanceof FakePlayer) return;
        MinecraftServer server = dead.f_8924_;
        // Removing the record at death keeps an old hit from carrying into the next life.
        Hit last = HITS.remove(dead.m_20148_());
        Hit k = killer(dead, event.getSource(), last, server.m_129921_());
        if (k == null) return;
        // The claim's outcome is not used here.
        Bounties.claimKill(server, dead.m_20148_(), dead.m_36316_().getName(),
                k.attacker(), k.attackerName(), Bounties.now(), paid -> {
                });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out clears the record, so a hit does not outlast the session.
        HITS.remove(event.getEntity().m_20148_());
    }
}
