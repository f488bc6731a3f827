package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * All state here is static: pending invites, chat flags and the tick counter are shared by the
 * whole server process and cleared by reset().
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class Alliances {

    /**
     * Only static members; never instantiated.
     */
    private Alliances() {}

    /**
     * A pending invite of one team into an alliance.
     *
     * <p>{@code ref} is the id the inviting server gave the invite, so an
     * answer or a refusal coming back over the link only acts on the invite
     * it is about.
     */
    public record Invite(int id, UUID allianceId, String allianceName,
                         UUID fromTeam, UUID inviter, String inviterName,
                         UUID toTeam, UUID toLeader, String toLeaderName,
                         long expiresMs,
                         /**
                          * The other server of a remote invite, or empty
                          * when inviter and invited leader are both here.
                          */
                         String elsewhere, int ref, boolean sent) {

        /** The invite involves another server. */
        public boolean remote() {
            return !elsewhere.isEmpty();
        }

        /** True when this invite came from another server and the answer goes back over the link. */
        boolean answersElsewhere() {
            return remote() && !sent;
        }
    }

    /** Carries invite messages to other servers; the storage backend's by default. */
    private static Teams.Link link = NetworkStorage::allianceInvite;

    /** Swap the link; null restores the default. */
    public static void useLink(@Nullable Teams.Link l) {
        link = l == null ? NetworkStorage::allianceInvite : l;
    }

    /** Pending invites, keyed by the invited team. */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /**
     * One counter numbers both invites sent from here and offers received over the link.
     * Pre-increment means the first id is 1. A received offer keeps the sender's number in ref, so
     * its id and ref usually differ.
     */
    private static int inviteIds;

    /**
     * Players whose chat goes to the alliance. Entries are dropped on logout, when their team
     * leaves or the alliance ends, and on reset.
     */
    private static final Set<UUID> CHAT_ON = new HashSet<>();

    /**
     * Counts END-phase server ticks and drives the once-a-second and once-a-minute work in
     * onServerTick.
     */
    private static int ticks;

    // -- config ------------------------------------------------------------

    public static final int HERE = 0;
    /**
     * Values for Whereabouts.state: on this server, on another server of the network, or not found
     * online.
     */
    public static final int ELSEWHERE = 1;
    public static final int OFFLINE = 2;

    public static boolean enabled() {
        // Alliances need teams, so switching teams off also switches this off, whatever the
        // alliance setting says.
        return Teams.enabled() && BSPConfig.getOr(BSPConfig.ALLIANCE_ENABLED, true);
    }

    public static int maxTeams() {
        // Never below two, since an alliance under two teams is ended. A config of 1 still gives
        // 2.
        return Math.max(2, BSPConfig.getOr(BSPConfig.ALLIANCE_MAX_TEAMS, 3));
    }

    public static int allowedPerks() {
        // Each perk is one bit (2, 4, 8, 16), the same four that setPerk's 0x1e check accepts. A
        // perk whose setting is off is missing from the mask, and perksFor masks stored grants
        // with it.
        int m = 0;
        if (BSPConfig.getOr(BSPConfig.ALLIANCE_ALLOW_CLOAK, true)) m |= 0x10;
        if (BSPConfig.getOr(BSPConfig.ALLIANCE_ALLOW_WARD, true)) m |= 4;
        if (BSPConfig.getOr(BSPConfig.ALLIANCE_ALLOW_ALARM, true)) m |= 2;
        if (BSPConfig.getOr(BSPConfig.ALLIANCE_ALLOW_MACHINES, true)) m |= 8;
        return m;
    }

    // -- standing ----------------------------------------------------------

    /** The alliance a team belongs to, or null. */
    @Nullable
    public static Alliance allianceOfTeam(MinecraftServer server, UUID teamId) {
        return AllianceLedger.get(server).allianceOf(teamId);
    }

    /** The alliance a player's team belongs to, or null. */
    @Nullable
    public static Alliance allianceOf(MinecraftServer server, UUID player) {
        Team team = Teams.teamOf(server, player);
        return team == null ? null : allianceOfTeam(server, team.id);
    }

    /** True when two players are on allied teams, and the system is on. */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        // A player is never their own ally, and everyone is unallied while the system is off.
        if (!enabled() || a.equals(b)) return false;
        Team ta = Teams.teamOf(server, a);
        Team tb = Teams.teamOf(server, b);
        // Teammates are not allies: two members of the same team give false here.
        if (ta == null || tb == null || ta.id.equals(tb.id)) return false;
        Alliance alliance = allianceOfTeam(server, ta.id);
        return alliance != null && alliance.has(tb.id);
    }

    /**
     * What an ally may do in {@code owner}'s areas: the seat's grants,
     * masked to what is on at all. Zero for anyone not allied to the owner.
     */
    public static int perksFor(MinecraftServer server, UUID owner, UUID player) {
        // allied() returned true only after finding both teams and the owner's alliance, so ot and
        // its alliance below are not null.
        if (!allied(server, owner, player)) return 0;
        Team ot = Teams.teamOf(server, owner);
        Alliance.Seat seat = allianceOfTeam(server, ot.id).teams().get(ot.id);
        return seat == null ? 0 : seat.perks & allowedPerks();
    }

    // -- sharing -----------------------------------------------------------

    /**
     * The members of the allies of {@code player}'s team: everyone to put on
     * an exemption list when the guarded thing belongs to that team.
     */
    public static List<UUID> allies(MinecraftServer server, UUID player) {
        Team team = Teams.teamOf(server, player);
        // Returns an empty list when the player has no team, the system is off or the team is
        // unallied.
        Alliance a = team == null || !enabled() ? null : allianceOfTeam(server, team.id);
        if (a == null) return List.of();
        List<UUID> out = new ArrayList<>();
        TeamLedger teams = TeamLedger.get(server);
        for (UUID t : a.teams().keySet()) {
            Team other = teams.team(t);
            // The player's own team is skipped. So are teams missing from TeamLedger.
            if (other == null || t.equals(team.id)) continue;
            out.addAll(other.members().keySet());
        }
        return out;
    }

    /** A team member, as the radar shows them. */
    public record Whereabouts(UUID id, String name, boolean leader, int state,
                              String server, String dim, @Nullable BlockPos pos,
                              long seenMs) {
    }

    /**
     * Every member of {@code team}: where each is, which server, and when
     * seen. The position is only filled when the team shares it. Read live
     * from the player list and the storage backend's online records.
     */
    public static List<Whereabouts> whereabouts(MinecraftServer server, Team team,
                                                boolean shares) {
        // The server id shown for members who are here. "server" when storage names none.
        String me = BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server");
        List<Whereabouts> out = new ArrayList<>();
        for (Map.Entry<UUID, Team.Member> e : team.members().entrySet()) {
            ServerPlayer here = server.m_6846_().m_11259_(e.getKey());
            // Checked in order: here first, then on another server, else offline. A member found
            // here gets the live profile name; the others get the name stored on the team.
            if (here != null) {
                out.add(new Whereabouts(e.getKey(), here.m_36316_().getName(),
                        team.isLeader(e.getKey()), HERE, me,
                        here.m_9236_().m_46472_().m_135782_().toString(),
                        shares ? here.m_20183_() : null, e.getValue().seenMs));
                continue;
            }
            Optional<NetworkStorage.OnlinePlayer> elsewhere =
                    NetworkStorage.onlineElsewhere(e.getKey());
            if (elsewhere.isPresent()) {
                NetworkStorage.OnlinePlayer o = elsewhere.get();
                // A remote record counts as placed only with a dimension and a position time above
                // zero. Otherwise the dimension is blank and no position is given, even when the
                // team shares.
                boolean known = !o.dim().isEmpty() && o.posMs() > 0;
                out.add(new Whereabouts(e.getKey(), e.getValue().name,
                        team.isLeader(e.getKey()), ELSEWHERE, o.server(),
                        known ? o.dim() : "",
                        shares && known ? new BlockPos(o.x(), o.y(), o.z()) : null,
                        e.getValue().seenMs));
                continue;
            }
            out.add(new Whereabouts(e.getKey(), e.getValue().name,
                    team.isLeader(e.getKey()), OFFLINE, "", "", null, e.getValue().seenMs));
        }
        return out;
    }

    /** Every member of every team in the alliance. */
    public static Set<UUID> players(MinecraftServer server, Alliance a) {
        return players(server, a.teams().keySet());
    }

    /**
     * A set, so a player is listed once. Teams missing from TeamLedger add no one.
     */
    static Set<UUID> players(MinecraftServer server, Collection<UUID> teamIds) {
        Set<UUID> out = new HashSet<>();
        TeamLedger teams = TeamLedger.get(server);
        for (UUID t : teamIds) {
            Team team = teams.team(t);
            if (team != null) out.addAll(team.members().keySet());
        }
        return out;
    }

    // -- invites -----------------------------------------------------------

    /** The live invite a team may answer, if any. */
    public static Optional<Invite> pending(UUID teamId) {
        Invite i = INVITES.get(teamId);
        // An expired invite is treated as absent but stays in INVITES until expireInvites removes
        // it. Both use the same boundary: live while expiresMs > now.
        return i != null && i.expiresMs() > now() ? Optional.of(i) : Optional.empty();
    }

    /**
     * Only live invites count. invite() adds these to the alliance's size when checking against
     * maxTeams.
     */
    public static List<Invite> invitesOf(UUID allianceId) {
        long now = now();
        List<Invite> out = new ArrayList<>();
        for (Invite i : INVITES.values()) {
            if (i.allianceId().equals(allianceId) && i.expiresMs() > now) out.add(i);
        }
        return out;
    }

    public static Optional<Invite> pendingFor(MinecraftServer server, UUID leader) {
        Team team = Teams.teamOf(server, leader);
        // Only the team's leader sees the invite. Other members get empty even when one is
        // pending.
        return team == null || !team.isLeader(leader) ? Optional.empty() : pending(team.id);
    }

    /**
     * Checks an alliance name against the team name rules and the names
     * already taken; returns the problem, or null when it is fine.
     */
    @Nullable
    public static Component checkName(MinecraftServer server, String name,
                                      @Nullable Alliance self) {
        // Alliance names use the team name length limits. With the defaults of 3 and 16, a cleaned
        // name of 2 or 17 characters is refused.
        int min = BSPConfig.getOr(BSPConfig.TEAM_NAME_MIN, 3);
        int max = BSPConfig.getOr(BSPConfig.TEAM_NAME_MAX, 16);
        // Checks run on the cleaned name, the same form create() stores.
        String n = Teams.clean(name);
        if (n.length() < min || n.length() > max) return fail("name_length", min, max).message();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Letters, digits, space and underscore, and ASCII only: a letter above 127 is refused
            // even though isLetterOrDigit accepts it.
            if (!(Character.isLetterOrDigit(c) || c == ' ' || c == '_') || c > 127) {
                return fail("name_chars").message();
            }
        }
        Alliance other = AllianceLedger.get(server).byName(n);
        // Passing the alliance itself as self lets it keep its own name.
        return other != null && other != self ? fail("name_taken", other.name).message() : null;
    }

    public static Component styled(Alliance a) {
        return Component.m_237113_(a.name).m_130940_(ChatFormatting.DARK_AQUA);
    }

    static Teams.Outcome done(String key, Object... args) {
        return new Teams.Outcome(true, Component
                .m_237110_("message.bsp_core.alliance." + key, args)
                .m_130940_(ChatFormatting.GREEN));
    }

    static Teams.Outcome fail(String key, Object... args) {
        return new Teams.Outcome(false, Component
                .m_237110_("message.bsp_core.alliance." + key, args)
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * Exactly one field is set: the team when the checks pass, the refusal otherwise.
     */
    private record Lead(@Nullable Team team, @Nullable Teams.Outcome refusal) {
    }

    /** The standing checks every leader-only alliance action runs first. */
    private static Lead lead(ServerPlayer p) {
        if (!enabled()) return new Lead(null, fail("disabled"));
        Team team = Teams.teamOf(p.f_8924_, p.m_20148_());
        if (team == null) return new Lead(null, fail("no_team"));
        if (!team.isLeader(p.m_20148_())) return new Lead(null, fail("not_leader"));
        return new Lead(team, null);
    }

    // -- forming and joining -------------------------------------------------

    /** A leader founds an alliance, the caller's team the first seat. */
    public static Teams.Outcome create(ServerPlayer leader, String name) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        MinecraftServer server = leader.f_8924_;
        AllianceLedger ledger = AllianceLedger.get(server);
        // A team sits in at most one alliance.
        if (ledger.allianceOf(l.team().id) != null) return fail("already_allied");
        Component bad = checkName(server, name, null);
        if (bad != null) return new Teams.Outcome(false, bad);
        long now = now();
        Alliance a = new Alliance(UUID.randomUUID(), Teams.clean(name), now);
        // The new alliance has a single seat. It reaches two when the first invite is accepted. If
        // the founder leaves first, part() finds it under two teams and ends it.
        a.join(l.team().id, now);
        ledger.add(a);
        // A standing invite into the team being absorbed is now stale.
        dropInvite(server, INVITES.remove(l.team().id));
        AllianceSync.created(server, a, l.team().id);
        // The leader is passed as the exception, so the team hears the line and the leader gets
        // the returned outcome instead.
        Teams.tellTeam(server, l.team(), Component
                .m_237110_("message.bsp_core.alliance.created_team", leader.m_36316_().getName(), styled(a))
                .m_130940_(ChatFormatting.GREEN), leader.m_20148_());
        MinecraftForge.EVENT_BUS.post(new TeamEvent.Allied(server, l.team().id, l.team().name, a.id, a.name));
        return done("created", styled(a));
    }

    /**
     * An allied team's leader invites another team's leader. A leader on
     * another server is reached over the link.
     */
    public static Teams.Outcome invite(ServerPlayer inviter, UUID toTeamId) {
        Team to = TeamLedger.get(inviter.f_8924_).team(toTeamId);
        // The leader lookup runs only when the team exists. With no team, the other overload
        // refuses with team_gone.
        return invite(inviter, toTeamId, to == null ? null : inviter.f_8924_.m_6846_().m_11259_(to.leader));
    }

    public static Teams.Outcome invite(ServerPlayer inviter, UUID toTeamId, @Nullable ServerPlayer leaderHere) {
        Lead l = lead(inviter);
        if (l.team() == null) return l.refusal();
        MinecraftServer server = inviter.f_8924_;
        AllianceLedger ledger = AllianceLedger.get(server);
        Alliance a = ledger.allianceOf(l.team().id);
        if (a == null) return fail("no_alliance");
        Team to = TeamLedger.get(server).team(toTeamId);
        if (to == null) return fail("team_gone");
        if (to.id.equals(l.team().id)) return fail("invite_self");
        if (ledger.allianceOf(to.id) != null) return fail("team_allied", Teams.styled(to));
        if (pending(to.id).isPresent()) return fail("invite_pending", Teams.styled(to));
        // Open invites count as seats, so two live invites into a full-but-one alliance are not
        // both allowed. accept() checks size again in any case.
        if (a.size() + invitesOf(a.id).size() >= maxTeams()) return fail("full", styled(a), maxTeams());
        long wait = waitWith(server, a, to.id);
        // Any recorded wait between the invited team and any seated team blocks the invite. The
        // hours are rounded up.
        if (wait > 0) return fail("waiting", Teams.styled(to), hoursLeft(wait));
        String leaderName = Teams.nameOf(server, to.leader);
        // Absolute wall-clock time. It is sent as "Expires" with remote offers and read against
        // the receiving server's clock.
        long expires = now() + inviteSeconds() * 1000L;
        int id = ++inviteIds;
        // A supplied player is used only if they really are the invited team's leader. Anyone else
        // falls through to the remote path.
        ServerPlayer here = leaderHere != null && leaderHere.m_20148_().equals(to.leader)
                ? leaderHere : null;

        if (here != null) {
            Invite invite = new Invite(id, a.id, a.name, l.team().id,
                    inviter.m_20148_(), inviter.m_36316_().getName(),
                    to.id, to.leader, leaderName, expires, "", id, false);
            INVITES.put(to.id, invite);
            // Local invite: elsewhere is blank and ref equals id, so answersElsewhere() is false
            // and no link message follows.
            AlliancePrompts.offer(here, invite, l.team(), a, (int) inviteSeconds());
            return done("invited", Teams.styled(to), leaderName);
        }

        Optional<NetworkStorage.OnlinePlayer> elsewhere = NetworkStorage.onlineElsewhere(to.leader);
        // A leader neither here nor online elsewhere cannot be invited. Nothing is stored.
        if (elsewhere.isEmpty()) return fail("leader_offline", Teams.styled(to), leaderName);
        Invite invite = new Invite(id, a.id, a.name, l.team().id,
                inviter.m_20148_(), inviter.m_36316_().getName(),
                to.id, to.leader, leaderName, expires, elsewhere.get().server(), id, true);
        CompoundTag m = message("offer", invite);
        m.m_128356_("Expires", expires);
        // The invite is stored only after the link accepts the offer, so a failed send leaves no
        // pending entry to block a retry.
        if (!link.send(elsewhere.get().server(), m)) {
            return fail("leader_unreachable", leaderName, elsewhere.get().server());
        }
        INVITES.put(to.id, invite);
        return done("invited", Teams.styled(to), leaderName);
    }

    /** The longest waiting that applies to {@code teamId} with this alliance. */
    static long waitWith(MinecraftServer server, Alliance a, UUID teamId) {
        AllianceLedger ledger = AllianceLedger.get(server);
        long now = now();
        long until = 0;
        for (UUID t : a.teams().keySet()) until = Math.max(until, ledger.waitUntil(teamId, t, now));
        return until;
    }

    /** Whole hours left, rounded up, at least one. */
    static long hoursLeft(long untilMs) {
        return Math.max(1, (untilMs - now() + 3_599_999) / 3_600_000);
    }

    private static long inviteSeconds() {
        return Math.max(5, BSPConfig.getOr(BSPConfig.TEAM_INVITE_SECONDS, 60));
    }

    /**
     * Fields common to all three ops. Only offers add Expires. Refusals add Reason and answers add
     * Result.
     */
    private static CompoundTag message(String op, Invite i) {
        CompoundTag m = new CompoundTag();
        m.m_128359_("Op", op);
        m.m_128362_("Alliance", i.allianceId());
        m.m_128359_("AllianceName", i.allianceName());
        m.m_128362_("From", i.fromTeam());
        m.m_128362_("Inviter", i.inviter());
        m.m_128359_("InviterName", i.inviterName());
        m.m_128362_("To", i.toTeam());
        m.m_128362_("Leader", i.toLeader());
        m.m_128359_("LeaderName", i.toLeaderName());
        m.m_128405_("Ref", i.ref());
        return m;
    }

    /**
     * One alliance message from another server: an invite to prompt the
     * leader who is here, or a refusal or answer to an invite this server
     * sent. {@code online} is the addressed leader, if on this server.
     */
    public static void onRemote(MinecraftServer server, String from, CompoundTag m) {
        // The addressed leader comes from the message's Leader field. It is null when that field
        // is absent or the leader is not found.
        onRemote(server, from, m,
                m.m_128403_("Leader") ? server.m_6846_().m_11259_(m.m_128342_("Leader")) : null);
    }

    public static void onRemote(MinecraftServer server, String from, CompoundTag m, @Nullable ServerPlayer online) {
        // A message missing any of these ids is dropped silently, with no refusal sent back.
        if (!m.m_128403_("Alliance") || !m.m_128403_("To") || !m.m_128403_("Leader")
                || !m.m_128403_("From") || !m.m_128403_("Inviter")) return;
        UUID allianceId = m.m_128342_("Alliance");
        UUID toTeam = m.m_128342_("To");

        switch (m.m_128461_("Op")) {
            case "offer" -> {
                // sent is false: this server holds the received side, and accept, decline and drop
                // answer over the link.
                Invite invite = new Invite(++inviteIds, allianceId,
                        m.m_128461_("AllianceName"),
                        m.m_128342_("From"), m.m_128342_("Inviter"), m.m_128461_("InviterName"),
                        toTeam, m.m_128342_("Leader"), m.m_128461_("LeaderName"),
                        m.m_128454_("Expires"), from, m.m_128451_("Ref"), false);
                Alliance a = AllianceLedger.get(server).alliance(allianceId);
                Team fromTeam = TeamLedger.get(server).team(invite.fromTeam());
                // Anything here that rules the offer out refuses it, over
                // the link, to the server it came from.
                Team mine = TeamLedger.get(server).team(toTeam);
                // The first matching reason wins. A leader not here, or no longer leader of that
                // team, gives invite_left. An unknown alliance or inviting team gives
                // invite_retry.
                String refusal = online == null ? "invite_left"
                        : a == null || fromTeam == null ? "invite_retry"
                        : mine == null || !mine.isLeader(online.m_20148_()) ? "invite_left"
                        : AllianceLedger.get(server).allianceOf(toTeam) != null ? "team_allied_remote"
                        : pending(toTeam).isPresent() ? "invite_pending_remote" : null;
                // An alliance unknown here: ask the store to load it.
                if (a == null) NetworkStorage.allianceReload(allianceId);
                // Every refusal goes back as a "refused" message carrying the sender's Ref, which
                // the sender matches against its own invite.
                if (refusal != null) {
                    CompoundTag back = message("refused", invite);
                    back.m_128359_("Reason", refusal);
                    link.send(from, back);
                    return;
                }
                // A live invite for this team was refused above, so this only replaces an expired
                // one.
                INVITES.put(toTeam, invite);
                AlliancePrompts.offer(online, invite, fromTeam, a,
                        (int) Math.max(1, (invite.expiresMs() - now() + 999) / 1000));
            }
            case "refused", "answer" -> {
                Invite mine = INVITES.get(toTeam);
                // A reply acts only on an invite this server sent, to that server, for that
                // alliance and with that ref. A late reply to an earlier invite leaves a newer one
                // alone.
                if (mine == null || !mine.sent() || !mine.allianceId().equals(allianceId)
                        || !mine.elsewhere().equals(from) || mine.ref() != m.m_128451_("Ref")) return;
                INVITES.remove(toTeam);
                String key = m.m_128461_("Op").equals("refused") ? m.m_128461_("Reason")
                        : m.m_128461_("Result").equals("declined") ? "invite_declined" : null;
                if (key == null) return;
                Team t = TeamLedger.get(server).team(toTeam);
                // The invited team may be gone by now; the leader's name stands in.
                Component teamName = t == null ? Component.m_237113_(mine.toLeaderName())
                        : Teams.styled(t);
                tell(server, mine.inviter(), Component
                        .m_237110_("message.bsp_core.alliance." + key, teamName, mine.toLeaderName(), from)
                        .m_130940_(key.equals("invite_declined") ? ChatFormatting.YELLOW : ChatFormatting.RED));
            }
            default -> {
            }
        }
    }

    /** Drop an invite: take its prompt down, and answer if it came over the link. */
    private static void dropInvite(MinecraftServer server, @Nullable Invite invite) {
        if (invite == null) return;
        // Clears the prompt for every invite. Only a received one also sends "failed" back, so the
        // inviting server drops its copy.
        AlliancePrompts.clear(server, invite);
        if (invite.answersElsewhere()) answered(invite, "failed");
    }

    /** Send the answer to an invite that came from another server back over the link. */
    private static void answered(Invite invite, String result) {
        // Invites made here or sent from here never produce an answer message.
        if (!invite.answersElsewhere()) return;
        CompoundTag m = message("answer", invite);
        m.m_128359_("Result", result);
        link.send(invite.elsewhere(), m);
    }

    /**
     * The invited team's leader takes the invite. The whole chain is
     * re-read here: the alliance may have fallen, filled, or gone to
     * another team while the prompt lay open.
     */
    public static Teams.Outcome accept(ServerPlayer leader) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        MinecraftServer server = leader.f_8924_;
        Optional<Invite> pending = pending(l.team().id);
        // Removed before any check, so any refusal below also clears it, expired ones included.
        INVITES.remove(l.team().id);
        if (pending.isEmpty()) return fail("no_invite");
        Invite invite = pending.get();
        AlliancePrompts.clear(server, invite);

        AllianceLedger ledger = AllianceLedger.get(server);
        Alliance a = ledger.alliance(invite.allianceId());
        if (a == null) {
            // Every refusal path answers "failed", so a remote inviter's server does not keep the
            // invite until it expires.
            answered(invite, "failed");
            return fail("invite_gone");
        }
        if (ledger.allianceOf(l.team().id) != null) {
            answered(invite, "failed");
            return fail("already_allied");
        }
        // The alliance may have filled while the prompt was open, even with the seat count checked
        // when inviting.
        if (a.size() >= maxTeams()) {
            answered(invite, "failed");
            return fail("full", styled(a), maxTeams());
        }
        // A team still waiting with one of the alliance's teams may not join yet.
        if (waitWith(server, a, l.team().id) > 0) {
            answered(invite, "failed");
            return fail("waiting_self", hoursLeft(waitWith(server, a, l.team().id)));
        }

        // The inviting server is told before the local join.
        answered(invite, "joined");
        // Taken before the join, so it holds only the old members. The new team's members are
        // added below, and the resync covers both.
        Set<UUID> before = players(server, a);
        a.join(l.team().id, now());
        ledger.joined(a, l.team().id);
        AllianceSync.joined(server, a, l.team().id);
        tellAlliance(server, a, Component.m_237110_(
                "message.bsp_core.alliance.team_joined", Teams.styled(l.team()), styled(a))
                .m_130940_(ChatFormatting.GREEN), null);
        // Access changes for everyone now in the alliance.
        before.addAll(l.team().members().keySet());
        TeamAccessSync.resyncOwners(server, before);
        MinecraftForge.EVENT_BUS.post(new TeamEvent.Allied(server, l.team().id, l.team().name, a.id, a.name));
        return Teams.Outcome.done();
    }

    /** The invited team's leader refuses the invite; the inviter is told. */
    public static Teams.Outcome decline(ServerPlayer leader) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        Optional<Invite> pending = pending(l.team().id);
        INVITES.remove(l.team().id);
        if (pending.isEmpty()) return fail("no_invite");
        Invite invite = pending.get();
        AlliancePrompts.clear(leader.f_8924_, invite);
        if (invite.answersElsewhere()) {
            answered(invite, "declined");
        } else {
            tell(leader.f_8924_, invite.inviter(), Component.m_237110_(
                            "message.bsp_core.alliance.invite_declined", Teams.styled(l.team()),
                            leader.m_36316_().getName(), "")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        return done("declined", invite.allianceName());
    }

    // -- leaving and removal -------------------------------------------------

    /** A team's leader takes it out of the alliance, at once. */
    public static Teams.Outcome leave(ServerPlayer leader) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        Alliance a = allianceOfTeam(leader.f_8924_, l.team().id);
        if (a == null) return fail("no_alliance");
        part(leader.f_8924_, a, l.team(), false, true);
        return done("left", styled(a));
    }

    /**
     * Drop one team out of its alliance, whatever moved it. {@code quiet}
     * skips the chat lines; {@code remember} records the other teams as
     * its former allies for a while.
     */
    private static void part(MinecraftServer server, Alliance a, Team team,
                             boolean quiet, boolean remember) {
        // Every member is collected before removal, so the leaving team's members are resynced
        // too.
        AllianceLedger ledger = AllianceLedger.get(server);
        Set<UUID> concerned = players(server, a);
        List<UUID> others = new ArrayList<>(a.teams().keySet());
        others.remove(team.id);

        long hours = BSPConfig.getOr(BSPConfig.ALLIANCE_LEFT_HOURS, 24);
        // Former-ally records are written only when asked, when the configured hours are above
        // zero, and when other teams remain. With 24 hours, until is now + 86,400,000 ms.
        if (remember && hours > 0 && !others.isEmpty()) {
            List<AllianceLedger.Former> formers = new ArrayList<>();
            long until = now() + hours * 3_600_000L;
            for (UUID o : others) {
                AllianceLedger.Former f = new AllianceLedger.Former(
                        team.id, o, a.id, a.name, until);
                ledger.addFormer(f);
                formers.add(f);
            }
            AllianceSync.formers(formers);
        }

        a.remove(team.id);
        ledger.left(team.id);
        // Below two teams there is no alliance left at all.
        boolean ends = a.size() < 2;
        if (ends) {
            ledger.remove(a);
            // Invites into an ended alliance go, with their prompts.
            INVITES.values().removeIf(i -> {
                if (!i.allianceId().equals(a.id)) return false;
                AlliancePrompts.clear(server, i);
                return true;
            });
        }
        AllianceSync.left(server, a, team.id, ends);
        // The leaving team always loses the alliance channel, even when quiet.
        for (UUID p : team.members().keySet()) chatOff(server, p);

        if (!quiet) {
            Teams.tellTeam(server, team, Component
                    .m_237110_("message.bsp_core.alliance.we_left", styled(a))
                    .m_130940_(ChatFormatting.YELLOW), null);
            tellTeams(server, others, Component.m_237110_(
                            ends ? "message.bsp_core.alliance.team_left_ended"
                                    : "message.bsp_core.alliance.team_left",
                            Teams.styled(team), styled(a))
                    .m_130940_(ChatFormatting.YELLOW));
        }
        if (ends) {
            // The remaining teams lose the alliance channel too.
            for (UUID p : players(server, others)) chatOff(server, p);
        }
        // Access changes for everyone who was in the alliance.
        TeamAccessSync.resyncOwners(server, concerned);
        MinecraftForge.EVENT_BUS.post(new TeamEvent.AllianceLeft(
                server, team.id, team.name, a.id, a.name, ends));
    }

    /**
     * Tidy the alliance side when a team is deleted: its standing invites
     * die and, if it was in an alliance, it leaves it.
     */
    static void teamGone(MinecraftServer server, Team team) {
        // An invite addressed to the deleted team is dropped, and answered "failed" if it came
        // over the link. Invites the team sent are only taken down.
        dropInvite(server, INVITES.remove(team.id));
        INVITES.values().removeIf(i -> {
            if (!i.fromTeam().equals(team.id)) return false;
            AlliancePrompts.clear(server, i);
            return true;
        });
        Alliance a = allianceOfTeam(server, team.id);
        // Not quiet, and not remembered as a former ally.
        if (a != null) part(server, a, team, false, false);
    }

    // -- operator and the store ------------------------------------------------

    /** End an alliance by an operator's hand: every team is cut loose. */
    public static Teams.Outcome adminDissolve(MinecraftServer server, Alliance a) {
        TeamLedger teams = TeamLedger.get(server);
        // Copy of the keys, since part() removes seats while this loops. Once part() has ended the
        // alliance, the remaining teams are skipped.
        for (UUID t : new ArrayList<>(a.teams().keySet())) {
            Team team = teams.team(t);
            if (team == null || AllianceLedger.get(server).alliance(a.id) == null) continue;
            part(server, a, team, false, false);
        }
        if (AllianceLedger.get(server).alliance(a.id) != null) {
            // Below two teams part should have ended it; make sure.
            AllianceLedger.get(server).remove(a);
            AllianceSync.removed(a);
        }
        return Teams.Outcome.done();
    }

    // -- what an alliance does, both ways ----------------------------------------

    /**
     * Switch a kind of cooperation on or off, for this team with its allies.
     * Only a single known perk flag is accepted.
     */
    public static Teams.Outcome setPerk(ServerPlayer leader, int flag, boolean on) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        Alliance a = allianceOfTeam(leader.f_8924_, l.team().id);
        if (a == null) return fail("no_alliance");
        // Exactly one bit out of 2, 4, 8 and 16. Zero, combinations and other bits are refused.
        if ((flag & 0x1e) == 0 || Integer.bitCount(flag) != 1) {
            return fail("bad_perk");
        }
        // Only switching on is checked against config. A perk forbidden by config can still be
        // switched off, and perksFor masks it regardless.
        if (on && (allowedPerks() & flag) == 0) return fail("perk_forbidden");
        Alliance.Seat seat = a.teams().get(l.team().id);
        seat.perks = on ? seat.perks | flag : seat.perks & ~flag;
        AllianceLedger.get(leader.f_8924_).changed();
        AllianceSync.seat(a, l.team().id, seat);
        // What the allies may do in this team's areas has changed.
        TeamAccessSync.resyncOwners(leader.f_8924_, new HashSet<>(l.team().members().keySet()));
        tellAlliance(leader.f_8924_, a, Component.m_237110_(on
                                ? "message.bsp_core.alliance.perk_on"
                                : "message.bsp_core.alliance.perk_off",
                        Teams.styled(l.team()), Component.m_237115_("gui.bsp_core.alliance.perk." + perkKey(flag)))
                .m_130940_(ChatFormatting.GRAY), null);
        return Teams.Outcome.done();
    }

    /** The translation key's short name for one perk flag. */
    public static String perkKey(int flag) {
        // Everything not matched falls to "machines". setPerk only passes single known flags, so
        // that is flag 8.
        return switch (flag) {
            case 4 -> "ward";
            case 2 -> "alarm";
            case 16 -> "cloak";
            default -> "machines";
        };
    }

    /** Open or close this team's whereabouts to its allies' radar. */
    public static Teams.Outcome setShare(ServerPlayer leader, boolean on) {
        Lead l = lead(leader);
        if (l.team() == null) return l.refusal();
        Alliance a = allianceOfTeam(leader.f_8924_, l.team().id);
        if (a == null) return fail("no_alliance");
        Alliance.Seat seat = a.teams().get(l.team().id);
        seat.shareCoords = on;
        AllianceLedger.get(leader.f_8924_).changed();
        AllianceSync.seat(a, l.team().id, seat);
        tellAlliance(leader.f_8924_, a, Component.m_237110_(on
                                ? "message.bsp_core.alliance.share_on" : "message.bsp_core.alliance.share_off",
                        Teams.styled(l.team()))
                .m_130940_(ChatFormatting.GRAY), null);
        return Teams.Outcome.done();
    }

    /** How much longer stealing takes when it breaks an alliance; at least 1. */
    public static double breakStealMultiplier() {
        // Values under 1 are raised to 1, so breaking never shortens a theft.
        return Math.max(1.0, BSPConfig.getOr(BSPConfig.ALLIANCE_BREAK_STEAL, 1.5));
    }

    /**
     * True when stealing {@code owner}'s totem breaks an alliance: the two
     * are allied, or their teams are still recorded as former allies.
     */
    public static boolean stealBreaks(MinecraftServer server, @Nullable UUID owner, UUID thief) {
        if (owner == null || !enabled()) return false;
        if (allied(server, owner, thief)) return true;
        Team tt = Teams.teamOf(server, thief);
        Team ot = Teams.teamOf(server, owner);
        // A record of former allies counts only between two different teams, within its time
        // window.
        return tt != null && ot != null && !tt.id.equals(ot.id)
                && AllianceLedger.get(server).former(tt.id, ot.id, now()) != null;
    }

    /** How long taking this totem takes: longer only when the theft breaks an alliance. */
    public static int stealSeconds(MinecraftServer server, @Nullable UUID owner,
                                   UUID thief, int seconds) {
        // Rounded to whole seconds. With 40 seconds and the default 1.5, the result is 60.
        return stealBreaks(server, owner, thief)
                ? (int) Math.round(seconds * breakStealMultiplier()) : seconds;
    }

    /**
     * The theft that ends an alliance: the thief's team leaves it at once
     * and has to wait before allying with the other teams again. Recent
     * former allies are handled by {@link #breakAfterLeaving}. Returns true
     * when an alliance was broken.
     */
    public static boolean breakBySteal(MinecraftServer server, UUID thief,
                                       String thiefName, UUID owner, String ownerName) {
        if (!enabled()) return false;
        if (!allied(server, owner, thief)) {
            return breakAfterLeaving(server, thief, thiefName, owner, ownerName);
        }
        // allied() found both teams and the alliance, so neither is null here.
        Team thiefTeam = Teams.teamOf(server, thief);
        Alliance a = allianceOfTeam(server, thiefTeam.id);
        // Includes the thief's team, so its other members are told too. The thief gets a separate
        // line.
        List<UUID> before = new ArrayList<>(a.teams().keySet());
        List<UUID> others = new ArrayList<>(before);
        others.remove(thiefTeam.id);

        long hours = BSPConfig.getOr(BSPConfig.ALLIANCE_BREAK_HOURS, 24);
        List<AllianceLedger.Wait> waits = new ArrayList<>();
        // No waits when the configured hours are zero or less. announceBreak then leaves out the
        // wait line.
        if (hours > 0) {
            long until = now() + hours * 3_600_000L;
            for (UUID o : others) waits.add(new AllianceLedger.Wait(thiefTeam.id, o, until));
        }

        AllianceLedger ledger = AllianceLedger.get(server);
        // Waits are recorded before part(), while the seat list is still intact.
        waits.forEach(ledger::addWait);
        AllianceSync.waits(waits);

        // Quiet, and not remembered as a former ally.
        part(server, a, thiefTeam, true, false);
        // Read after part(). True when the thief's team leaving took the alliance below two teams.
        boolean ended = AllianceLedger.get(server).alliance(a.id) == null;

        BSPCore.LOGGER.info("BSP-Core alliances: {} of {} started stealing {}'s totem; {} is out of {}{}",
                thiefName, thiefTeam.name, ownerName, thiefTeam.name, a.name,
                ended ? ", which has ended" : "");

        MutableComponent line = Component.m_237110_("message.bsp_core.alliance.broken",
                        thiefName, Teams.styled(thiefTeam), ownerName, styled(a))
                .m_130940_(ChatFormatting.RED);
        Component third = ended
                ? Component.m_237110_("message.bsp_core.alliance.ended", styled(a))
                .m_130940_(ChatFormatting.RED) : null;

        announceBreak(server, thief, thiefName, thiefTeam, ownerName, a.name, before, line,
                hours, third, Component.m_237110_("message.bsp_core.alliance.broken_thief",
                        styled(a), Teams.styled(thiefTeam)).m_130940_(ChatFormatting.GOLD));

        MinecraftForge.EVENT_BUS.post(new TeamEvent.AllianceBroken(server, thiefTeam.id,
                thiefTeam.name, a.id, a.name, thief, owner, ended));
        return true;
    }

    /**
     * Stealing {@code owner}'s totem from a team the thief's team recently
     * left an alliance with. It counts as breaking that alliance: the
     * thief's team has to wait with every team it recently left, and
     * everyone concerned is told.
     */
    private static boolean breakAfterLeaving(MinecraftServer server, UUID thief,
                                             String thiefName, UUID owner, String ownerName) {
        Team thiefTeam = Teams.teamOf(server, thief);
        Team ownerTeam = Teams.teamOf(server, owner);
        if (thiefTeam == null || ownerTeam == null || thiefTeam.id.equals(ownerTeam.id)) return false;
        AllianceLedger ledger = AllianceLedger.get(server);
        long now = now();
        AllianceLedger.Former f = ledger.former(thiefTeam.id, ownerTeam.id, now);
        if (f == null) return false;

        // Every team the thief's team was recently allied to.
        List<UUID> others = new ArrayList<>();
        // A record may list the thief's team on either side; the other side is taken, once each.
        for (AllianceLedger.Former x : ledger.formersOf(thiefTeam.id, now)) {
            UUID o = x.team().equals(thiefTeam.id) ? x.other() : x.team();
            if (!others.contains(o)) others.add(o);
        }
        long hours = BSPConfig.getOr(BSPConfig.ALLIANCE_BREAK_HOURS, 24);
        List<AllianceLedger.Wait> waits = new ArrayList<>();
        if (hours > 0) {
            long until = now + hours * 3_600_000L;
            for (UUID o : others) waits.add(new AllianceLedger.Wait(thiefTeam.id, o, until));
        }

        waits.forEach(ledger::addWait);
        AllianceSync.waits(waits);
        // The former-ally records are used up by this break; the waits stay.
        ledger.spendFormers(thiefTeam.id);
        AllianceSync.formersSpent(thiefTeam.id);

        BSPCore.LOGGER.info("BSP-Core alliances: {} of {} started stealing {}'s totem soon after the teams left {}; it counts as breaking it",
                thiefName, thiefTeam.name, ownerName, f.allianceName());

        List<UUID> told = new ArrayList<>(others);
        told.add(thiefTeam.id);
        Component allianceName = Component.m_237113_(f.allianceName()).m_130940_(ChatFormatting.DARK_AQUA);
        // The window used for the former-ally records, shown in the message. The wait length uses
        // the break hours.
        long within = BSPConfig.getOr(BSPConfig.ALLIANCE_LEFT_HOURS, 24);
        MutableComponent line = Component.m_237110_("message.bsp_core.alliance.broken_left",
                        thiefName, Teams.styled(thiefTeam), ownerName, allianceName, within)
                .m_130940_(ChatFormatting.RED);

        announceBreak(server, thief, thiefName, thiefTeam, ownerName, f.allianceName(), told, line,
                hours, null, Component.m_237110_("message.bsp_core.alliance.broken_thief_left",
                        allianceName, within).m_130940_(ChatFormatting.GOLD));

        MinecraftForge.EVENT_BUS.post(new TeamEvent.AllianceBroken(server, thiefTeam.id,
                thiefTeam.name, f.allianceId(), f.allianceName(), thief, owner, ledger.alliance(f.allianceId()) == null));
        return true;
    }

    /**
     * Tell everyone concerned that an alliance broke, with how long the
     * thief's team has to wait, then show and spread the break card.
     */
    private static void announceBreak(MinecraftServer server, UUID thief, String thiefName,
                                      Team thiefTeam, String ownerName, String allianceName,
                                      List<UUID> teams, Component line, long hours,
                                      @Nullable Component ended, Component thiefLine) {
        // Null when no wait was recorded.
        Component second = hours <= 0 ? null : Component.m_237110_(
                        "message.bsp_core.alliance.broken_wait", Teams.styled(thiefTeam), hours)
                .m_130940_(ChatFormatting.RED);
        for (UUID p : players(server, teams)) {
            // The thief is skipped here and gets thiefLine alone.
            if (p.equals(thief)) continue;
            NetworkStorage.tell(server, p, line);
            if (second != null) NetworkStorage.tell(server, p, second);
            if (ended != null) NetworkStorage.tell(server, p, ended);
        }
        tell(server, thief, thiefLine);

        CompoundTag card = new CompoundTag();
        card.m_128359_("Alliance", allianceName);
        card.m_128359_("Thief", thiefName);
        card.m_128362_("ThiefId", thief);
        card.m_128362_("ThiefTeamId", thiefTeam.id);
        card.m_128359_("ThiefTeam", thiefTeam.name);
        card.m_128405_("Colour", thiefTeam.colour.m_126656_());
        card.m_128359_("Owner", ownerName);
        ListTag ids = new ListTag();
        // The thief is listed in the card. brokenCard skips them when showing it.
        for (UUID p : players(server, teams)) ids.add(NbtUtils.m_129226_(p));
        card.m_128365_("Players", ids);
        // Show it here, and hand it to the store for the other servers.
        brokenCard(server, card);
        NetworkStorage.allianceBroken(card);
    }

    /**
     * Give the break card to everyone on this server who was named in it,
     * except the thief.
     */
    public static void brokenCard(MinecraftServer server, CompoundTag card) {
        // Without ThiefId, thief is null and no one on the list is skipped.
        UUID thief = card.m_128403_("ThiefId") ? card.m_128342_("ThiefId") : null;
        if (card.m_128403_("ThiefTeamId")) AllianceSync.broke(card.m_128342_("ThiefTeamId"));
        for (Tag raw : card.m_128437_("Players", 11)) {
            UUID id = NbtUtils.m_129233_(raw);
            ServerPlayer p = id.equals(thief) ? null : server.m_6846_().m_11259_(id);
            if (p != null) AlliancePrompts.broken(p, card);
        }
    }

    // -- the alliance's own chat line ---------------------------------------------

    /** Post a line into the alliance's history, for every member to see. */
    public static Teams.Outcome post(ServerPlayer player, String text) {
        MinecraftServer server = player.f_8924_;
        if (!enabled()) return fail("disabled");
        Team team = Teams.teamOf(server, player.m_20148_());
        Alliance a = team == null ? null : allianceOfTeam(server, team.id);
        if (a == null) return fail("no_alliance");
        String t = text.trim();
        if (t.isEmpty()) return Teams.Outcome.fail("text_empty");
        // Trimmed text of 1 to 256 characters.
        if (t.length() > 256) return Teams.Outcome.fail("text_long", 256);

        // The last argument is the history size passed to the alliance; 50 when not configured.
        Alliance.Message m = a.post(player.m_20148_(), player.m_36316_().getName(),
                team.name, team.colour.m_126656_(), t, now(),
                BSPConfig.getOr(BSPConfig.TEAM_HISTORY_SIZE, 50));
        // Save and sync the new line and the sender's read mark.
        AllianceLedger.get(server).changed();
        AllianceSync.posted(a, m);
        AllianceSync.read(a, player.m_20148_());
        tellAlliance(server, a, chatLine(m), null);
        return Teams.Outcome.done();
    }

    public static Component chatLine(Alliance.Message m) {
        // Aqua when the team's colour is not a colour
        ChatFormatting c = ChatFormatting.m_126647_(m.colour());
        return Component.m_237110_("message.bsp_core.alliance.chat",
                        Component.m_237113_(m.teamName())
                                .m_130940_(c == null || !c.m_126664_() ? ChatFormatting.AQUA : c),
                        m.authorName(), m.text())
                .m_130940_(ChatFormatting.DARK_AQUA);
    }

    public static void markRead(MinecraftServer server, UUID player) {
        // Players without an alliance have nothing to mark.
        Alliance a = allianceOf(server, player);
        if (a == null) return;
        a.markRead(player);
        AllianceLedger.get(server).changed();
        AllianceSync.read(a, player);
    }

    // -- the alliance chat channel ---------------------------------------------------

    /** True while the player's chat goes to the whole alliance. */
    public static boolean isChatOn(UUID player) {
        return CHAT_ON.contains(player);
    }

    /** Switch the player's chat to the alliance or back; switching on turns team chat off. */
    public static boolean toggleChat(MinecraftServer server, UUID player) {
        // Switching off works even when the system is off or the alliance is gone. Switching on
        // needs both.
        if (CHAT_ON.remove(player)) return false;
        if (allianceOf(server, player) == null || !enabled()) return false;
        // Team chat and alliance chat are never on together.
        Teams.chatOff(player);
        CHAT_ON.add(player);
        return true;
    }

    static void chatOff(MinecraftServer server, UUID player) {
        // The state is sent only when the flag was actually on, and only to a player found here.
        if (CHAT_ON.remove(player)) {
            ServerPlayer online = server.m_6846_().m_11259_(player);
            if (online != null) TeamChat.sendState(online);
        }
    }

    /**
     * Silent variant: no state is sent.
     */
    static void chatOff(UUID player) {
        CHAT_ON.remove(player);
    }

    // -- teleport handoff ---------------------------------------------------------------

    /**
     * A player asks to be brought to an ally's side. We only post the
     * request: the teleporter answers it on {@link TeamEvent.AllyTeleportRequest}.
     */
    public static Teams.Outcome requestTeleport(ServerPlayer player, UUID target) {
        MinecraftServer server = player.f_8924_;
        // allied() found both teams and the player's alliance, so team and a below are not null.
        if (!allied(server, player.m_20148_(), target)) {
            return fail("not_ally", Teams.nameOf(server, target));
        }
        // Without anyone to act, the request is a promise we cannot keep
        if (BspTeams.allyTeleporter().isEmpty()) return Teams.Outcome.fail("no_teleport");

        // The target's other server, blank when the target is here.
        boolean here = server.m_6846_().m_11259_(target) != null;
        String where = here ? "" : NetworkStorage.onlineElsewhere(target)
                .map(NetworkStorage.OnlinePlayer::server).orElse("");
        // A target neither here nor online elsewhere cannot be reached.
        if (!here && where.isEmpty()) {
            return Teams.Outcome.fail("teleport_offline", Teams.nameOf(server, target));
        }

        Team team = Teams.teamOf(server, player.m_20148_());
        Alliance a = allianceOfTeam(server, team.id);
        TeamEvent.AllyTeleportRequest event = new TeamEvent.AllyTeleportRequest(
                server, team.id, team.name, a.id, a.name,
                player, target, Teams.nameOf(server, target), where);
        MinecraftForge.EVENT_BUS.post(event);
        // A posted event that no handler marks handled still counts as a failure.
        return event.isHandled() ? Teams.Outcome.done() : Teams.Outcome.fail("no_teleport");
    }

    // -- housekeeping -------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CHAT_ON.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each tick fires START and END; counting only END makes 20 counts about one second at the
        // normal tick rate.
        if (event.phase != TickEvent.Phase.END) return;
        if (++ticks % 20 != 0) return; // once a second
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (!INVITES.isEmpty()) expireInvites(server, now());
        // Once a minute, drop waits that are over
        if (ticks % (20 * 60) == 0) AllianceLedger.get(server).dropOldWaits(now());
    }

    /** Drop invites past their end, telling both leaders' sides. */
    public static void expireInvites(MinecraftServer server, long nowMs) {
        List<Invite> gone = new ArrayList<>();
        // Collected inside removeIf and told afterwards, so the messages and prompt clearing run
        // after INVITES has been changed.
        INVITES.values().removeIf(i -> {
            if (i.expiresMs() > nowMs) return false;
            gone.add(i);
            return true;
        });
        for (Invite i : gone) {
            AlliancePrompts.clear(server, i);
            // Each leader or inviter is told only if found here. Someone on another server gets no
            // line from this.
            tell(server, i.toLeader(), Component.m_237110_("message.bsp_core.alliance.invite_expired",
                    i.allianceName()).m_130940_(ChatFormatting.GRAY));
            Team t = TeamLedger.get(server).team(i.toTeam());
            tell(server, i.inviter(), Component.m_237110_("message.bsp_core.alliance.invite_expired_inviter",
                    t == null ? Component.m_237113_(i.toLeaderName()) : Teams.styled(t))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Reset between worlds: invites and channel flags do not outlive a server. */
    public static void reset() {
        // inviteIds and ticks keep counting across resets.
        INVITES.clear();
        CHAT_ON.clear();
    }

    static long now() {
        // Wall clock in milliseconds. Invite expiries, waits and former-ally records all compare
        // against it.
        return System.currentTimeMillis();
    }

    private static void tell(MinecraftServer server, UUID player, Component message) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) online.m_5661_(message, false);
    }

    /** Send a line to everyone in the alliance who is online here. */
    public static void tellAlliance(MinecraftServer server, Alliance a, Component message,
                                    @Nullable UUID except) {
        for (UUID p : players(server, a)) {
            // except may be null, which excludes no one.
            if (!p.equals(except)) tell(server, p, message);
        }
    }

    /** Send a line to every member of some teams. */
    static void tellTeams(MinecraftServer server, Collection<UUID> teamIds, Component message) {
        for (UUID p : players(server, teamIds)) tell(server, p, message);
    }
}
