package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.NoTotemServers;
import com.tortavik.bsp_core.totem.TotemDimensions;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where Shatter Totems may not stand (a server without totems, a dimension not allowed, a Compact
 * Machines room), they may be carried but not dropped: a toss is refused and the totem stays in the
 * inventory. A player who logs in there carrying totems is told the rule.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TotemRestrictionHandler {

    private TotemRestrictionHandler() {}

    /** The refusal for totems where the player stands, or null where totems may stand. */
    private static String refusal(Player player) {
        ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
        return NoTotemServers.here() || !BSPConfig.isDimensionAllowed(dimension)
                ? TotemDimensions.refusalKey(dimension) : null;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String refused = refusal(player);
        if (refused == null) return;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (TotemInventories.isTotem(player.m_150109_().m_8020_(i))) {
                player.m_5661_(Component.m_237115_(refused).m_130940_(ChatFormatting.YELLOW), true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        Player player = event.getPlayer();
        if (event.isCanceled() || !TotemInventories.isTotem(stack) || player.m_9236_().f_46443_) return;
        String refused = refusal(player);
        if (refused == null) return;
        event.setCanceled(true);
        ItemStack kept = stack.m_41777_();
        // With no room, giveBack puts it in a slot and drops what was there.
        if (!player.m_150109_().m_36054_(kept)) TotemInventories.giveBack(player, kept);
        player.m_5661_(Component.m_237115_(refused).m_130940_(ChatFormatting.RED), true);
    }

    /** A totem tossed and not kept back lies dropped: the ledger sees it with the player who threw it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTossed(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        if (TotemInventories.isTotem(stack) && event.getPlayer() instanceof ServerPlayer player) {
            TotemIdentity.seen(player.f_8924_, stack, player.m_20148_(), TotemLedger.DROPPED);
        }
    }
}
