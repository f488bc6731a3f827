/*
 * Copies local team changes to NetworkStorage and applies team snapshots from storage to this
 * server's TeamLedger. Local changes call written, joined, member, left, removed or posted; joined
 * also asks storage for a seat and undoes the local join if the seat is refused. SEATING records
 * joins still waiting for that answer, so a leave, kick or disband in between clears the entry and
 * stops a second Left event. apply replaces local teams with fresh copies, removes teams that are
 * gone, tells players on this server about new messages, joins and disbands, and resyncs access
 * for every player concerned.
 */
package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

public final class TeamSync {
    private TeamSync() {}

    /** Each player's join still waiting on its seat, by team; a leave, kick or disband ends it. */
    private static final Map<UUID, UUID> SEATING = new HashMap<>();

    static void written(Team team) {
        NetworkStorage.teamWrite(team);
    }

    static void joined(MinecraftServer server, Team team, UUID player) {
        Team.Member m = team.members().get(player);
        if (m == null) return;
        // The entry is recorded before the storage call, so the callback can tell whether left or
        // removed ran while it waited.
        SEATING.put(player, team.id);
        // A TRUE answer keeps the join, and a null answer only reloads the team from storage; any
        // other answer rolls the join back.
        NetworkStorage.teamJoin(team.id, player, m,
                Teams.maxMembers(), seated -> {
                    // False when the player left or was kicked, or the team disbanded, meanwhile.
                    boolean waiting = SEATING.remove(player, team.id);
                    if (Boolean.TRUE.equals(seated)) return;
                    if (seated == null) {
                        NetworkStorage.teamReload(team.id);
                        return;
                    }
                    // Seat refused: undo the local join.
                    TeamLedger ledger = TeamLedger.get(server);
                    Team now = ledger.team(team.id);
                    if (now != null && now.has(player)) {
                        now.remove(player);
                        ledger.left(player);
                        ledger.changed();
                    }
                    ServerPlayer online = server.m_6846_().m_11259_(player);
                    if (online != null) {
                        TeamChat.sendState(online);
                        online.m_5661_(Component.m_237110_(
                                "message.bsp_core.team.join_refused",
                                new Object[]{Teams.styled(team)}).m_130940_(ChatFormatting.RED), false);
                    }
                    // The refusal is reported to listeners as an ordinary leave, with reason LEFT,
                    // unless they were told of a leave already.
                    if (waiting) MinecraftForge.EVENT_BUS.post(new TeamEvent.Left(
                            server, team.id, team.name, player,
                            TeamEvent.Left.Reason.LEFT));
                    // The player's access is resynced and the team reloaded so the local copy
                    // matches storage after the rollback.
                    TeamAccessSync.resyncOwners(server, Set.of(player));
                    NetworkStorage.teamReload(team.id);
                });
    }

    static void member(Team team, UUID player) {
        Team.Member m = team.members().get(player);
        if (m != null) NetworkStorage.teamMember(team.id, player, m);
    }

    static void left(Team team, UUID player) {
        // Two-argument remove clears the entry only when it points at this team, so a pending join
        // to another team is kept.
        SEATING.remove(player, team.id);
        NetworkStorage.teamLeft(team.id, player);
    }

    static void removed(Team team) {
        // Drops every player still waiting for a seat in this team.
        SEATING.values().removeIf(team.id::equals);
        NetworkStorage.teamDelete(team.id);
    }

    static void posted(Team team, Team.Message message) {
        // Storage is told to keep a history of up to the configured size, 50 by default.
        NetworkStorage.teamMessage(team.id, message,
                BSPConfig.<Integer>getOr(BSPConfig.TEAM_HISTORY_SIZE, 50));
    }

    public static void online(ServerPlayer p, boolean online) {
        // Only players who belong to a team report their online status.
        if (Teams.teamOf(p.f_8924_, p.m_20148_()) != null) {
            NetworkStorage.teamOnline(p.m_20148_(), online);
        }
    }

    public static String onlineServer(Team team, UUID player) {
        Team.Member m = team.members().get(player);
        // Returns an empty string for a player who is not a member.
        return m == null ? "" : m.onlineServer;
    }

    public static void apply(MinecraftServer server, List<Team> fresh, @Nullable UUID only) {
        apply(server, fresh, only, false);
    }

    public static void apply(MinecraftServer server, List<Team> fresh, @Nullable UUID only, boolean prune) {
        TeamLedger ledger = TeamLedger.get(server);
        // Pruning runs only on a full sync. Each local team missing from fresh is handled by a
        // recursive call with an empty list and its id, which takes the disband path below; the
        // ledger is copied first because that path removes from it.
        if (only == null && prune) {
            Set<UUID> keep = new HashSet<>();
            fresh.forEach(t -> keep.add(t.id));
            for (Team t : new ArrayList<>(ledger.all())) {
                if (!keep.contains(t.id)) {
                    apply(server, List.of(), t.id, false);
                }
            }
        }
        // An empty list together with an id means the team is gone. Members are copied before
        // removal, then invites are dropped, members online here are told of the disband, and
        // their access is resynced. A team not held locally is ignored.
        if (only != null && fresh.isEmpty()) {
            Team gone = ledger.team(only);
            if (gone != null) {
                Set<UUID> members = new HashSet<>(gone.members().keySet());
                ledger.remove(gone);
                Teams.dropInvites(server, only);
                tellHere(server, members, Component.m_237110_(
                        "message.bsp_core.team.disbanded",
                        new Object[]{Teams.styled(gone)}).m_130940_(ChatFormatting.YELLOW));
                TeamAccessSync.resyncOwners(server, members);
            }
            return;
        }

        for (Team team : fresh) {
            Team old = ledger.team(team.id);

            // Only mark this backend as the host for players actually present here.
            for (var e : team.members().entrySet()) {
                if (server.m_6846_().m_11259_(e.getKey()) != null) {
                    // Members not online here keep the server id that came with the snapshot.
                    e.getValue().onlineServer =
                            BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server");
                }
            }

            ledger.replace(team);

            // Old members are added later, so players who were removed also get their access
            // resynced.
            Set<UUID> concerned = new HashSet<>(team.members().keySet());
            if (old != null) {
                concerned.addAll(old.members().keySet());
                // Messages whose seq is above the old copy's messageSeq are treated as new; for
                // example, with old messageSeq 12 and fresh seqs 11 to 14, only 13 and 14 are
                // shown to current members online here.
                int seen = old.messageSeq();
                List<Team.Message> newMessages = new ArrayList<>();
                for (Team.Message m : team.messages()) {
                    if (m.seq() > seen) newMessages.add(m);
                }
                for (Team.Message m : newMessages) {
                    tellHere(server, team.members().keySet(), Teams.chatLine(team, m));
                }
                for (var e : team.members().entrySet()) {
                    if (!old.has(e.getKey())) {
                        // The join notice goes only to members from the old copy, so the joining
                        // player is not told about their own join.
                        Set<UUID> others = new HashSet<>(old.members().keySet());
                        tellHere(server, others, Component.m_237110_(
                                "message.bsp_core.team.member_joined",
                                new Object[]{e.getValue().name}).m_130940_(ChatFormatting.GREEN));
                    }
                }
                // Members who were dropped and are online here get a chat-state refresh, so their
                // client no longer shows the team channel.
                for (UUID p : old.members().keySet()) {
                    if (!team.has(p)) {
                        ServerPlayer online = server.m_6846_().m_11259_(p);
                        if (online != null) TeamChat.sendState(online);
                    }
                }
            }
            // Players of the team's alliance are added as well, so their access is resynced too.
            Alliance alliance = AllianceLedger.get(server).allianceOf(team.id);
            if (alliance != null) {
                concerned.addAll(Alliances.players(server, alliance));
            }
            TeamAccessSync.resyncOwners(server, concerned);
        }
    }

    /**
     * Sends the line only to the listed players who are online on this server; everyone else is
     * skipped.
     */
    private static void tellHere(MinecraftServer server, Set<UUID> players, Component line) {
        for (UUID p : players) {
            ServerPlayer online = server.m_6846_().m_11259_(p);
            if (online != null) online.m_5661_(line, false);
        }
    }
}
