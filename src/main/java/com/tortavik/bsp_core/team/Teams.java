package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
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

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class Teams
{
    /**
     * Static only; never instantiated.
     */
    private Teams() {}

    /** Outcome of an action — success/failure plus the message to show, already formatted. */
    public record Outcome(boolean ok, @Nullable Component message)
    {
        /**
         * No message: the caller has nothing to show.
         */
        static Outcome done() { return new Outcome(true, null); }

        static Outcome done(String key, Object... args)
        {
            return new Outcome(true,
                    Component.m_237110_("message.bsp_core.team." + key, args).m_130940_(ChatFormatting.GREEN));
        }

        static Outcome fail(String key, Object... args)
        {
            return new Outcome(false,
                    Component.m_237110_("message.bsp_core.team." + key, args).m_130940_(ChatFormatting.RED));
        }
    }

    // Invites ---------------------------------------------------------------------------------

    /**
     * A pending invitation.
     *
     * <p>{@link #elsewhere} is empty when the invite is local. When it names another server the invite
     * crosses the network, and answers to it go back over the link.
     *
     * <p>{@code sent} marks the copy kept by the server that sent the offer; {@code ref} is that
     * server's id for the invite, echoed back in every answer so the right offer is matched.
     */
    public record Invite(int id, UUID teamId, UUID inviter, String inviterName, UUID invitee, String inviteeName,
            long expiresMs, String elsewhere, int ref, boolean sent)
    {
        public boolean remote() { return !elsewhere.isEmpty(); }

        /** Invited from another server, and not by us — so any answer has to go home. */
        boolean answersElsewhere() { return remote() && !sent; }
    }

    /** A pending invite per invitee — a new one simply replaces the old. */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();

    /** Who turned their team chat on. Not persisted, and cleared on logout. */
    private static final Set<UUID> CHAT_ON = new HashSet<>();

    /**
     * Carries team envelopes to another server in the network. Held as an interface so the transport
     * can be swapped, see {@link #useLink}.
     */
    public interface Link
    {
        /** Writes the team envelope {@code message} for {@code server}. @return whether it was accepted. */
        boolean send(String server, CompoundTag message);
    }

    /**
     * The default transport, restored by useLink(null).
     */
    private static Link link = NetworkStorage::teamInvite;

    /** Points the cross-server link somewhere else, or back where it started with {@code null}. */
    public static void useLink(@Nullable Link custom)
    {
        link = custom == null ? NetworkStorage::teamInvite : custom;
    }

    /** Source of invite ids. Never persisted. */
    private static int inviteIds;

    /** The invite an invitee is looking at, if it is still standing. */
    public static Optional<Invite> pending(UUID invitee)
    {
        Invite i = INVITES.get(invitee);
        // Expiry is inclusive: an invite whose expiresMs equals now is gone, matching the sweep in
        // expireInvites. This only hides a stale invite and leaves it in the map.
        return i == null || i.expiresMs <= now() ? Optional.empty() : Optional.of(i);
    }

    /** Everyone a team has invited and is still waiting on. */
    public static List<Invite> invitesOf(UUID teamId)
    {
        long now = now();
        List<Invite> out = new ArrayList<>();
        for (Invite i : INVITES.values())
            if (i.teamId.equals(teamId) && i.expiresMs > now) out.add(i);
        return out;
    }

    /**
     * Outstanding invites a team already has out — local and cross-server both held in {@link #INVITES}
     * against this team. Counted against max_members so a wave of invites can't sail past the cap
     * before any of them is answered.
     */
    static int pendingFor(UUID teamId)
    {
        long now = now();
        int n = 0;
        for (Invite i : INVITES.values())
            if (i.teamId.equals(teamId) && i.expiresMs > now) n++;
        return n;
    }

    // The teams -------------------------------------------------------------------------------

    /**
     * Whether {@code name} can be a team's name. Returns the message when it can't, null when it can.
     *
     * <p>{@code self} is the team being renamed, which keeps its own name; pass null when creating.
     */
    @Nullable
    public static Component checkName(MinecraftServer server, String name, @Nullable Team self)
    {
        int min = BSPConfig.getOr(BSPConfig.TEAM_NAME_MIN, 3);
        int max = BSPConfig.getOr(BSPConfig.TEAM_NAME_MAX, 16);
        // Checks run on the cleaned name, so "  my   team " is measured as "my team", 7
        // characters.
        String n = clean(name);

        if (n.length() < min || n.length() > max)
            return Outcome.fail("name_length", min, max).message();

        // ASCII letters and digits, spaces and underscores, nothing else.
        for (int i = 0; i < n.length(); i++)
        {
            char c = n.charAt(i);
            // isLetterOrDigit also accepts non-ASCII letters and digits, so the c > 127 test keeps
            // names to plain ASCII.
            if (!(Character.isLetterOrDigit(c) || c == ' ' || c == '_') || c > 127)
                return Outcome.fail("name_chars").message();
        }

        Team other = TeamLedger.get(server).byName(n);
        // Compared by identity, so a team may keep its own name when renaming.
        if (other != null && other != self)
            return Outcome.fail("name_taken", other.name).message();

        return null;
    }

    /** Trims and collapses runs of spaces — "my   team" and "my team" should not both exist. */
    public static String clean(String name)
    {
        // \s+ also matches tabs and newlines, which become single spaces.
        return name.trim().replaceAll("\\s+", " ");
    }

    public static Component styled(Team team)
    {
        return Component.m_237113_(team.name).m_130940_(team.colour);
    }

    public static boolean enabled()
    {
        return BSPConfig.getOr(BSPConfig.TEAM_ENABLED, true);
    }

    public static int maxMembers()
    {
        // A configured cap of 0 or below still allows one member, the founder.
        return Math.max(1, BSPConfig.getOr(BSPConfig.TEAM_MAX_MEMBERS, 5));
    }

    @Nullable
    public static Team teamOf(MinecraftServer server, UUID player)
    {
        return TeamLedger.get(server).teamOf(player);
    }

    // Lifecycle -------------------------------------------------------------------------------

    public static Outcome create(ServerPlayer player, String name, ChatFormatting colour)
    {
        if (!enabled()) return Outcome.fail("disabled");
        MinecraftServer server = player.f_8924_;
        TeamLedger ledger = TeamLedger.get(server);
        // A player can be in only one team; this is checked before the name so a member gets
        // already_in_team.
        if (ledger.teamOf(player.m_20148_()) != null) return Outcome.fail("already_in_team");

        Component bad = checkName(server, name, null);
        if (bad != null) return new Outcome(false, bad);

        // Anything that is not a colour falls back to aqua.
        if (colour == null || !colour.m_126664_()) colour = ChatFormatting.AQUA;

        long now = now();
        Team team = new Team(UUID.randomUUID(), clean(name), colour, player.m_20148_(), now);
        team.join(player.m_20148_(), player.m_36316_().getName(), now);
        ledger.add(team);
        // A team founded by the invitee kills any invite waiting for them — they are not an
        // invitable player any more.
        Invite waiting = INVITES.remove(player.m_20148_());
        if (waiting != null)
        {
            TeamPrompts.clear(server, waiting);
            answered(waiting, "failed");
        }
        TeamSync.written(team);
        TeamSync.joined(server, team, player.m_20148_());

        MinecraftForge.EVENT_BUS.post(
                new TeamEvent.Created(server, team.id, team.name, player.m_20148_()));
        return Outcome.done("created", styled(team));
    }

    /** Invite a player on this server. */
    public static Outcome invite(ServerPlayer inviter, ServerPlayer invitee)
    {
        String name = invitee.m_36316_().getName();
        Outcome bad = mayInvite(inviter, invitee.m_20148_(), name);
        if (bad != null) return bad;

        // Not null here: mayInvite already refused inviters without a team.
        Team team = teamOf(inviter.f_8924_, inviter.m_20148_());
        long seconds = inviteSeconds();
        // Ids start at 1 and only grow. A local invite uses its id as its ref.
        int id = ++inviteIds;
        Invite invite = new Invite(id, team.id, inviter.m_20148_(), inviter.m_36316_().getName(),
                invitee.m_20148_(), name, now() + seconds * 1000L, "", id, false);
        INVITES.put(invitee.m_20148_(), invite);
        TeamPrompts.offer(invitee, invite, team, (int) seconds);
        return Outcome.done("invited", name, styled(team));
    }

    /**
     * Invite a player who is online on another server in the network. That server is sent an offer
     * and decides itself whether the invite can be taken; its answer comes back over the link.
     */
    public static Outcome invite(ServerPlayer inviter, NetworkStorage.OnlinePlayer invitee)
    {
        Outcome bad = mayInvite(inviter, invitee.id(), invitee.name());
        if (bad != null) return bad;

        Team team = teamOf(inviter.f_8924_, inviter.m_20148_());
        long expires = now() + inviteSeconds() * 1000L;
        int id = ++inviteIds;
        Invite invite = new Invite(id, team.id, inviter.m_20148_(), inviter.m_36316_().getName(),
                invitee.id(), invitee.name(), expires, invitee.server(), id, true);

        CompoundTag m = message("offer", invite);
        m.m_128356_("Expires", expires);
        // The offer is sent before the invite is recorded. If the link refuses it, nothing is
        // stored, so the invitee is not blocked as "invite_pending" and no slot counts against
        // max_members.
        if (!link.send(invitee.server(), m))
            return Outcome.fail("invite_unreachable", invitee.name(), invitee.server());

        INVITES.put(invitee.id(), invite);
        return Outcome.done("invited_elsewhere", invitee.name(), invitee.server(), styled(team));
    }

    /** @return the failure when {@code invitee} can't be invited into a team, or null when they can. */
    @Nullable
    private static Outcome mayInvite(ServerPlayer inviter, UUID invitee, String name)
    {
        if (!enabled()) return Outcome.fail("disabled");
        TeamLedger ledger = TeamLedger.get(inviter.f_8924_);
        Team team = ledger.teamOf(inviter.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (inviter.m_20148_().equals(invitee)) return Outcome.fail("invite_self");
        if (!team.isLeader(inviter.m_20148_())
                && !BSPConfig.getOr(BSPConfig.TEAM_MEMBERS_INVITE, true))
            return Outcome.fail("members_cannot_invite");
        if (ledger.teamOf(invitee) != null) return Outcome.fail("player_in_team", name);
        if (pending(invitee).isPresent()) return Outcome.fail("invite_pending", name);

        // Pending invites count against the cap.
        if (team.size() + pendingFor(team.id) >= maxMembers())
            return Outcome.fail("full", styled(team), maxMembers());
        return null;
    }

    /** How long an invite stands, at least five seconds. */
    private static long inviteSeconds()
    {
        // With the default 60 this is 60 s, stored as 60000 ms in the invite.
        return Math.max(5, BSPConfig.getOr(BSPConfig.TEAM_INVITE_SECONDS, 60));
    }

    // The conversation, across the network ----------------------------------------------------

    /** Every message names the team and both players; {@code Op} says what it is. */
    private static CompoundTag message(String op, Invite invite)
    {
        CompoundTag m = new CompoundTag();
        m.m_128359_("Op", op);
        m.m_128362_("Team", invite.teamId);
        m.m_128362_("Inviter", invite.inviter);
        m.m_128359_("InviterName", invite.inviterName);
        m.m_128362_("Invitee", invite.invitee);
        m.m_128359_("InviteeName", invite.inviteeName);
        m.m_128405_("Ref", invite.ref);
        return m;
    }

    /** A team envelope from another server. */
    public static void onRemote(MinecraftServer server, String from, CompoundTag m)
    {
        // Without an Invitee id, nothing is looked up and the overload below drops the message.
        onRemote(server, from, m, m.m_128403_("Invitee")
                ? server.m_6846_().m_11259_(m.m_128342_("Invitee")) : null);
    }

    /** The same, with the invitee's online face passed in when the caller already went looking for it. */
    public static void onRemote(MinecraftServer server, String from, CompoundTag m, @Nullable ServerPlayer online)
    {
        // Messages missing any of the three ids are ignored silently.
        if (!(m.m_128403_("Team") && m.m_128403_("Inviter") && m.m_128403_("Invitee"))) return;
        UUID teamId = m.m_128342_("Team");
        UUID inviter = m.m_128342_("Inviter");
        UUID invitee = m.m_128342_("Invitee");
        String inviterName = m.m_128461_("InviterName");
        String inviteeName = m.m_128461_("InviteeName");

        // Unknown ops fall to the empty default and are ignored.
        switch (m.m_128461_("Op"))
        {
            case "offer" ->
            {
                // A received offer gets its own local id but keeps the sender's Ref, and sent is
                // false, so answersElsewhere() holds and every answer goes back to {@code from}
                // quoting the sender's Ref.
                Invite invite = new Invite(++inviteIds, teamId, inviter, inviterName, invitee, inviteeName,
                        m.m_128454_("Expires"), from, m.m_128451_("Ref"), false);
                Team team = TeamLedger.get(server).team(teamId);

                // Everything that can refuse the invite is decided here, on the invitee's server. A
                // team not known here yet is reloaded so a retry can succeed.
                String refusal = online == null ? "invite_left"
                        : team == null ? "invite_retry"
                        : TeamLedger.get(server).teamOf(invitee) != null ? "player_in_team"
                        : pending(invitee).isPresent() ? "invite_pending"
                        : null;

                // The reload runs whenever the team is unknown here, whichever refusal goes back,
                // even "invite_left".
                if (team == null) NetworkStorage.teamReload(teamId);
                if (refusal != null)
                {
                    CompoundTag back = message("refused", invite);
                    back.m_128359_("Reason", refusal);
                    link.send(from, back);
                    return;
                }

                // pending() was checked just above, so this can only replace an expired invite.
                INVITES.put(invitee, invite);
                // Remaining time rounded up to whole seconds and never below one: 1500 ms left
                // gives (1500 + 999) / 1000 = 2; an offer already past its expiry still shows 1.
                TeamPrompts.offer(online, invite, team, (int) Math.max(1,
                        (invite.expiresMs - now() + 999L) / 1000L));
            }
            case "answer", "refused" ->
            {
                // The answer matters only while the invite we sent is still standing, and only from the
                // server it went to, with the same reference.
                Invite mine = INVITES.get(invitee);
                // Each check rejects a different stale reply: no invite left, a local or received
                // invite rather than one we sent, another team's invite, a reply from a server
                // other than the one it went to, or a reply to an older offer to the same player.
                // Any of these is dropped without a word.
                if (mine == null || !mine.sent || !mine.teamId.equals(teamId)
                        || !mine.elsewhere.equals(from)
                        || mine.ref != m.m_128451_("Ref")) return;
                // The invite is closed before deciding whether to report, so "joined" and "failed"
                // answers free the slot silently.
                INVITES.remove(invitee);

                // A refusal carries its reason; of the answers only a decline is reported.
                String key = m.m_128461_("Op").equals("refused")
                        ? m.m_128461_("Reason")
                        : m.m_128461_("Result").equals("declined") ? "invite_declined" : null;
                // Answers other than a decline end here without a message.
                if (key == null) return;

                MutableComponent line = switch (key)
                {
                    // These two say where the player had got to.
                    case "invite_left", "invite_unreachable" ->
                            Component.m_237110_("message.bsp_core.team." + key, inviteeName, from);
                    default -> Component.m_237110_("message.bsp_core.team." + key, inviteeName);
                };
                tell(server, inviter, line.m_130940_(key.equals("invite_declined")
                        ? ChatFormatting.YELLOW : ChatFormatting.RED));
            }
            default ->
            {
            }
        }
    }

    /** Sends the answer to an invite back to the server it came from, if it came from elsewhere. */
    private static void answered(Invite invite, String result)
    {
        // Local invites and the copies we sent produce no message.
        if (invite.answersElsewhere())
        {
            CompoundTag m = message("answer", invite);
            m.m_128359_("Result", result);
            link.send(invite.elsewhere, m);
        }
    }

    /** Drops every invite against a team that is gone, clearing their prompts. */
    static void dropInvites(MinecraftServer server, UUID teamId)
    {
        INVITES.values().removeIf(i ->
        {
            if (!i.teamId.equals(teamId)) return false;
            TeamPrompts.clear(server, i);
            return true;
        });
    }

    /** Accepts a pending invite, local or from another server. */
    public static Outcome accept(ServerPlayer player)
    {
        MinecraftServer server = player.f_8924_;
        Optional<Invite> pending = pending(player.m_20148_());
        // Removes an expired invite that the sweep has not reached yet.
        if (pending.isEmpty()) { INVITES.remove(player.m_20148_()); return Outcome.fail("no_invite"); }
        Invite invite = pending.get();
        // Removed before the checks below, so an accept that fails still uses up the invite.
        INVITES.remove(player.m_20148_());
        TeamPrompts.clear(server, invite);

        TeamLedger ledger = TeamLedger.get(server);
        Team team = ledger.team(invite.teamId);
        // Each failure answers "failed" so the sending server drops its copy and frees the slot.
        if (team == null) { answered(invite, "failed"); return Outcome.fail("invite_gone"); }
        if (ledger.teamOf(player.m_20148_()) != null)
        {
            answered(invite, "failed");
            return Outcome.fail("already_in_team");
        }
        // Only members are counted here, not pending invites: this invite was already removed, so
        // a team of 4 under a cap of 5 can still take this player.
        if (team.size() >= maxMembers())
        {
            answered(invite, "failed");
            return Outcome.fail("full", styled(team), maxMembers());
        }
        // The answer goes out before the join below; none of the calls after it returns a failure.
        answered(invite, "joined");

        String name = player.m_36316_().getName();
        team.join(player.m_20148_(), name, now());
        ledger.joined(team, player.m_20148_());
        TeamSync.joined(server, team, player.m_20148_());

        tellTeam(server, team, Component.m_237110_("message.bsp_core.team.member_joined", name)
                .m_130940_(ChatFormatting.GREEN), player.m_20148_());

        MinecraftForge.EVENT_BUS.post(
                new TeamEvent.Joined(server, team.id, team.name, player.m_20148_()));
        return Outcome.done("joined", styled(team));
    }

    public static Outcome decline(ServerPlayer player)
    {
        Optional<Invite> pending = pending(player.m_20148_());
        // Removed whether or not it was still standing, which also clears an expired invite.
        INVITES.remove(player.m_20148_());
        if (pending.isEmpty()) return Outcome.fail("no_invite");
        Invite invite = pending.get();
        TeamPrompts.clear(player.f_8924_, invite);
        Team team = TeamLedger.get(player.f_8924_).team(invite.teamId);

        // Whoever invited them hears about it.
        if (invite.answersElsewhere())
            answered(invite, "declined");
        else
            tell(player.f_8924_, invite.inviter,
                    Component.m_237110_("message.bsp_core.team.invite_declined",
                            player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW));

        // "?" stands in when the team no longer exists.
        return Outcome.done("declined", team == null ? Component.m_237113_("?") : styled(team));
    }

    // Leaving ---------------------------------------------------------------------------------

    public static Outcome leave(ServerPlayer player)
    {
        MinecraftServer server = player.f_8924_;
        TeamLedger ledger = TeamLedger.get(server);
        Team team = ledger.teamOf(player.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");

        // A leader with members has to hand over first. A lone leader falls through and disbands.
        if (team.isLeader(player.m_20148_()) && team.size() > 1)
            return Outcome.fail("leader_must_hand_over");

        // The last member out takes the team with them.
        if (team.size() == 1) return disbandNow(server, team, player.m_20148_());

        team.remove(player.m_20148_());
        ledger.left(player.m_20148_());
        ledger.changed();
        CHAT_ON.remove(player.m_20148_());
        Alliances.chatOff(player.m_20148_());
        // Sent after CHAT_ON and the alliance chat are cleared, so the player sees both as off.
        TeamChat.sendState(player);

        TeamSync.left(team, player.m_20148_());
        // Told after the removal, so the leaver does not get the member_left line.
        tellTeam(server, team, Component.m_237110_("message.bsp_core.team.member_left",
                player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), null);

        MinecraftForge.EVENT_BUS.post(new TeamEvent.Left(server, team.id, team.name,
                player.m_20148_(), TeamEvent.Left.Reason.LEFT));
        return Outcome.done("left", styled(team));
    }

    public static Outcome kick(ServerPlayer leader, UUID member)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");
        return kickNow(leader.f_8924_, team, member);
    }

    private static Outcome kickNow(MinecraftServer server, Team team, UUID member)
    {
        // Checked before removal, so a leader is never taken out of their own team this way.
        if (team.isLeader(member)) return Outcome.fail("cannot_remove_leader");

        Team.Member m = team.remove(member);
        // A non-member leaves the ledger and chat modes untouched.
        if (m == null) return Outcome.fail("not_member", nameOf(server, member));

        TeamLedger ledger = TeamLedger.get(server);
        ledger.left(member);
        ledger.changed();
        CHAT_ON.remove(member);
        Alliances.chatOff(member);

        ServerPlayer kicked = server.m_6846_().m_11259_(member);
        if (kicked != null) TeamChat.sendState(kicked);
        TeamSync.left(team, member);

        tell(server, member, Component.m_237110_("message.bsp_core.team.kicked", styled(team))
                .m_130940_(ChatFormatting.RED));
        // Told after the removal, so the kicked player hears only their own message.
        tellTeam(server, team, Component.m_237110_("message.bsp_core.team.member_kicked", m.name)
                .m_130940_(ChatFormatting.YELLOW), null);

        MinecraftForge.EVENT_BUS.post(new TeamEvent.Left(server, team.id, team.name,
                member, TeamEvent.Left.Reason.KICKED));
        return Outcome.done("removed", m.name);
    }

    // Leadership ------------------------------------------------------------------------------

    public static Outcome transfer(ServerPlayer leader, UUID member)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");
        return transferNow(leader.f_8924_, team, member);
    }

    private static Outcome transferNow(MinecraftServer server, Team team, UUID member)
    {
        Team.Member m = team.members().get(member);
        if (m == null) return Outcome.fail("not_member", nameOf(server, member));
        if (team.isLeader(member)) return Outcome.fail("already_leader", m.name);

        UUID previous = team.leader;
        // The previous leader stays on as an ordinary member.
        team.leader = member;
        TeamLedger.get(server).changed();
        TeamSync.written(team);

        tell(server, member, Component.m_237110_("message.bsp_core.team.lead_received",
                nameOf(server, previous), styled(team)).m_130940_(ChatFormatting.GREEN));
        // The new leader is left out because they got lead_received above.
        tellTeam(server, team, Component.m_237110_("message.bsp_core.team.lead_changed", m.name)
                .m_130940_(ChatFormatting.YELLOW), member);

        MinecraftForge.EVENT_BUS.post(new TeamEvent.LeaderChanged(server, team.id, team.name,
                previous, member));
        return Outcome.done("lead_given", m.name);
    }

    // Disbanding ------------------------------------------------------------------------------

    public static Outcome disband(ServerPlayer leader)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");
        return disbandNow(leader.f_8924_, team, leader.m_20148_());
    }

    /** Removes the team with its invites and chat modes, and tells its members. */
    private static Outcome disbandNow(MinecraftServer server, Team team, @Nullable UUID by)
    {
        // The alliance goes first, while the team is still in place.
        Alliances.teamGone(server, team);

        TeamLedger ledger = TeamLedger.get(server);
        // Member ids are copied before the ledger drops the team; the steps below still need them.
        List<UUID> members = new ArrayList<>(team.members().keySet());
        ledger.remove(team);

        // Invites to a team that is gone are dead.
        INVITES.values().removeIf(i ->
        {
            if (!i.teamId.equals(team.id)) return false;
            TeamPrompts.clear(server, i);
            return true;
        });

        CHAT_ON.removeAll(members);
        members.forEach(Alliances::chatOff);

        TeamSync.removed(team);

        Component line = Component.m_237110_("message.bsp_core.team.disbanded", styled(team))
                .m_130940_(ChatFormatting.YELLOW);
        for (UUID m : members)
        {
            // With no {@code by} (an admin disband) every member is told.
            if (!m.equals(by)) tell(server, m, line);
            ServerPlayer online = server.m_6846_().m_11259_(m);
            if (online != null) TeamChat.sendState(online);

            // One Left event per member, then a single Disbanded after them all.
            MinecraftForge.EVENT_BUS.post(new TeamEvent.Left(server, team.id, team.name,
                    m, TeamEvent.Left.Reason.DISBANDED));
        }

        MinecraftForge.EVENT_BUS.post(
                new TeamEvent.Disbanded(server, team.id, team.name, by));
        return Outcome.done("disbanded", styled(team));
    }

    // Renaming and recolouring ----------------------------------------------------------------

    public static Outcome rename(ServerPlayer leader, String name)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");
        return renameNow(leader.f_8924_, team, name);
    }

    private static Outcome renameNow(MinecraftServer server, Team team, String name)
    {
        Component bad = checkName(server, name, team);
        if (bad != null) return new Outcome(false, bad);

        team.name = clean(name);
        TeamLedger.get(server).changed();
        TeamSync.written(team);

        tellTeam(server, team, Component.m_237110_("message.bsp_core.team.renamed", styled(team))
                .m_130940_(ChatFormatting.YELLOW), null);
        return Outcome.done();
    }

    public static Outcome recolour(ServerPlayer leader, ChatFormatting colour)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");

        // Unlike create, which falls back to aqua, a bad colour here is refused.
        if (colour == null || !colour.m_126664_()) return Outcome.fail("bad_colour");

        team.colour = colour;
        TeamLedger.get(leader.f_8924_).changed();
        TeamSync.written(team);

        tellTeam(leader.f_8924_, team, Component.m_237110_("message.bsp_core.team.recoloured", styled(team))
                .m_130940_(ChatFormatting.YELLOW), null);
        return Outcome.done();
    }

    // The pinned note -------------------------------------------------------------------------

    /** The longest a pinned note may be. */
    private static final int NOTE_MAX = 200;

    public static Outcome pin(ServerPlayer leader, String text)
    {
        Team team = teamOf(leader.f_8924_, leader.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (!team.isLeader(leader.m_20148_())) return Outcome.fail("not_leader");

        String t = text.trim();
        // Measured after trimming; exactly 200 characters is allowed.
        if (t.length() > NOTE_MAX) return Outcome.fail("text_long", NOTE_MAX);

        // Empty clears it.
        team.pin(t.isEmpty() ? null
                : new Team.Note(t, leader.m_20148_(), leader.m_36316_().getName(), now()));
        TeamLedger.get(leader.f_8924_).changed();
        TeamSync.written(team);

        // The rest of the team hears about the change.
        tellTeam(leader.f_8924_, team, Component.m_237110_(
                t.isEmpty() ? "message.bsp_core.team.unpinned" : "message.bsp_core.team.pinned",
                leader.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), leader.m_20148_());
        return Outcome.done();
    }

    // The chat ---------------------------------------------------------------------------------

    /** The longest a chat message may be. */
    private static final int CHAT_MAX = 256;

    public static Outcome post(ServerPlayer player, String text)
    {
        MinecraftServer server = player.f_8924_;
        Team team = teamOf(server, player.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");

        String t = text.trim();
        if (t.isEmpty()) return Outcome.fail("text_empty");
        if (t.length() > CHAT_MAX) return Outcome.fail("text_long", CHAT_MAX);

        Team.Message m = team.post(player.m_20148_(), player.m_36316_().getName(), t,
                now(), BSPConfig.getOr(BSPConfig.TEAM_HISTORY_SIZE, 50));

        TeamLedger.get(server).changed();

        // The team hears it in real time; the history brings up anyone who was offline.
        TeamSync.posted(team, m);
        TeamSync.member(team, player.m_20148_());
        // Except is null, so the author also gets their own line.
        tellTeam(server, team, chatLine(team, m), null);

        return Outcome.done();
    }

    /** The line as it appears in the chat, in the team's colour. */
    public static Component chatLine(Team team, Team.Message m)
    {
        return Component.m_237110_("message.bsp_core.team.chat", m.authorName(), m.text())
                .m_130940_(team.colour);
    }

    public static void markRead(MinecraftServer server, UUID player)
    {
        Team team = teamOf(server, player);
        if (team != null)
        {
            team.markRead(player);
            // Saved and synced only when the player has a team; otherwise nothing happens.
            TeamLedger.get(server).changed();
            // Sync the member's read state.
            TeamSync.member(team, player);
        }
    }

    // Admin, straight from the table ----------------------------------------------------------

    public static Outcome adminDisband(MinecraftServer server, Team team)
    {
        return disbandNow(server, team, null);
    }

    public static Outcome adminKick(MinecraftServer server, UUID player)
    {
        Team team = teamOf(server, player);
        // A player without a team gets the same "not_member" answer as any non-member.
        if (team == null) return Outcome.fail("not_member", nameOf(server, player));
        // A lone leader's team is disbanded; a leader with members cannot be removed.
        if (team.isLeader(player))
            return team.size() == 1 ? disbandNow(server, team, null) : Outcome.fail("cannot_remove_leader");
        return kickNow(server, team, player);
    }

    public static Outcome adminRename(MinecraftServer server, Team team, String name)
    {
        return renameNow(server, team, name);
    }

    public static Outcome adminLead(MinecraftServer server, Team team, UUID member)
    {
        return transferNow(server, team, member);
    }

    // Teleporting to a teammate ----------------------------------------------------------------

    /**
     * A request to be taken to {@code target}. The move itself is left to whoever handles the posted
     * {@link TeamEvent.TeleportRequest}.
     */
    public static Outcome requestTeleport(ServerPlayer player, UUID target)
    {
        MinecraftServer server = player.f_8924_;
        Team team = teamOf(server, player.m_20148_());
        if (team == null) return Outcome.fail("not_in_team");
        if (player.m_20148_().equals(target)) return Outcome.fail("teleport_self");
        Team.Member m = team.members().get(target);
        if (m == null) return Outcome.fail("not_member", nameOf(server, target));

        // No teleporter registered means nobody could carry out the request, so no event is
        // posted.
        if (BspTeams.teleporter().isEmpty()) return Outcome.fail("no_teleport");

        boolean here = server.m_6846_().m_11259_(target) != null;
        // An empty server means the target is here. Otherwise it is the server recorded for the
        // member, and empty there means offline everywhere.
        String where = here ? "" : m.onlineServer;
        if (!here && where.isEmpty()) return Outcome.fail("teleport_offline", m.name);

        TeamEvent.TeleportRequest event = new TeamEvent.TeleportRequest(
                server, team.id, team.name, player, target, m.name, where);
        MinecraftForge.EVENT_BUS.post(event);
        // Only a handler that marks the event handled makes this a success.
        return event.isHandled() ? Outcome.done() : Outcome.fail("no_teleport");
    }

    // Chat mode --------------------------------------------------------------------------------

    public static boolean isChatOn(UUID player)
    {
        return CHAT_ON.contains(player);
    }

    /** @return whether team chat is on afterwards. */
    public static boolean toggleChat(MinecraftServer server, UUID player)
    {
        // Turning chat off works even for someone who has left their team.
        if (CHAT_ON.remove(player)) return false;
        if (teamOf(server, player) == null) return false; // a team mode for the teamless is just noise
        Alliances.chatOff(player); // two private channels is one too many
        CHAT_ON.add(player);
        return true;
    }

    static void chatOff(UUID player)
    {
        CHAT_ON.remove(player);
    }

    // Presence and expiry ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer p)
        {
            seen(p);
            TeamSync.online(p, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer p)
        {
            seen(p);
            CHAT_ON.remove(p.m_20148_());
            TeamSync.online(p, false);
        }
    }

    public static void seen(ServerPlayer p)
    {
        Team team = teamOf(p.f_8924_, p.m_20148_());
        if (team == null) return;
        Team.Member m = team.members().get(p.m_20148_());
        if (m == null) return;
        // Runs on login and logout, so seenMs holds the later of the two.
        m.seenMs = now();
        // Keeps the stored name up to date with the player's current one.
        m.name = p.m_36316_().getName();
        TeamLedger.get(p.f_8924_).changed();
        TeamSync.member(team, p.m_20148_());
    }

    // Invites are swept for expiry once every 20 ticks.
    private static int ticks;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Sweeps only at the end of a tick and only while invites exist. The counter moves only
        // then, so sweeps are every 20 ticks of time with invites out.
        if (event.phase != TickEvent.Phase.END || INVITES.isEmpty()) return;
        if (++ticks % 20 != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Skipped when no server is running.
        if (server != null) expireInvites(server, now());
    }

    /** The sweep behind {@link #onServerTick}, given the server and the time. */
    public static void expireInvites(MinecraftServer server, long nowMs)
    {
        List<Invite> gone = new ArrayList<>();
        INVITES.values().removeIf(invite ->
        {
            // Same boundary as pending(): expiresMs equal to now counts as expired.
            if (invite.expiresMs > nowMs) return false;
            gone.add(invite);
            return true;
        });

        // Prompts and messages are handled after removeIf, outside the map iteration. tell reaches
        // only players online here, so for a cross-server invite one side is never told.
        for (Invite i : gone)
        {
            TeamPrompts.clear(server, i);
            Team team = TeamLedger.get(server).team(i.teamId);
            Component name = team == null ? Component.m_237113_("?") : styled(team);
            tell(server, i.invitee, Component.m_237110_("message.bsp_core.team.invite_expired",
                    name).m_130940_(ChatFormatting.GRAY));
            tell(server, i.inviter, Component.m_237110_(
                    "message.bsp_core.team.invite_expired_inviter", i.inviteeName)
                            .m_130940_(ChatFormatting.GRAY));
        }
    }

    // Helpers ----------------------------------------------------------------------------------

    static long now()
    {
        return System.currentTimeMillis();
    }

    public static String nameOf(MinecraftServer server, UUID player)
    {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) return online.m_36316_().getName();

        // Fall back to the name the team remembers for them.
        Team team = teamOf(server, player);
        if (team != null)
        {
            Team.Member m = team.members().get(player);
            // A stored empty name is skipped, falling through to the bank's record.
            if (m != null && !m.name.isEmpty()) return m.name;
        }

        return Bank.nameOf(server, player);
    }

    private static void tell(MinecraftServer server, UUID player, Component message)
    {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // Players not online on this server get nothing; the message is not kept for later.
        if (online != null) online.m_5661_(message, false);
    }

    /** Tells every member of a team, optionally all but one. */
    public static void tellTeam(MinecraftServer server, Team team, Component message, @Nullable UUID except)
    {
        // With a null {@code except}, equals is always false and everyone is told.
        for (UUID m : team.members().keySet())
            if (!m.equals(except)) tell(server, m, message);
    }
}
