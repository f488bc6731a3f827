package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.TeamLedger;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sibling-mod API for teams and alliances: membership reads, alliance checks
 * and the teammate/ally teleport handlers.
 */
public final class BspTeams {

    private BspTeams() {}

    /** A read-only view of one team. */
    public record Team(UUID id, String name, ChatFormatting colour,
                       UUID leader, List<UUID> members) {}

    private static Team view(com.tortavik.bsp_core.team.Team t) {
        // List.copyOf takes a snapshot of the member ids, so later team changes do not show in
        // this view.
        return new Team(t.id, t.name, t.colour, t.leader, List.copyOf(t.members().keySet()));
    }

    /** The team a player is on, empty when none. */
    public static Optional<Team> teamOf(MinecraftServer server, UUID player) {
        com.tortavik.bsp_core.team.Team t = TeamLedger.get(server).teamOf(player);
        return t == null ? Optional.empty() : Optional.of(view(t));
    }

    /** A team by id, empty when no such team. */
    public static Optional<Team> team(MinecraftServer server, UUID teamId) {
        com.tortavik.bsp_core.team.Team t = TeamLedger.get(server).team(teamId);
        return t == null ? Optional.empty() : Optional.of(view(t));
    }

    /**
     * Whether two different players are on the same team. False for the same
     * player twice.
     */
    public static boolean sameTeam(MinecraftServer server, UUID a, UUID b) {
        // The same player twice is false even when that player is on a team.
        if (a.equals(b)) return false;
        com.tortavik.bsp_core.team.Team t = TeamLedger.get(server).teamOf(a);
        // Only a's team is looked up; b is checked for membership in it.
        return t != null && t.has(b);
    }

    /**
     * The teammates of a player: team members minus the player. Empty when the
     * player has no team.
     */
    public static List<UUID> teammates(MinecraftServer server, UUID player) {
        com.tortavik.bsp_core.team.Team t = TeamLedger.get(server).teamOf(player);
        if (t == null) return List.of();
        // A copy, so removing the player leaves the team's own map alone; the returned list is
        // mutable.
        List<UUID> out = new ArrayList<>(t.members().keySet());
        out.remove(player);
        return out;
    }

    /**
     * A team roster row. {@code server} is this server's storage id for members
     * online here, otherwise the server the member was last seen on.
     */
    public record Member(UUID uuid, String name, boolean leader, boolean onlineHere,
                         String server, long seenMs) {}

    /**
     * The roster of a team, one {@link Member} per member. Empty when no such
     * team.
     */
    public static List<Member> members(MinecraftServer server, UUID teamId) {
        com.tortavik.bsp_core.team.Team t = TeamLedger.get(server).team(teamId);
        if (t == null) return List.of();
        // This server's storage id, "server" when the setting is absent.
        String me = BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server");
        List<Member> out = new ArrayList<>();
        for (Map.Entry<UUID, com.tortavik.bsp_core.team.Team.Member> e
                : t.members().entrySet()) {
            // A non-null lookup here means the member is online on this server.
            boolean here = server.m_6846_().m_11259_(e.getKey()) != null;
            out.add(new Member(e.getKey(), e.getValue().name, t.isLeader(e.getKey()),
                    here, here ? me
                            : e.getValue().onlineServer,
                    e.getValue().seenMs));
        }
        return out;
    }

    // --- Teammate teleport -------------------------------------------------

    /** The registered teammate-teleport handler's mod id ("" = none). */
    private static volatile String teleporter = "";

    /** Register {@code modId} as the teammate-teleport handler (last wins). */
    public static void teleportsHandledBy(String modId) {
        // A null id is stored as "" so teleporter() never returns null; the field is volatile so a
        // registration is seen from any thread.
        teleporter = modId == null ? "" : modId;
    }

    /** The registered teammate-teleport handler's mod id, empty when none. */
    public static String teleporter() { return teleporter; }

    /**
     * Request a teleport to a teammate. Returns whether the request was
     * accepted.
     */
    public static boolean requestTeleport(ServerPlayer player, UUID target) {
        // Only the ok flag of the result is passed on.
        return Teams.requestTeleport(player, target).ok();
    }

    /** Every team. */
    public static List<Team> all(MinecraftServer server) {
        List<Team> out = new ArrayList<>();
        for (com.tortavik.bsp_core.team.Team t : TeamLedger.get(server).all()) out.add(view(t));
        return out;
    }

    // --- Alliances ---------------------------------------------------------

    /** A read-only view of one alliance: its identity plus its member teams. */
    public record Alliance(UUID id, String name, List<UUID> teams) {}

    /** The alliance a player's team is in, empty when alliances are off or there is none. */
    public static Optional<Alliance> allianceOf(MinecraftServer server, UUID player) {
        // When alliances are off, no alliance lookup is made.
        com.tortavik.bsp_core.team.Alliance a =
                Alliances.enabled()
                        ? Alliances.allianceOf(server, player)
                        : null;
        // The team ids are copied into an unmodifiable list.
        return a == null ? Optional.empty()
                : Optional.of(new Alliance(a.id, a.name, List.copyOf(a.teams().keySet())));
    }

    /** Whether two players are allied. */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        // Passed straight through, without the enabled check that allianceOf applies.
        return Alliances.allied(server, a, b);
    }

    /**
     * The alliance permission flags {@code player} holds over {@code owner}'s
     * assets.
     */
    public static int allyFlags(MinecraftServer server, UUID owner, UUID player) {
        return Alliances.perksFor(server, owner, player);
    }

    /**
     * Whereabouts of one allied player. {@code pos} is empty when not shared or
     * not known.
     */
    public record Ally(UUID uuid, String name, UUID teamId, String teamName,
                       ChatFormatting colour, String server, String dimension,
                       Optional<BlockPos> pos, long seenMs) {}

    /**
     * Every player on the other teams of {@code player}'s alliance, with where
     * they are. Empty when the player has no team, alliances are off, or there
     * is no alliance.
     */
    public static List<Ally> allies(MinecraftServer server, UUID player) {
        com.tortavik.bsp_core.team.Team mine = TeamLedger.get(server).teamOf(player);
        com.tortavik.bsp_core.team.Alliance a =
                mine != null && Alliances.enabled()
                        ? Alliances.allianceOfTeam(server, mine.id)
                        : null;
        if (a == null) return List.of();
        List<Ally> out = new ArrayList<>();
        for (Map.Entry<UUID, com.tortavik.bsp_core.team.Alliance.Seat> allyTeam
                : a.teams().entrySet()) {
            com.tortavik.bsp_core.team.Team t =
                    TeamLedger.get(server).team(allyTeam.getKey());
            // Skips teams no longer in the ledger and the player's own team.
            if (t == null || t.id.equals(mine.id)) continue;
            for (Alliances.Whereabouts w
                    : Alliances.whereabouts(
                    server, t, allyTeam.getValue().shareCoords)) {
                out.add(new Ally(w.id(), w.name(), t.id, t.name, t.colour, w.server(),
                        w.dim(), Optional.ofNullable(w.pos()), w.seenMs()));
            }
        }
        return out;
    }

    /** The registered ally-teleport handler's mod id ("" = none). */
    private static volatile String allyTeleporter = "";

    /** Register {@code modId} as the ally-teleport handler (last wins). */
    public static void allyTeleportsHandledBy(String modId) {
        // A null id is stored as "", the same as for the teammate handler.
        allyTeleporter = modId == null ? "" : modId;
    }

    /** The registered ally-teleport handler's mod id, empty when none. */
    public static String allyTeleporter() { return allyTeleporter; }

    /**
     * Request a teleport to an ally. Returns whether the request was accepted.
     */
    public static boolean requestAllyTeleport(ServerPlayer player, UUID target) {
        // Only the ok flag of the result is passed on.
        return Alliances.requestTeleport(player, target).ok();
    }
}
