package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.WireframePacket;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.TotemAuras;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Projector wireframe buff: outsiders standing within the projector's reach are revealed to the
 * projector's team members.
 *
 * <p>A shroud-upgraded totem in the offhand keeps an outsider out of the reveal until they have
 * been in range for their shroud time.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class Wireframe {
    /** Per projector: outsider UUID -> {first tick seen in range, last tick seen in range}. */
    private static final Map<GlobalPos, Map<UUID, long[]>> ENTERED = new HashMap<>();
    /**
     * An outsider out of range for more than this many ticks (1200, a minute at 20 ticks per
     * second) loses their entry, so coming back restarts their shroud time; a shorter absence
     * keeps the original first-seen tick.
     */
    private static final long AWAY_TICKS = 1200L;

    /** Cap on how many revealed players a single viewer is sent per projector tick. */
    public static final int MAX_SHOWN = 256;

    private Wireframe() {}

    /** Ticks a player has to be in range before they show on the wireframe; 0 without a totem in the
     * offhand or without a shroud upgrade. */
    public static int shroudTicks(ServerPlayer player) {
        ItemStack offhand = player.m_21206_();
        if (!TotemInventories.isTotem(offhand)) return 0;
        int lvl = TotemUpgrades.getLevel(offhand, TotemUpgrades.Buff.SHROUD);
        if (lvl <= 0) return 0;
        return BSPConfig.levelValue(BSPConfig.SHROUD_SECONDS.get(), lvl, 0) * 20;
    }

    /** The players this projector reveals: viewer -> players shown. */
    public static Map<ServerPlayer, List<ServerPlayer>> sight(
            ServerLevel level, TotemProjectorBlockEntity projector, Collection<ServerPlayer> players, long now) {
        int lvl = projector.level(TotemUpgrades.Buff.WIREFRAME);
        GlobalPos key = GlobalPos.m_122643_(level.m_46472_(), projector.m_58899_());
        Map<ServerPlayer, List<ServerPlayer>> out = new LinkedHashMap<>();

        // Without the buff the projector's tracking is dropped, so re-enabling it makes every
        // outsider serve their shroud time again.
        if (lvl <= 0) { ENTERED.remove(key); return out; }

        BlockPos at = projector.m_58899_();
        double x = at.m_123341_() + 0.5, y = at.m_123342_() + 0.5, z = at.m_123343_() + 0.5;
        int radius = MobPowerEffects.reach(lvl);

        Map<UUID, long[]> entered = ENTERED.computeIfAbsent(key, k -> new HashMap<>());

        List<ServerPlayer> viewers = new ArrayList<>();
        List<ServerPlayer> shown = new ArrayList<>();
        Set<UUID> inside = new HashSet<>();

        for (ServerPlayer player : players) {
            // Spectators and players in another level are neither viewers nor shown.
            if (player.m_5833_() || player.m_9236_() != level) continue;
            if (!TotemAuras.inCube(player, x, y, z, radius)) continue;

            // Team members only ever view; they are never shown, even to each other.
            if (projector.isTeam(player.m_20148_())) {
                viewers.add(player);
                continue;
            }
            // A player who is neither on the team nor an outsider is skipped before tracking, so
            // they get no entry and no timer.
            if (!MobPowerEffects.outsider(projector, player)) continue;

            inside.add(player.m_20148_());
            // First sighting stores now as both first and last tick; only the last tick is
            // refreshed afterwards.
            long[] times = entered.computeIfAbsent(player.m_20148_(), id -> new long[]{now, now});
            times[1] = now;
            // With no shroud an outsider shows on their first tick. Past the cap an outsider is
            // still tracked and their timer keeps running; they just aren't sent.
            if (now - times[0] >= shroudTicks(player) && shown.size() < MAX_SHOWN) shown.add(player);
        }

        // Drop outsiders who've been gone long enough to lose the blip.
        entered.entrySet().removeIf(e -> !inside.contains(e.getKey()) && now - e.getValue()[1] > AWAY_TICKS);

        // Every viewer maps to the same list instance.
        for (ServerPlayer viewer : viewers) out.put(viewer, shown);
        return out;
    }

    public static void tick(ServerLevel level, TotemProjectorBlockEntity projector) {
        Map<ServerPlayer, List<ServerPlayer>> shown = sight(level, projector, level.m_6907_(), level.m_46467_());
        for (Map.Entry<ServerPlayer, List<ServerPlayer>> e : shown.entrySet()) {
            int[] ids = e.getValue().stream().mapToInt(Entity::m_19879_).toArray();
            // A packet goes to each viewer on every call, even when no one is shown.
            BSPNetwork.sendTo(e.getKey(), new WireframePacket(projector.m_58899_(), ids));
        }
    }

    public static void forget(ServerLevel level, BlockPos projector) {
        // The key must be built exactly as in sight for the entry to be found.
        ENTERED.remove(GlobalPos.m_122643_(level.m_46472_(), projector));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The map is static, so without this, entries would outlive the server that made them.
        ENTERED.clear();
    }
}
