package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps totems from being dropped where a zone blocks {@code totem_drop}: a toss is refused, and
 * the totems a player would drop dying there are held for them and given back when they respawn
 * (placed for them if they log out first).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ZoneHandler {

    private ZoneHandler() {}

    /** The totems held for each player until they respawn. */
    private static final Map<UUID, List<ItemStack>> HELD = new HashMap<>();

    private static boolean noDrop(Player player) {
        return player.m_9236_() instanceof ServerLevel level
                && ZoneLedger.isBlocked(level, player.m_20183_(), BspZones.TOTEM_DROP);
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        if (!TotemInventories.isTotem(stack) || !noDrop(event.getPlayer())) return;
        event.setCanceled(true);
        event.getPlayer().m_150109_().m_36054_(stack.m_41777_());
        event.getPlayer().m_5661_(Component.m_237115_("message.bsp_core.zone.totem_drop")
                .m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !noDrop(player)) return;
        List<ItemStack> held = HELD.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        event.getDrops().removeIf(drop -> {
            if (!TotemInventories.isTotem(drop.m_32055_())) return false;
            held.add(drop.m_32055_().m_41777_());
            return true;
        });
        if (held.isEmpty()) HELD.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            for (ItemStack totem : takeHeld(player)) TotemInventories.giveBack(player, totem);
        }
    }

    /** Takes the totems held for the player. */
    public static List<ItemStack> takeHeld(Player player) {
        List<ItemStack> held = HELD.remove(player.m_20148_());
        return held == null ? new ArrayList<>() : held;
    }

    /** Drops the held copies of this totem id; returns how many. */
    public static int dropHeld(ServerPlayer player, UUID totemId) {
        List<ItemStack> held = HELD.get(player.m_20148_());
        if (held == null) return 0;
        int before = held.size();
        held.removeIf(st -> totemId.equals(TotemIdentity.id(st)));
        if (held.isEmpty()) HELD.remove(player.m_20148_());
        return before - held.size();
    }
}
