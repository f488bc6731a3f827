/*
 * Cancels a positional sound whose path ends in ".step" or ".fall" when any player in that level
 * within 1.5 blocks of it has a Thief Step level above zero.
 */
package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.plasma.CarriedPowers;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Thief Step: footstep and fall sounds within 1.5 blocks of a player carrying the buff are cancelled.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ThiefStepHandler {
    private ThiefStepHandler() {}

    @SubscribeEvent
    public static void onSound(PlayLevelSoundEvent.AtPosition event) {
        Holder<SoundEvent> sound = event.getSound();
        if (sound == null || !sound.m_203633_()) return;
        String path = sound.get().m_11660_().m_135815_();
        // Only the path ending decides the case: a path such as "block.stone.step" goes on, while
        // "block.stone.break" returns and the sound plays.
        if (!(path.endsWith(".step") || path.endsWith(".fall"))) return;
        // Any carrier within 1.5 blocks of the sound?
        Vec3 at = event.getPosition();
        for (Player p : event.getLevel().m_6907_()) {
            // The bound 1.5 * 1.5 = 2.25 is the 1.5-block radius squared, so it matches a squared
            // distance.
            if (p.m_20238_(at) <= 1.5 * 1.5 && CarriedPowers.level(p, TotemUpgrades.Buff.THIEF_STEP) > 0) {
                event.setCanceled(true);
                // One matching carrier is enough, so the scan stops here.
                return;
            }
        }
    }
}
