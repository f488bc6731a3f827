package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hands items to players: now when they can take them, otherwise at their next login settle.
 * Owed items wait in {@link SeasonData#pendingItems}.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class AdminService {

    private AdminService() {}

    /**
     * Gives {@code items} to the player now if they are online here and can receive, else keeps
     * them until their login; the {@code msgKey} line is told now or kept for the login too.
     */
    public static void deliver(MinecraftServer server, UUID player, List<ItemStack> items, String msgKey) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null && !online.m_9232_() && LoginSettle.canReceive(online)) {
            giveItems(online, items, msgKey);
            return;
        }
        keep(server, player, items);
        NetworkStorage.tellOrKeepSafely(server, player, () -> line(msgKey));
    }

    /** Puts the items into the inventory, drops what does not fit at the player's feet, and tells them. */
    public static void giveItems(ServerPlayer player, List<ItemStack> items, String msgKey) {
        hand(player, items);
        player.m_5661_(line(msgKey), false);
    }

    /** The login settlement, run once the player can be handed things: what is owed, then the first-join handouts. */
    public static void settle(ServerPlayer player) {
        handOverOwed(player);
        FirstJoinHandler.check(player);
    }

    /** Gives the player everything kept for them. */
    public static void handOverOwed(ServerPlayer player) {
        SeasonData season = SeasonData.get(player.f_8924_);
        List<ItemStack> owed = season.pendingItems.remove(player.m_20148_());
        if (owed == null) return;
        season.m_77762_();
        hand(player, owed);
    }

    /** Starts the settlement at login, or holds it for the inventory restore or the respawn. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (LoginSettle.waitsForRestore()) {
            LoginSettle.hold(player);
        } else if (player.m_21224_()) {
            LoginSettle.afterRespawn(player);
        } else {
            settle(player);
        }
    }

    private static void keep(MinecraftServer server, UUID player, List<ItemStack> items) {
        SeasonData season = SeasonData.get(server);
        List<ItemStack> owed = season.pendingItems.computeIfAbsent(player, k -> new ArrayList<>());
        items.forEach(st -> owed.add(st.m_41777_()));
        season.m_77762_();
    }

    private static void hand(ServerPlayer player, List<ItemStack> items) {
        for (ItemStack stack : items) {
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
        player.f_36095_.m_38946_();
    }

    private static Component line(String msgKey) {
        return Component.m_237115_(msgKey).m_130940_(ChatFormatting.GOLD);
    }
}
