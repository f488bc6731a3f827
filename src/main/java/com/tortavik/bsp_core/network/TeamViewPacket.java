/*
 * Builds one player's whole team screen, plus its alliance half, on the server and ships it to the
 * client as a single packet. of() reads the live team, totem, invite and alliance stores and fills
 * the nested records. encode() writes every field in a fixed order and puts a count before each
 * list. decode() and readAlliance() read the fields back in exactly that order, so any field that
 * is added or moved must change on both sides together. handle() then passes the rebuilt packet to
 * TeamScreen.receive on the client's main thread.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.client.TeamScreen;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.TeamLedger;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: one player's team screen, serialised whole. The client derives nothing - the
 * chat unread marker, the totem counts and the online state all arrive computed.
 */
public record TeamViewPacket(boolean open, boolean enabled, boolean hasTeam,
        String name, int colour, boolean leader,
        int maxMembers, boolean membersInvite,
        boolean chatOn, int unread,
        String pinText, String pinBy,
        List<Member> members,
        List<Candidate> candidates,
        List<Line> lines,
        boolean canTeleport,
        AllianceView alliance) {

    /**
     * One team member row. state holds one of HERE, ELSEWHERE or OFFLINE, and where holds the
     * other server's name only when state is ELSEWHERE; otherwise it is empty. totems is the
     * number of totems placed for that member.
     */
    public record Member(UUID id, String name, boolean leader, int state,
                         long seenMs, int totems, String where) {}

    /**
     * A player who could be invited. A waitSeconds above zero marks an invite already pending,
     * with its time left rounded up; zero means the player is not yet invited. server is empty for
     * a player on this server.
     */
    public record Candidate(UUID id, String name, int waitSeconds, String server) {}

    /**
     * One team chat line. fresh is true when its sequence number is past the viewer's read marker.
     */
    public record Line(long ms, String name, String text, boolean fresh) {}

    /** {@code state} values the member dot is drawn from. */
    public static final int HERE = 0;
    /**
     * Online, but on a server other than this one.
     */
    public static final int ELSEWHERE = 1;
    /**
     * Not in this server's player list, and either no other server is recorded or the recorded
     * server is this one.
     */
    public static final int OFFLINE = 2;

    /**
     * The alliance half of the packet. {@code has} says whether the team is in an alliance;
     * {@code enabled} whether alliances are switched on at all.
     */
    public record AllianceView(boolean enabled, boolean has, String name, int maxTeams,
                               boolean leader, boolean chatOn, int unread,
                               int myPerks, boolean myShare, int allowed,
                               List<AllyTeam> teams, List<AllyLine> lines,
                               List<TeamCandidate> candidates,
                               String invite, String inviteFrom, int inviteSeconds,
                               boolean canTeleport) {

        /**
         * Sent when the viewer has no team: alliances reported off, no alliance, empty lists and
         * strings, and 3 as the team limit.
         */
        public static final AllianceView NONE = new AllianceView(false, false, "", 3,
                false, false, 0, 0, false, 0,
                List.of(), List.of(), List.of(), "", "", 0, false);
    }

    /** A team in the alliance - possibly the viewer's own ({@code mine}). */
    public record AllyTeam(UUID id, String name, int colour, boolean mine,
                           int perks, boolean shares, List<Ally> players) {}

    /** One player of an ally team; {@code hasPos} says whether the coordinates are shared. */
    public record Ally(UUID id, String name, boolean leader, int state, String where, String dim,
                       boolean hasPos, int x, int y, int z, long seenMs) {}

    /** One alliance chat line, under the team name and colour it was sent with. */
    public record AllyLine(long ms, String team, int colour, String name, String text, boolean fresh) {}

    /** A team that could be invited into the alliance, or already has an invite waiting. */
    public record TeamCandidate(UUID id, String name, int colour, String leader, int members,
                                int waitSeconds, int blockedHours, boolean leaderOnline) {}

    /**
     * Writes the fields in record order, and writes each list's size before its entries so decode
     * can size its ArrayList and loop. colour and state go out as single bytes and decode reads
     * them back sign-extended, so they round-trip only within -128 to 127; the three state values
     * fit.
     */
    public static void encode(TeamViewPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.open);
        buf.writeBoolean(msg.enabled);
        buf.writeBoolean(msg.hasTeam);
        buf.m_130070_(msg.name);
        buf.writeByte(msg.colour);
        buf.writeBoolean(msg.leader);
        buf.m_130130_(msg.maxMembers);
        buf.writeBoolean(msg.membersInvite);
        buf.writeBoolean(msg.chatOn);
        buf.m_130130_(msg.unread);
        buf.m_130070_(msg.pinText);
        buf.m_130070_(msg.pinBy);
        buf.m_130130_(msg.members.size());
        for (Member x : msg.members) {
            buf.m_130077_(x.id());
            buf.m_130070_(x.name());
            buf.writeBoolean(x.leader());
            buf.writeByte(x.state());
            buf.writeLong(x.seenMs());
            buf.m_130130_(x.totems());
            buf.m_130070_(x.where());
        }
        buf.m_130130_(msg.candidates.size());
        for (Candidate c : msg.candidates) {
            buf.m_130077_(c.id());
            buf.m_130070_(c.name());
            buf.m_130130_(c.waitSeconds());
            buf.m_130070_(c.server());
        }
        buf.m_130130_(msg.lines.size());
        for (Line l : msg.lines) {
            buf.writeLong(l.ms());
            buf.m_130070_(l.name());
            buf.m_130070_(l.text());
            buf.writeBoolean(l.fresh());
        }
        buf.writeBoolean(msg.canTeleport);
        // The alliance half follows the team half directly, with no marker between them, and
        // readAlliance relies on picking up at exactly this point.
        AllianceView alliance = msg.alliance;
        buf.writeBoolean(alliance.enabled());
        buf.writeBoolean(alliance.has());
        buf.m_130070_(alliance.name());
        buf.m_130130_(alliance.maxTeams());
        buf.writeBoolean(alliance.leader());
        buf.writeBoolean(alliance.chatOn());
        buf.m_130130_(alliance.unread());
        buf.m_130130_(alliance.myPerks());
        buf.writeBoolean(alliance.myShare());
        buf.m_130130_(alliance.allowed());
        // Each ally team carries its own nested player count, so this part of the stream is a list
        // of lists.
        buf.m_130130_(alliance.teams().size());
        for (AllyTeam t : alliance.teams()) {
            buf.m_130077_(t.id());
            buf.m_130070_(t.name());
            buf.writeByte(t.colour());
            buf.writeBoolean(t.mine());
            buf.m_130130_(t.perks());
            buf.writeBoolean(t.shares());
            buf.m_130130_(t.players().size());
            for (Ally a : t.players()) {
                buf.m_130077_(a.id());
                buf.m_130070_(a.name());
                buf.writeBoolean(a.leader());
                buf.writeByte(a.state());
                buf.m_130070_(a.where());
                buf.m_130070_(a.dim());
                buf.writeBoolean(a.hasPos());
                buf.m_130130_(a.x());
                buf.m_130130_(a.y());
                buf.m_130130_(a.z());
                buf.writeLong(a.seenMs());
            }
        }
        buf.m_130130_(alliance.lines().size());
        for (AllyLine l : alliance.lines()) {
            buf.writeLong(l.ms());
            buf.m_130070_(l.team());
            buf.writeByte(l.colour());
            buf.m_130070_(l.name());
            buf.m_130070_(l.text());
            buf.writeBoolean(l.fresh());
        }
        buf.m_130130_(alliance.candidates().size());
        for (TeamCandidate c : alliance.candidates()) {
            buf.m_130077_(c.id());
            buf.m_130070_(c.name());
            buf.writeByte(c.colour());
            buf.m_130070_(c.leader());
            buf.m_130130_(c.members());
            buf.m_130130_(c.waitSeconds());
            buf.m_130130_(c.blockedHours());
            buf.writeBoolean(c.leaderOnline());
        }
        // The invite fields are written even when the team has no alliance, because a pending
        // invite can exist without one.
        buf.m_130070_(alliance.invite());
        buf.m_130070_(alliance.inviteFrom());
        buf.m_130130_(alliance.inviteSeconds());
        buf.writeBoolean(alliance.canTeleport());
    }

    /**
     * Reads back in exactly encode's order. The record constructors below take their arguments in
     * wire order, and Java evaluates arguments left to right, so the nested reads pull fields in
     * sequence. Reordering a record's components would misread the stream.
     */
    public static TeamViewPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        boolean enabled = buf.readBoolean();
        boolean hasTeam = buf.readBoolean();
        String name = buf.m_130277_();
        int colour = buf.readByte();
        boolean leader = buf.readBoolean();
        int max = buf.m_130242_();
        boolean membersInvite = buf.readBoolean();
        boolean chatOn = buf.readBoolean();
        int unread = buf.m_130242_();
        String pinText = buf.m_130277_();
        String pinBy = buf.m_130277_();
        // n is reused for every list count that follows.
        int n = buf.m_130242_();
        List<Member> members = new ArrayList<>(n);
        for (int i = 0; i < n; i++) members.add(new Member(buf.m_130259_(),
                buf.m_130277_(), buf.readBoolean(), buf.readByte(),
                buf.readLong(), buf.m_130242_(), buf.m_130277_()));
        n = buf.m_130242_();
        List<Candidate> candidates = new ArrayList<>(n);
        for (int i = 0; i < n; i++) candidates.add(new Candidate(buf.m_130259_(),
                buf.m_130277_(), buf.m_130242_(), buf.m_130277_()));
        n = buf.m_130242_();
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(new Line(buf.readLong(),
                buf.m_130277_(), buf.m_130277_(), buf.readBoolean()));
        boolean canTeleport = buf.readBoolean();
        // Must be the last read, because the alliance block was written after canTeleport.
        AllianceView alliance = readAlliance(buf);
        return new TeamViewPacket(open, enabled, hasTeam, name, colour, leader, max,
                membersInvite, chatOn, unread, pinText, pinBy,
                members, candidates, lines, canTeleport, alliance);
    }

    /**
     * Mirrors the alliance part of encode field for field. Each ally team's id, name, colour,
     * mine, perks and shares are read into locals first, because its player list sits between them
     * and the AllyTeam constructor call.
     */
    private static AllianceView readAlliance(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        boolean has = buf.readBoolean();
        String name = buf.m_130277_();
        int max = buf.m_130242_();
        boolean leader = buf.readBoolean();
        boolean chatOn = buf.readBoolean();
        int unread = buf.m_130242_();
        int myPerks = buf.m_130242_();
        boolean myShare = buf.readBoolean();
        int allowed = buf.m_130242_();
        int n = buf.m_130242_();
        List<AllyTeam> teams = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            String tn = buf.m_130277_();
            int colour = buf.readByte();
            boolean mine = buf.readBoolean();
            int perks = buf.m_130242_();
            boolean shares = buf.readBoolean();
            int k = buf.m_130242_();
            List<Ally> players = new ArrayList<>(k);
            for (int j = 0; j < k; j++) players.add(new Ally(buf.m_130259_(),
                    buf.m_130277_(), buf.readBoolean(), buf.readByte(),
                    buf.m_130277_(), buf.m_130277_(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readLong()));
            teams.add(new AllyTeam(id, tn, colour, mine, perks, shares, players));
        }
        n = buf.m_130242_();
        List<AllyLine> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(new AllyLine(buf.readLong(),
                buf.m_130277_(), buf.readByte(), buf.m_130277_(),
                buf.m_130277_(), buf.readBoolean()));
        n = buf.m_130242_();
        List<TeamCandidate> candidates = new ArrayList<>(n);
        for (int i = 0; i < n; i++) candidates.add(new TeamCandidate(buf.m_130259_(),
                buf.m_130277_(), buf.readByte(), buf.m_130277_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        String invite = buf.m_130277_();
        String inviteFrom = buf.m_130277_();
        int inviteSeconds = buf.m_130242_();
        boolean canTeleport = buf.readBoolean();
        return new AllianceView(enabled, has, name, max, leader, chatOn, unread,
                myPerks, myShare, allowed, teams, lines, candidates,
                invite, inviteFrom, inviteSeconds, canTeleport);
    }

    /** Server sends; client renders. {@code Dist.CLIENT} keeps the screen off a dedicated server. */
    public static void handle(TeamViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves TeamScreen.receive off the network thread onto the main thread. The
        // packet is marked handled straight away, before that work runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TeamScreen.receive(msg)));
        ctx.get().setPacketHandled(true);
    }

    // ---------------------------------------------------------------- build

    /** The whole screen for {@code player}, fresh off the live stores. */
    public static TeamViewPacket of(ServerPlayer player, boolean open) {
        MinecraftServer server = player.f_8924_;
        Team team = Teams.teamOf(server, player.m_20148_());
        int max = Teams.maxMembers();
        boolean membersInvite = BSPConfig.getOr(BSPConfig.TEAM_MEMBERS_INVITE, true);

        // A viewer with no team gets an empty view: hasTeam false and AQUA as the colour, but the
        // real enabled, member limit and invite settings, plus AllianceView.NONE.
        if (team == null) return new TeamViewPacket(open, Teams.enabled(), false,
                "", ChatFormatting.AQUA.m_126656_(), false, max, membersInvite, false, 0, "", "",
                List.of(), List.of(), List.of(), false, AllianceView.NONE);

        TotemLedger totems = TotemLedger.get(server);
        List<Member> members = new ArrayList<>();
        // This server's own id, defaulting to "server". A member recorded as online under this id
        // but missing from the player list counts as OFFLINE, not ELSEWHERE.
        String myServer = BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server");
        for (Map.Entry<UUID, Team.Member> e : team.members().entrySet()) {
            // A member found in this server's player list is HERE, and any server recorded for
            // them is ignored.
            boolean here = server.m_6846_().m_11259_(e.getKey()) != null;
            String elsewhere = here ? "" : e.getValue().onlineServer;
            // Example: a member not here, with onlineServer "lobby" while myServer is "survival",
            // becomes ELSEWHERE with where set to "lobby"; an empty onlineServer gives OFFLINE.
            int state = here ? HERE
                    : (!elsewhere.isEmpty() && !elsewhere.equals(myServer)) ? ELSEWHERE : OFFLINE;
            // Only the size of placedFor(...) is sent, as the member's totem count.
            members.add(new Member(e.getKey(), e.getValue().name,
                    team.isLeader(e.getKey()), state, e.getValue().seenMs,
                    totems.placedFor(e.getKey()).size(),
                    state == ELSEWHERE ? elsewhere : ""));
        }

        // Pending invites first, with their time left; then anyone not on a team and not yet invited.
        List<Candidate> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Holds the invitees already listed, so the two passes over online players below don't add
        // them a second time.
        List<UUID> waiting = new ArrayList<>();
        for (Teams.Invite i : Teams.invitesOf(team.id)) {
            waiting.add(i.invitee());
            boolean here = server.m_6846_().m_11259_(i.invitee()) != null;
            // Time left is rounded up to whole seconds and never drops below 1, so a pending
            // invite always shows a wait above zero. For example, 1500 ms left gives (1500 + 999)
            // / 1000 = 2, and an invite that has already expired still shows 1. An invitee on this
            // server gets no server name; otherwise the invite's elsewhere value is used.
            candidates.add(new Candidate(i.invitee(), i.inviteeName(),
                    (int) Math.max(1L, (i.expiresMs() - now + 999L) / 1000L),
                    here ? "" : i.elsewhere()));
        }
        // The viewer's own server first.
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (other.m_20148_().equals(player.m_20148_())) continue;
            if (waiting.contains(other.m_20148_())) continue;
            // Players already on a team, or holding any pending team invite, are left out.
            if (Teams.teamOf(server, other.m_20148_()) != null
                    || !Teams.pending(other.m_20148_()).isEmpty()) continue;
            candidates.add(new Candidate(other.m_20148_(), other.m_36316_().getName(), 0, ""));
        }
        // ...then players on other servers, when the shared storage is on.
        for (NetworkStorage.OnlinePlayer other : NetworkStorage.redisOn()
                ? NetworkStorage.playersElsewhere() : List.<NetworkStorage.OnlinePlayer>of()) {
            // The remote list is read only when NetworkStorage.redisOn() is true; otherwise the
            // loop runs over an empty list. The viewer and already-invited players are skipped.
            if (other.id().equals(player.m_20148_()) || waiting.contains(other.id())) continue;
            // A player who is also in this server's list was added by the loop above, so skipping
            // them here prevents a duplicate row.
            if (server.m_6846_().m_11259_(other.id()) != null) continue;
            if (Teams.teamOf(server, other.id()) != null
                    || !Teams.pending(other.id()).isEmpty()) continue;
            candidates.add(new Candidate(other.id(), other.name(), 0, other.server()));
        }

        Team.Member me = team.members().get(player.m_20148_());
        // A viewer missing from the member map gets Integer.MAX_VALUE as the read marker, so no
        // line is marked fresh. Otherwise a line is fresh when its seq is above readSeq; for
        // example, readSeq 7 marks seq 8 onward.
        int read = me == null ? Integer.MAX_VALUE : me.readSeq;
        List<Line> lines = new ArrayList<>();
        for (Team.Message m : team.messages())
            lines.add(new Line(m.ms(), m.authorName(), m.text(), m.seq() > read));
        // With no pinned note, both pin fields are sent as empty strings.
        Team.Note pin = team.pinned();
        // canTeleport is true when BspTeams.teleporter() is not empty. The alliance half is built
        // last, from the same team.
        return new TeamViewPacket(open, Teams.enabled(), true, team.name,
                team.colour.m_126656_(), team.isLeader(player.m_20148_()), max,
                membersInvite, Teams.isChatOn(player.m_20148_()), team.unread(player.m_20148_()),
                pin == null ? "" : pin.text(), pin == null ? "" : pin.byName(),
                members, candidates, lines, !BspTeams.teleporter().isEmpty(),
                alliance(player, team));
    }

    /** The alliance half of the screen for {@code player}'s team. */
    private static AllianceView alliance(ServerPlayer player, Team team) {
        MinecraftServer server = player.f_8924_;
        boolean enabled = Alliances.enabled();
        int max = Alliances.maxTeams();
        // allowed is a perk bit mask. Every perk value below is ANDed with it, so a perk bit that
        // isn't allowed never reaches the client.
        int allowed = Alliances.allowedPerks();
        boolean leader = team.isLeader(player.m_20148_());
        long now = System.currentTimeMillis();

        // A pending invite is shown even when the team has no alliance.
        Optional<Alliances.Invite> pending = Alliances.pending(team.id);
        // pending is read before the alliance lookup, so the invite fields are filled in even for
        // a team with no alliance, including on the early return below.
        String invite = pending.map(Alliances.Invite::allianceName).orElse("");
        // Names the inviting team; falls back to the inviter when that team is gone.
        String inviteFrom = pending.map(i -> {
            Team from = TeamLedger.get(server).team(i.fromTeam());
            return from == null ? i.inviterName() : from.name;
        }).orElse("");
        // Uses the same rounding as team invites: milliseconds left rounded up to seconds, at
        // least 1. It is 0 only when nothing is pending.
        int inviteSeconds = pending.map(i -> (int) Math.max(1L,
                (i.expiresMs() - now + 999L) / 1000L)).orElse(0);

        // With alliances off, the lookup is skipped and the team is treated as having none;
        // enabled then goes out as false.
        Alliance ally = enabled ? Alliances.allianceOfTeam(server, team.id) : null;
        // The no-alliance view still carries the team limit, the leader flag, the allowed mask and
        // any pending invite.
        if (ally == null) return new AllianceView(enabled, false, "", max,
                leader, false, 0, 0, false, allowed,
                List.of(), List.of(), List.of(),
                invite, inviteFrom, inviteSeconds, false);

        List<AllyTeam> teams = new ArrayList<>();
        TeamLedger teamLedger = TeamLedger.get(server);
        for (Map.Entry<UUID, Alliance.Seat> e : ally.teams().entrySet()) {
            Team t = teamLedger.team(e.getKey());
            // A seat whose team is missing from the ledger is skipped rather than shown.
            if (t == null) continue;
            boolean mine = t.id.equals(team.id);
            List<Ally> players = new ArrayList<>();
            // Players are listed only for other teams, so the viewer's own team row has an empty
            // player list. whereabouts gets the seat's shareCoords flag. A player with no position
            // gets hasPos false and zeros for x, y and z, and the server name is kept only for
            // ELSEWHERE.
            if (!mine) for (Alliances.Whereabouts w : Alliances.whereabouts(server, t,
                    e.getValue().shareCoords))
                players.add(new Ally(w.id(), w.name(), w.leader(), w.state(),
                        w.state() == ELSEWHERE ? w.server() : "", w.dim(), w.pos() != null,
                        w.pos() == null ? 0 : w.pos().m_123341_(),
                        w.pos() == null ? 0 : w.pos().m_123342_(),
                        w.pos() == null ? 0 : w.pos().m_123343_(),
                        w.seenMs()));
            // The seat's perks are masked by allowed; for example, perks 5 with allowed 3 sends 1.
            teams.add(new AllyTeam(t.id, t.name, t.colour.m_126656_(), mine,
                    e.getValue().perks & allowed, e.getValue().shareCoords, players));
        }
        // Alliance lines use the alliance's own per-player read marker, and a line is fresh when
        // its seq is above it.
        int read = ally.readSeq(player.m_20148_());
        List<AllyLine> lines = new ArrayList<>();
        for (Alliance.Message m : ally.messages())
            lines.add(new AllyLine(m.ms(), m.teamName(), m.colour(), m.authorName(),
                    m.text(), m.seq() > read));
        List<TeamCandidate> candidates = new ArrayList<>();
        AllianceLedger allianceLedger = AllianceLedger.get(server);
        List<UUID> waiting = new ArrayList<>();
        // Invited teams are collected first and their ids go into waiting. An invite to a team no
        // longer in the ledger is dropped. Invited rows report leaderOnline true and no block.
        for (Alliances.Invite i : Alliances.invitesOf(ally.id)) {
            Team t = teamLedger.team(i.toTeam());
            if (t == null) continue;
            waiting.add(t.id);
            candidates.add(new TeamCandidate(t.id, t.name, t.colour.m_126656_(),
                    i.toLeaderName(), t.size(),
                    (int) Math.max(1L, (i.expiresMs() - now + 999L) / 1000L), 0, true));
        }
        // Every other team not in an alliance, with any wait left against a member team, in hours.
        for (Team t : teamLedger.all()) {
            // Skipped: the viewer's own team, teams already invited, and teams already in any
            // alliance.
            if (t.id.equals(team.id) || waiting.contains(t.id)
                    || allianceLedger.allianceOf(t.id) != null) continue;
            // blocked ends up as the latest waitUntil time across all member teams, or 0 if none
            // applies.
            long blocked = 0;
            for (UUID in : ally.teams().keySet())
                blocked = Math.max(blocked, allianceLedger.waitUntil(t.id, in, now));
            // && binds tighter than ||, so the leader counts as online when in this server's list,
            // or when shared storage is on and reports them elsewhere.
            boolean online = server.m_6846_().m_11259_(t.leader) != null || NetworkStorage.redisOn()
                    && NetworkStorage.onlineElsewhere(t.leader).isPresent();
            // A block still in the future is shown in whole hours, rounded up and at least 1. For
            // example, 90 minutes left gives (5,400,000 + 3,599,999) / 3,600,000 = 2. A past or
            // absent block shows 0.
            candidates.add(new TeamCandidate(t.id, t.name, t.colour.m_126656_(),
                    Teams.nameOf(server, t.leader), t.size(), 0,
                    blocked > now ? (int) Math.max(1L, (blocked - now + 3_599_999L) / 3_600_000L) : 0,
                    online));
        }
        // false sorts before true in each key, giving this order: pending invites (waitSeconds
        // above 0), then teams whose leader is online, then unblocked before blocked, then by name
        // ignoring case. Invited rows all have leaderOnline true and no block, so among themselves
        // they are ordered by name.
        candidates.sort(Comparator.comparing((TeamCandidate c) -> c.waitSeconds() == 0)
                .thenComparing(c -> !c.leaderOnline())
                .thenComparing(c -> c.blockedHours() > 0)
                .thenComparing(c -> c.name().toLowerCase(Locale.ROOT)));
        // The viewer's own seat supplies myPerks, masked like the others, and myShare; a missing
        // seat sends 0 and false. enabled and has are fixed to true here because an alliance was
        // found, which happens only with alliances on.
        Alliance.Seat seat = ally.teams().get(team.id);
        return new AllianceView(true, true, ally.name, max, leader,
                Alliances.isChatOn(player.m_20148_()),
                ally.unread(player.m_20148_()),
                seat == null ? 0 : seat.perks & allowed,
                seat != null && seat.shareCoords, allowed, teams, lines,
                candidates, invite, inviteFrom, inviteSeconds,
                !BspTeams.allyTeleporter().isEmpty());
    }

}
