package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Membership changes re-sync the access of every placed totem owned by the
 * affected players: a join or a leave fans out to the same rebuild.
 *
 * <p>Only totems in loaded chunks are rebuilt here.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TeamAccessSync {

    private TeamAccessSync() {}

    @SubscribeEvent
    public static void onJoined(TeamEvent.Joined event) {
        resync(event.getServer(), event.getTeamId(), event.getPlayer());
    }

    @SubscribeEvent
    public static void onLeft(TeamEvent.Left event) {
        resync(event.getServer(), event.getTeamId(), event.getPlayer());
    }

    private static void resync(MinecraftServer server, java.util.UUID teamId, java.util.UUID player) {
        // The player who joined or left, plus everyone in the team and its alliance:
        // access may change on any of their totems.
        java.util.Set<java.util.UUID> owners = new java.util.HashSet<>();
        // The player is added directly because after a leave they are no longer among the team's
        // members.
        owners.add(player);
        Team home = TeamLedger.get(server).team(teamId);
        // A team missing from the ledger adds no members, but the player and any alliance are
        // still covered.
        if (home != null) owners.addAll(home.members().keySet());
        Alliance homeAlliance = AllianceLedger.get(server).allianceOf(teamId);
        if (homeAlliance != null) owners.addAll(Alliances.players(server, homeAlliance));
        resyncOwners(server, owners);
    }

    /** Rebuild access on every loaded totem placed by {@code owners} via {@link ShatterTotemBlockEntity#resyncAccess}. */
    public static void resyncOwners(MinecraftServer server, java.util.Set<java.util.UUID> owners) {
        TotemLedger ledger = TotemLedger.get(server);
        for (java.util.UUID owner : owners) {
            for (var gp : ledger.placedFor(owner)) {
                ServerLevel level = server.m_129880_(gp.m_122640_());
                // Unknown dimensions and unloaded positions are skipped, so no chunk is loaded
                // just to resync.
                if (level == null || !level.m_46749_(gp.m_122646_())) continue;
                // A position whose block entity is no longer a totem is passed over.
                if (level.m_7702_(gp.m_122646_()) instanceof ShatterTotemBlockEntity totem) totem.resyncAccess();
            }
        }
    }
}
