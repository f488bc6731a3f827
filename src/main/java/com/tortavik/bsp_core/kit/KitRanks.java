package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.compat.RankUpHook;

import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Wires kits to LuckPerms groups and the BSP-Rank-Up ladder.
 *
 * <p>Without LuckPerms a ranked kit stays locked, with a single warning.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class KitRanks {
    /**
     * Static, so the missing-LuckPerms warning is logged at most once, even if install() runs
     * again.
     */
    private static boolean warnedAbsent;

    private KitRanks() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        install();
    }

    /** Sets the rank sources {@link Kits} reads from. */
    public static void install() {
        // Presence is checked on every lookup, so ranked kits unlock as soon as LuckPerms becomes
        // reachable.
        Kits.rankSource = player -> {
            if (!LuckPermsBridge.isPresent()) {
                if (!warnedAbsent) {
                    warnedAbsent = true;

                    BSPCore.LOGGER.warn(
                        "A kit asks for a LuckPerms rank but LuckPerms is not reachable; ranked kits stay locked until it is"
                    );
                }

                return Set.of();
            }

            return LuckPermsBridge.groupsOf(player);
        };

        Kits.rankNamesSource = KitRanks::names;
    }

    /** The rank-up ladder when there is one, otherwise the LuckPerms group names. */
    public static Kits.RankNames names() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {
            List<String> ladder = RankUpHook.ladder(server);
            // True marks the names as the rank-up ladder; with no server or an empty ladder, the
            // LuckPerms group names are used, flagged false.
            if (!ladder.isEmpty()) return new Kits.RankNames(ladder, true);
        }

        return new Kits.RankNames(LuckPermsBridge.groupNames(), false);
    }
}
