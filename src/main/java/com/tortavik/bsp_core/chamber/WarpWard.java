package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.TotemAuras;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Warp ward: stops ender pearl and chorus fruit teleports of outsiders out of or into the aura
 * of a projector carrying the warp ward power. Spectator and creative players are not affected.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class WarpWard {

    private WarpWard() {
    }

    /**
     * Why the trip is refused, or null to allow it.
     */
    @Nullable
    public static Component why(ServerPlayer player, ServerLevel toLevel, BlockPos to) {
        // Spectator and creative players always pass.
        if (player.m_5833_() || player.m_7500_()) {
            return null;
        }
        // Leaving: the player stands inside a ward that treats them as an outsider.
        for (TotemProjectorBlockEntity projector :
                TotemAuras.projectorsCovering(player.m_284548_(), player.m_20183_(),
                        TotemUpgrades.Buff.WARP_WARD)) {
            // Leaving is checked before entering, so a trip from one ward into another shows the
            // leaving message.
            if (MobPowerEffects.outsider(projector, player)) {
                return Component.m_237115_("message.bsp_core.warp_ward.out");
            }
        }
        // Entering: the destination lies inside a ward that treats them as an outsider.
        for (TotemProjectorBlockEntity projector :
                TotemAuras.projectorsCovering(toLevel, to, TotemUpgrades.Buff.WARP_WARD)) {
            // One covering projector that treats the player as an outsider is enough, whatever the
            // other projectors say.
            if (MobPowerEffects.outsider(projector, player)) {
                return Component.m_237115_("message.bsp_core.warp_ward.in");
            }
        }
        return null;
    }

    /** Refuses the trip and tells the player why on the action bar. */
    private static boolean refuse(ServerPlayer player, ServerLevel toLevel, BlockPos to) {
        Component why = why(player, toLevel, to);
        if (why != null) {
            player.m_5661_(why.m_6881_().m_130940_(ChatFormatting.DARK_PURPLE), true);
            return true;
        }
        return false;
    }

    /** The destination level is read off the pearl, falling back to the player's level. */
    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        ServerPlayer player = event.getPlayer();
        ServerLevel to = event.getPearlEntity().m_9236_() instanceof ServerLevel level
                ? level : player.m_284548_();
        if (refuse(player, to, BlockPos.m_274446_(event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChorus(EntityTeleportEvent.ChorusFruit event) {
        // Only players are checked; chorus teleports of other living entities always go ahead.
        if (event.getEntityLiving() instanceof ServerPlayer player
                && refuse(player, player.m_284548_(), BlockPos.m_274446_(event.getTarget()))) {
            event.setCanceled(true);
        }
    }
}
