package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
 * the totems a player would drop dying there are held for them (in their persisted data) and given
 * back when they respawn (placed for them if they log out first).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ZoneHandler {

    private ZoneHandler() {}

    /** Where the totems held for a player until they respawn are kept. */
    private static final String HELD = "bsp_core:ZoneHeldTotems";

    private static boolean noDrop(Player player) {
        return player.m_9236_() instanceof ServerLevel level
                && ZoneLedger.isBlocked(level, player.m_20183_(), BspZones.TOTEM_DROP);
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();
        if (!TotemInventories.isTotem(stack) || !noDrop(event.getPlayer())) return;
        event.setCanceled(true);
        ItemStack kept = stack.m_41777_();
        // With no room, giveBack puts it in a slot and drops what was there.
        if (!event.getPlayer().m_150109_().m_36054_(kept)) TotemInventories.giveBack(event.getPlayer(), kept);
        event.getPlayer().m_5661_(Component.m_237115_("message.bsp_core.zone.totem_drop")
                .m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !noDrop(player)) return;
        ListTag held = PlayerPersistent.get(player).m_128437_(HELD, 10);
        event.getDrops().removeIf(drop -> {
            if (!TotemInventories.isTotem(drop.m_32055_())) return false;
            held.add(drop.m_32055_().m_41739_(new CompoundTag()));
            return true;
        });
        if (!held.isEmpty()) PlayerPersistent.get(player).m_128365_(HELD, held);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            for (ItemStack totem : takeHeld(player)) TotemInventories.giveBack(player, totem);
        }
    }

    /** Takes the totems held for the player. */
    public static List<ItemStack> takeHeld(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (Tag raw : PlayerPersistent.get(player).m_128437_(HELD, 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) raw);
            if (!stack.m_41619_()) out.add(stack);
        }
        PlayerPersistent.get(player).m_128473_(HELD);
        return out;
    }

    /** Drops the held copies of this totem id; returns how many. */
    public static int dropHeld(ServerPlayer player, UUID totemId) {
        ListTag held = PlayerPersistent.get(player).m_128437_(HELD, 10);
        int before = held.size();
        held.removeIf(raw -> totemId.equals(TotemIdentity.id(ItemStack.m_41712_((CompoundTag) raw))));
        if (held.isEmpty()) PlayerPersistent.get(player).m_128473_(HELD);
        else PlayerPersistent.get(player).m_128365_(HELD, held);
        return before - held.size();
    }
}
