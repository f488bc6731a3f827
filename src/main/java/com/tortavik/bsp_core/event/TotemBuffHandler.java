package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.plasma.CarriedPowers;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Totem buffs: FEATHERFALL, BOUNCY, RESISTANCE, the SANCTUARY aura and the totem's mining speed
 * (THIEF_STEP has its own handler).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TotemBuffHandler {
    private TotemBuffHandler() {}

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            int lvl = CarriedPowers.level(player, TotemUpgrades.Buff.FEATHERFALL);
            // Featherfall and Bouncy cuts are summed: 0.4 plus 0.3 gives 0.7, so the damage
            // multiplier is scaled by 0.3.
            double reduction = lvl > 0
                    ? BSPConfig.levelValue(BSPConfig.FEATHERFALL_REDUCTION.get(), lvl, 0D) : 0D;
            // Bouncy adds its own damage cut on top; sneaking still gets the cut but no bounce.
            int bouncy = CarriedPowers.level(player, TotemUpgrades.Buff.BOUNCY);
            if (bouncy > 0) {
                reduction += BSPConfig.levelValue(
                        BSPConfig.getOr(BSPConfig.BOUNCY_REDUCTION, List.of()), bouncy, 0D);
            }
            if (reduction > 0D) {
                // Math.max keeps the factor at zero when the summed cuts pass 1: 0.7 plus 0.5
                // gives 0, not -0.2.
                event.setDamageMultiplier((float)
                        (event.getDamageMultiplier() * Math.max(0D, 1D - reduction)));
            }
            // Only falls of 3 blocks or more bounce; shorter falls keep just the damage cut.
            if (bouncy > 0 && event.getDistance() >= 3F && !player.m_6144_()
                    // The bounce is applied on the server only.
                    && !player.m_9236_().f_46443_) {
                double height = BSPConfig.levelValue(
                        BSPConfig.getOr(BSPConfig.BOUNCY_BOUNCE, List.of()), bouncy, 0D);
                // Approximate landing speed from the fall distance, scaled by the configured share and capped.
                double impact = Math.sqrt(0.16D * event.getDistance());
                double up = Math.min(1.4D, impact * height);
                // Horizontal motion is boosted by 1.3 on the bounce.
                var v = player.m_20184_();
                player.m_20334_(v.f_82479_ * 1.3D, up, v.f_82481_ * 1.3D);
                player.f_19864_ = true;
                player.f_19789_ = 0F;
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12390_, SoundSource.PLAYERS, 0.6F, 1.2F);
            }
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            int lvl = CarriedPowers.level(player, TotemUpgrades.Buff.RESISTANCE);
            if (lvl > 0) {
                // The cut is capped at 0.9, so damage never drops below a tenth: 0.15 per level at
                // level 7 gives 1.05, held to 0.9.
                double cut = Math.min(0.9D,
                        BSPConfig.RESISTANCE_PER_LEVEL.get() * lvl);
                event.setAmount((float) (event.getAmount() * (1D - cut)));
            }
        }
    }

    /**
     * Sanctuary: hostile mobs do not spawn naturally within reach of a totem with this upgrade.
     */
    @SubscribeEvent
    public static void onMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only NATURAL spawns are blocked; the aura lookup runs last and needs a ServerLevel.
        if (event.getSpawnType() == MobSpawnType.NATURAL
                && event.getEntity() instanceof Enemy
                && event.getLevel() instanceof net.minecraft.server.level.ServerLevel sl
                && com.tortavik.bsp_core.totem.TotemAuras.levelInReach(sl,
                event.getEntity().m_20183_(), TotemUpgrades.Buff.SANCTUARY) > 0) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Applies the Shatter Totem's mining speed multiplier.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        float mul = com.tortavik.bsp_core.totem.ShatterTotemItem
                .miningSpeedMultiplier(event.getEntity());
        // A multiplier of exactly 1 leaves the speed set by other listeners untouched.
        if (mul != 1F) event.setNewSpeed(event.getNewSpeed() * mul);
    }
}
