package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.network.TeamViewPacket;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.AllianceSync;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.TeamChat;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemOwner;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for team alliances:
 * <ul>
 *   <li>building an alliance - only a team's leader, consent, its size, and
 *       what every teammate sees</li>
 *   <li>the perks allies get at a totem - allies never upgrade, and a steal
 *       by an ally breaks the alliance and is slower</li>
 *   <li>ally chat - one board per alliance, read per player, and saved</li>
 *   <li>alliances read from the network</li>
 * </ul>
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class AllianceGameTests {

    /**
     * Every test runs in the template of this name and places its own blocks.
     */
    private static final String EMPTY = "empty";

    private static MinecraftServer server(net.minecraft.gametest.framework.GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    private static ServerPlayer survivor(net.minecraft.gametest.framework.GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    /** A name made from the prefix and the current time, cut to at most 16 characters. */
    private static String name(String prefix) {
        // The time part is at most six base-36 digits, or seven with a minus sign, since nanoTime
        // may be negative. "Turncoat" plus a space plus seven digits is exactly 16, so none of the
        // prefixes used here lose their time part to the cut.
        String n = prefix + " " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        return n.substring(0, Math.min(16, n.length()));
    }

    private static Team team(net.minecraft.gametest.framework.GameTestHelper h,
                             ServerPlayer leader, String prefix, ChatFormatting colour) {
        h.m_246336_(Teams.create(leader, name(prefix), colour).ok(), "a team for " + prefix);
        return Teams.teamOf(server(h), leader.m_20148_());
    }

    /** Makes an alliance with the leader's team and brings in the team of each other leader. */
    private static Alliance ally(net.minecraft.gametest.framework.GameTestHelper h,
                                 ServerPlayer leader, ServerPlayer... others) {
        MinecraftServer server = server(h);
        h.m_246336_(Alliances.create(leader, name("Pact")).ok(), "the alliance is made");
        for (ServerPlayer o : others) {
            Team t = Teams.teamOf(server, o.m_20148_());
            h.m_246336_(Alliances.invite(leader, t.id, o).ok(), "invited " + t.name);
            h.m_246336_(Alliances.accept(o).ok(), t.name + " accepts");
        }
        return Alliances.allianceOf(server, leader.m_20148_());
    }

    private static void disband(ServerPlayer... leaders) {
        for (ServerPlayer p : leaders) {
            // Leaders whose team is already gone are skipped, so every test can call this for all
            // its players at the end. This keeps teams from lasting into other tests on the same
            // server.
            if (Teams.teamOf(p.f_8924_, p.m_20148_()) != null) Teams.disband(p);
        }
    }

    // =====================================================================================
    //  building an alliance
    // =====================================================================================

    /**
     * Only a team's leader makes an alliance or invites to it, and only one invite to a
     * team at a time - once the other team's leader accepts, everyone in both teams is
     * allied and sees the alliance, without coordinates. Leaving a two-team alliance ends
     * it; disbanding a team does the same.
     */
    @GameTest(m_177046_ = EMPTY)
    public void alliance_is_made_joined_left_and_ended(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), a2 = survivor(h), b = survivor(h), c = survivor(h);
        team(h, a, "Ash", ChatFormatting.RED);
        h.m_246336_(Teams.invite(a, a2).ok() && Teams.accept(a2).ok(), "a2 joins a's team");
        Team tb = team(h, b, "Birch", ChatFormatting.AQUA);
        Team tc = team(h, c, "Cedar", ChatFormatting.GREEN);

        // only the leader makes one, and only one at a time
        h.m_277053_(Alliances.create(a2, name("Nope")).ok(), "only a team's leader makes an alliance");
        h.m_246336_(Alliances.create(a, name("Pact")).ok(), "the leader makes one");
        h.m_277053_(Alliances.create(a, name("Twice")).ok(), "one alliance at a time");
        Alliance al = Alliances.allianceOf(server, a2.m_20148_());
        // A fresh alliance holds only its creator's team, and a2, a plain member, already finds it
        // through that team.
        h.m_246336_(al != null && al.size() == 1, "the team is in it alone");

        // only the leader invites, only with the other leader online, one at a time
        h.m_277053_(Alliances.invite(a2, tb.id, b).ok(), "a member does not invite");
        // A null leader stands for the other leader not being online, and the invite must fail.
        h.m_277053_(Alliances.invite(a, tb.id, null).ok(), "an invite needs the other leader online");
        h.m_246336_(Alliances.invite(a, tb.id, b).ok(), "the leader invites Birch");
        h.m_246336_(Alliances.pending(tb.id).isPresent(), "the invite waits for Birch");
        // A second invite to Birch while the first is still waiting must fail.
        h.m_277053_(Alliances.invite(a, tb.id, b).ok(), "one invite to a team at a time");

        h.m_246336_(Alliances.accept(b).ok(), "Birch's leader accepts");
        h.m_246336_(Alliances.allied(server, a2.m_20148_(), b.m_20148_())
                && Alliances.allied(server, b.m_20148_(), a.m_20148_()),
                "everyone in the two teams is allied");
        // Members of one team count as teammates, never as allies of each other.
        h.m_277053_(Alliances.allied(server, a.m_20148_(), a2.m_20148_()), "teammates are not allies");
        h.m_277053_(Alliances.allied(server, a.m_20148_(), c.m_20148_()), "an outsider is not an ally");
        h.m_246336_(Alliances.allies(server, b.m_20148_()).containsAll(List.of(a.m_20148_(), a2.m_20148_())),
                "b's allies are a's team");
        h.m_246336_(BspTeams.allianceOf(server, a2.m_20148_()).map(x -> x.teams().size() == 2).orElse(false),
                "the api sees it");

        // what a member sees of the alliance
        TeamViewPacket view = TeamViewPacket.of(b, false);
        // b is its own team's leader, so its view reports leader() as true.
        h.m_246336_(view.alliance().has() && view.alliance().leader() && view.alliance().teams().size() == 2,
                "b's view shows the alliance");
        TeamViewPacket.AllyTeam other = view.alliance().teams().stream()
                .filter(t -> !t.mine()).findFirst().orElseThrow();
        // The other team is a and a2. No ally entry may carry coordinates.
        h.m_246336_(other.players().size() == 2 && other.players().stream().noneMatch(TeamViewPacket.Ally::hasPos),
                "a's two players, no coordinates");
        h.m_246336_(view.alliance().candidates().stream().anyMatch(x -> x.id().equals(tc.id)),
                "Cedar may be invited");

        // the view survives encode and decode
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        TeamViewPacket.encode(view, buf);
        // This relies on the decoded packet comparing equal, field by field, to the one encoded.
        h.m_246336_(TeamViewPacket.decode(buf).equals(view), "encode and decode agree");

        // leaving a two-team alliance ends it
        h.m_246336_(Alliances.leave(b).ok(), "Birch leaves");
        h.m_277053_(Alliances.allied(server, a.m_20148_(), b.m_20148_()), "no longer allies");
        // `al` was read before Birch left, and its id must now be unknown to the ledger. A
        // two-team alliance does not survive with one team.
        h.m_246336_(AllianceLedger.get(server).alliance(al.id) == null, "one team left: the alliance ended");

        // disbanding a team ends its alliance too
        ally(h, a, b);
        Alliance again = Alliances.allianceOf(server, a.m_20148_());
        // The disband is checked straight away. Later, the disband helper skips b because it has
        // no team left.
        h.m_246336_(Teams.disband(b).ok(), "Birch disbands");
        h.m_246336_(AllianceLedger.get(server).alliance(again.id) == null
                && Alliances.allianceOf(server, a.m_20148_()) == null, "and the alliance ended with it");
        disband(a, b, c);
        h.m_177412_();
    }

    /** The alliance holds at most maxTeams teams, waiting invites included. */
    @GameTest(m_177046_ = EMPTY)
    public void alliance_is_full_at_its_size(GameTestHelper h) {
        MinecraftServer server = server(h);
        int max = Alliances.maxTeams();
        // This makes one leader more than the alliance can hold, so that a team is left over to
        // test the limit.
        ServerPlayer[] leaders = new ServerPlayer[max + 1];
        for (int i = 0; i <= max; i++) {
            leaders[i] = survivor(h);
            team(h, leaders[i], "Full" + i, ChatFormatting.GOLD);
        }
        h.m_246336_(Alliances.create(leaders[0], name("Full")).ok(), "made");
        // The creator's own seat plus maxTeams - 1 waiting invites fill the alliance. With
        // maxTeams 4 that is one seat and three invites, so leaders[max], the fifth team, is
        // refused below before anyone has accepted.
        for (int i = 1; i < max; i++) {
            Team t = Teams.teamOf(server, leaders[i].m_20148_());
            h.m_246336_(Alliances.invite(leaders[0], t.id, leaders[i]).ok(), "invite " + i);
        }
        Team last = Teams.teamOf(server, leaders[max].m_20148_());
        h.m_277053_(Alliances.invite(leaders[0], last.id, leaders[max]).ok(),
                "waiting invites hold the free places");
        for (int i = 1; i < max; i++) {
            h.m_246336_(Alliances.accept(leaders[i]).ok(), "accepts " + i);
        }
        h.m_246336_(Alliances.allianceOf(server, leaders[0].m_20148_()).size() == max, "full");
        // The alliance now holds maxTeams teams, so any further invite must fail.
        h.m_277053_(Alliances.invite(leaders[1], last.id, leaders[max]).ok(),
                "a full alliance takes no more");
        disband(leaders);
        h.m_177412_();
    }

    // =====================================================================================
    //  the totem and the perks
    // =====================================================================================

    /**
     * An ally starts with nothing at a totem. The owning team's leader then decides,
     * perk by perk, what allies get. Allies never upgrade or change settings, and the
     * client is told what each of them gets.
     */
    @GameTest(m_177046_ = EMPTY)
    public void allies_get_only_the_perks_their_team_gives(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), a2 = survivor(h), b = survivor(h);
        team(h, a, "Owner", ChatFormatting.RED);
        h.m_246336_(Teams.invite(a, a2).ok() && Teams.accept(a2).ok(), "a2 joins a's team");
        team(h, b, "Guest", ChatFormatting.BLUE);

        BlockPos pos = new BlockPos(6, 1, 6);
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity totem = (ShatterTotemBlockEntity) h.m_177347_(pos);
        totem.setOwner(new TotemOwner(a.m_20148_(), a.m_36316_().getName()));

        ally(h, a, b);

        // an ally starts with nothing - not even the machines
        int[] flags = { 1, 2, 4, 8, 16 };
        // Flag 1 is upgrades, 4 the ward, 8 the machines and 16 the cloak, as the checks below
        // show. An ally must hold none of the five before the leader grants anything.
        for (int f : flags) h.m_277053_(totem.hasAccess(b.m_20148_(), f), "an ally starts with no flag " + f);
        h.m_277053_(totem.seesThroughCloak(b), "nor sees through the cloak");

        // only the leader sets perks, and upgrading is not one of them
        h.m_277053_(Alliances.setPerk(a2, 16, true).ok(), "a member does not set the perks");
        // Flag 1 is refused even for the leader, so no ally can ever be given upgrades.
        h.m_277053_(Alliances.setPerk(a, 1, true).ok(), "upgrades is no perk");

        h.m_246336_(Alliances.setPerk(a, 16, true).ok(), "the leader lets allies see through the cloaks");
        h.m_246336_(totem.seesThroughCloak(b) && !totem.hasAccess(b.m_20148_(), 8),
                "b sees through, without the machines");

        // perks are per team: what a gives b says NOTHING about what b's own team gives a
        h.m_277053_(Alliances.perksFor(server, b.m_20148_(), a.m_20148_()) != 0,
                "what a's team gives says nothing of what b's team gives");

        h.m_246336_(Alliances.setPerk(a, 8, true).ok() && Alliances.setPerk(a, 4, true).ok(),
                "machines and ward too");
        PlasmaAccess acc = PlasmaAccess.of(totem);
        h.m_246336_(acc.users.contains(b.m_20148_()) && acc.wardSafe.contains(b.m_20148_()),
                "the machines and the ward let b in");
        // but not the settings, and the alarm still sees them
        h.m_277053_(acc.editors.contains(b.m_20148_()) || acc.alarmSafe.contains(b.m_20148_()),
                "but b changes no settings and the alarm still sees them");
        // hasAccess with flag 1 and mayUpgrade must both stay false even after every other perk is
        // given.
        h.m_277053_(totem.hasAccess(b.m_20148_(), 1) || totem.mayUpgrade(b), "an ally never upgrades");

        // the update tag lists the perks of each ally
        ListTag allies = totem.m_5995_().m_128437_("Allies", 10);
        // Tag type 10 is a compound in NBT, one per ally. 16 | 8 | 4 is 28, the cloak, machines
        // and ward perks set above.
        h.m_246336_(allies.size() == 1 && allies.m_128728_(0).m_128451_("Perks") == (16 | 8 | 4),
                "the client is told what each ally gets");

        // and it is withdrawn as soon as their team takes a perk back
        h.m_246336_(Alliances.setPerk(a, 16, false).ok() && !totem.seesThroughCloak(b),
                "taking a perk back works at once");

        // Leaving the alliance clears every perk at once, including those the owner never took
        // back.
        h.m_246336_(Alliances.leave(b).ok() && totem.allyPerks(b.m_20148_()) == 0
                && !totem.hasAccess(b.m_20148_(), 8), "out of the alliance, nothing is left");

        h.m_177245_(pos, Blocks.f_50016_);
        disband(a, b);
        h.m_177412_();
    }

    /**
     * A steal on an ally takes longer and puts the thief's team out of the alliance,
     * while the other two teams stay allied. The thief's team then waits before it can
     * be invited back.
     */
    @GameTest(m_177046_ = EMPTY)
    public void an_ally_steal_breaks_the_alliance_and_takes_longer(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h);
        Team ta = team(h, a, "Vault", ChatFormatting.RED);
        Team tb = team(h, b, "Thief", ChatFormatting.DARK_PURPLE);
        Team tc = team(h, c, "Third", ChatFormatting.GREEN);

        BlockPos pos = new BlockPos(6, 1, 6);
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity totem = (ShatterTotemBlockEntity) h.m_177347_(pos);
        totem.setOwner(new TotemOwner(a.m_20148_(), a.m_36316_().getName()));

        Alliance al = ally(h, a, b, c);
        h.m_246336_(Alliances.setPerk(a, 16, true).ok(), "Vault shows its base to its allies");

        BlockPos at = h.m_177449_(pos);
        // b stands two blocks east of the totem's block, at a block centre, when the steal is
        // started.
        b.m_6034_(at.m_123341_() + 2.5, at.m_123342_(), at.m_123343_() + 0.5);

        // The steal time is STEAL_SECONDS held between MIN_STEAL_SECONDS and MAX_STEAL_SECONDS.
        // With 30, 120 and 200 the base is 120, and a break multiplier of 1.5 then makes 180 s.
        int base = Math.max(BSPConfig.MIN_STEAL_SECONDS.get(), Math.min(BSPConfig.MAX_STEAL_SECONDS.get(),
                BSPConfig.STEAL_SECONDS.get()));
        totem.tryStartSteal(b);
        h.m_246336_(totem.getSteal().isPresent(), "the steal goes ahead");
        // Math.round comes before the int cast, so 1.5 × 45 gives 68, not 67. The check after this
        // multiplies by 20 because totalTicks counts game ticks at 20 per second, so 180 s must
        // equal 3600 ticks.
        int expected = (int) Math.round(base * Alliances.breakStealMultiplier());
        h.m_246336_(totem.getSteal().get().totalTicks() == expected * 20,
                "an ally's steal takes longer: " + expected + " s, not " + base);

        // the thief's team is out, the other two stay allied
        h.m_277053_(Alliances.allied(server, a.m_20148_(), b.m_20148_())
                || Alliances.allied(server, c.m_20148_(), b.m_20148_()), "the thief's team is out");
        h.m_246336_(Alliances.allied(server, a.m_20148_(), c.m_20148_())
                && AllianceLedger.get(server).alliance(al.id).size() == 2,
                "the other two stay allied");
        // The thief's perks are dropped when the steal starts, not when it ends.
        h.m_246336_(totem.allyPerks(b.m_20148_()) == 0 && !totem.seesThroughCloak(b),
                "the thief's perks stopped at once");

        // A wait exists only when ALLIANCE_BREAK_HOURS is above zero. With 0 hours the broken team
        // may be invited back at once, so nothing is checked.
        if (BSPConfig.ALLIANCE_BREAK_HOURS.get() > 0) {
            long now = System.currentTimeMillis();
            // the broken team waits towards every team it left
            h.m_246336_(AllianceLedger.get(server).waitUntil(tb.id, ta.id, now) > now
                    && AllianceLedger.get(server).waitUntil(tb.id, tc.id, now) > now,
                    "the thief's team waits");
            // and cannot be invited back until then
            h.m_277053_(Alliances.invite(a, tb.id, b).ok(), "so it cannot be invited back");
        }

        // a steal by a former ally carries nothing of the alliance
        h.m_246336_(Alliances.stealSeconds(server, a.m_20148_(), b.m_20148_(), 300) == 300,
                "a steal by a former ally is an ordinary one");

        h.m_177245_(pos, Blocks.f_50016_);
        // b's team was put out by the steal, so a and c remain. c leaving brings it down to one
        // team, which ends the alliance.
        h.m_246336_(Alliances.leave(c).ok() && AllianceLedger.get(server).alliance(al.id) == null,
                "two teams down to one: it ends");
        disband(a, b, c);
        h.m_177412_();
    }

    // =====================================================================================
    //  ally chat
    // =====================================================================================

    /**
     * The board is one per alliance: what is said in the ally channel is posted there
     * with the speaker's team, each player's read position is kept per player, and ally
     * chat and team chat are never on at once. The board survives a save.
     */
    @GameTest(m_177046_ = EMPTY)
    public void ally_chat_goes_to_the_alliance_board(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h);
        team(h, a, "Loud", ChatFormatting.YELLOW);
        team(h, b, "Quiet", ChatFormatting.GRAY);
        team(h, c, "Alone", ChatFormatting.WHITE);
        Alliance al = ally(h, a, b);

        // with no channel on, chat goes to everyone
        h.m_277053_(TeamChat.take(b, "to everyone"), "with no channel on, chat goes to everyone");

        h.m_246336_(Teams.toggleChat(server, b.m_20148_()), "team chat on");
        // Turning ally chat on must switch team chat off, as the two channels are never on
        // together.
        h.m_246336_(Alliances.toggleChat(server, b.m_20148_()) && !Teams.isChatOn(b.m_20148_()),
                "ally chat on turns team chat off");
        // While ally chat is on, take consumes the line, so it is not sent to everyone.
        h.m_246336_(TeamChat.take(b, "meet at spawn"), "the line is taken for the alliance");
        Alliance.Message m = al.messages().get(al.messages().size() - 1);
        h.m_246336_(m.text().equals("meet at spawn")
                && m.teamName().equals(Teams.teamOf(server, b.m_20148_()).name),
                "on the board with the speaker's team");
        // The author's own read position moves past its message. Only the other team's players see
        // it as new.
        h.m_246336_(al.unread(a.m_20148_()) == 1 && al.unread(b.m_20148_()) == 0,
                "new for a, read by its author");

        Alliances.markRead(server, a.m_20148_());
        h.m_246336_(al.unread(a.m_20148_()) == 0, "marked read");

        // someone in NO alliance has no board, so posting fails
        h.m_277053_(Alliances.post(c, "hello").ok(), "someone in no alliance has no board");

        // back to team chat closes ally chat - never both at once
        h.m_246336_(Teams.toggleChat(server, b.m_20148_()) && !Alliances.isChatOn(b.m_20148_()),
                "team chat on turns ally chat off");
        h.m_246336_(Alliances.toggleChat(server, b.m_20148_()), "ally chat on again");

        // leaving the alliance switches it off
        h.m_246336_(Alliances.leave(b).ok() && !Alliances.isChatOn(b.m_20148_()),
                "leaving the alliance switches it off");

        // the board and every read position survive a save
        Alliance copy = Alliance.load(al.save());
        // The check compares message count and a's read position across a save and load, so both
        // must be written out.
        h.m_246336_(copy.messages().size() == al.messages().size()
                && copy.readSeq(a.m_20148_()) == al.readSeq(a.m_20148_()), "saved and loaded whole");

        disband(a, b, c);
        h.m_177412_();
    }

    // =====================================================================================
    //  the network snapshot
    // =====================================================================================

    /**
     * An alliance read from the network replaces the local copy. A full read keeps an
     * alliance changed here a moment ago; an alliance read as ended is removed.
     */
    @GameTest(m_177046_ = EMPTY)
    public void alliance_read_from_the_network_replaces_the_local_copy(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h);
        team(h, a, "Here", ChatFormatting.AQUA);
        Team tb = team(h, b, "There", ChatFormatting.LIGHT_PURPLE);

        h.m_246336_(Alliances.create(a, name("Net")).ok(), "made here");
        Alliance local = Alliances.allianceOf(server, a.m_20148_());

        // an external snapshot of the same alliance with b's team in it
        Alliance fresh = Alliance.load(local.save());
        // The snapshot is a loaded copy of the local alliance. Changing it leaves `local` as it
        // was until the read is applied.
        fresh.teams().put(tb.id, new Alliance.Seat(System.currentTimeMillis(), 0b10000, true));

        AllianceSync.apply(server, List.of(fresh), fresh.id, null);
        h.m_246336_(Alliances.allied(server, a.m_20148_(), b.m_20148_()),
                "the copy read takes b's team in");
        // b is the giver here, so this reads the 0b10000 placed in b's seat on line 401, not
        // anything a's team set.
        h.m_246336_(Alliances.perksFor(server, b.m_20148_(), a.m_20148_()) == 0b10000,
                "with the perks it gives");

        // a full read without it
        AllianceSync.apply(server, List.of(), null, List.of());
        // A full read that lacks an alliance changed here a moment ago must keep it. Otherwise a
        // snapshot taken before the change would wipe it.
        h.m_246336_(AllianceLedger.get(server).alliance(fresh.id) != null,
                "a full read keeps an alliance changed here a moment ago");

        // read as ended, it is removed
        List<Alliance> other = List.of();
        // An empty list together with the alliance's id means the alliance was read as ended, not
        // merely left out.
        AllianceSync.apply(server, other, fresh.id, null);
        h.m_246336_(AllianceLedger.get(server).alliance(fresh.id) == null
                && !Alliances.allied(server, a.m_20148_(), b.m_20148_()), "ended elsewhere, gone here");

        disband(a, b);
        h.m_177412_();
    }

    /**
     * A stale read never undoes a change made here: it neither puts back a team that
     * left, nor keeps a team in an alliance it has been read into another one from.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_stale_read_never_undoes_a_change_made_here(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h);
        Team ta = team(h, a, "Fresh", ChatFormatting.AQUA);
        Team tb = team(h, b, "Stale", ChatFormatting.RED);
        Team tc = team(h, c, "Other", ChatFormatting.GREEN);
        Alliance al = ally(h, a, b, c);

        // a copy saved while b's team was still in...
        Alliance before = Alliance.load(al.save());

        // ...but by now b's team has set a perk and left here
        h.m_246336_(Alliances.setPerk(b, 0b10000, true).ok() && Alliances.leave(b).ok(),
                "b's team leaves here");

        // The read is announced for this alliance first. The stale copy then arrives with b's team
        // still seated and must not bring it back, nor its cloak perk.
        AllianceSync.expectOwnRead(al.id);
        AllianceSync.apply(server, List.of(before), al.id, List.of(), false, false);
        h.m_277053_(Alliances.allied(server, a.m_20148_(), b.m_20148_()),
                "the stale copy does not put b's team back, perks and all");

        // a read of the own copy applies
        Alliance after = Alliance.load(AllianceLedger.get(server).alliance(al.id).save());
        AllianceSync.apply(server, List.of(after), al.id, List.of(), true, false);
        h.m_246336_(Alliances.allied(server, a.m_20148_(), c.m_20148_())
                && !Alliances.allied(server, a.m_20148_(), b.m_20148_()),
                "the own read applies");

        // a read that puts b's team into the first alliance while it has its own here
        h.m_246336_(Alliances.create(b, name("Second")).ok(), "b's team makes its own alliance");
        Alliance second = Alliances.allianceOf(server, b.m_20148_());
        Alliance moved = Alliance.load(after.save());
        // The seat put here is for b's team, which by now heads `second` locally. Applying this
        // must take it out of `second`, because a team sits in one alliance only.
        moved.teams().put(tb.id, new Alliance.Seat(System.currentTimeMillis(), 0, false));
        AllianceSync.apply(server, List.of(moved), moved.id, List.of(), true, false);
        // `second` is the object held before the read. The check relies on the read changing that
        // same object rather than a new copy.
        h.m_277053_(second.has(tb.id), "b's team is out of the alliance it was in here");
        h.m_246336_(Alliances.allied(server, b.m_20148_(), a.m_20148_())
                && Alliances.allied(server, a.m_20148_(), b.m_20148_()), "and allied both ways in the new one");

        // an alliance read without teams is dropped
        Alliance empty = new Alliance(second.id, second.name, second.createdMs);
        AllianceSync.apply(server, List.of(empty), empty.id, List.of(), true, false);
        h.m_246336_(AllianceLedger.get(server).alliance(empty.id) == null, "a teamless alliance is dropped");

        h.m_246336_(ta != null && tc != null, "teams made");
        disband(a, b, c);
        h.m_177412_();
    }

    /**
     * A break in a two-team alliance ends it, and the ally chat of the team left behind
     * is switched off.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_break_in_a_two_team_alliance_ends_it(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h);
        team(h, a, "Pair", ChatFormatting.GOLD);
        team(h, b, "Turncoat", ChatFormatting.DARK_RED);
        Alliance al = ally(h, a, b);

        // a is using the ally channel when b's team breaks
        h.m_246336_(Alliances.toggleChat(server, a.m_20148_()), "a talks to the alliance");

        h.m_246336_(Alliances.breakBySteal(server, b.m_20148_(), b.m_36316_().getName(),
                a.m_20148_(), a.m_36316_().getName()), "b's steal breaks it");
        h.m_246336_(AllianceLedger.get(server).alliance(al.id) == null, "one team left: the alliance ended");
        // The chat of the team left behind is switched off when its alliance ends, not only for
        // the team that broke it.
        h.m_277053_(Alliances.isChatOn(a.m_20148_()), "and the ally chat of the team left behind is off");

        // a second steal breaks nothing - there is nothing left to break
        h.m_277053_(Alliances.breakBySteal(server, b.m_20148_(), b.m_36316_().getName(),
                a.m_20148_(), a.m_36316_().getName()), "a second steal breaks nothing");

        disband(a, b);
        h.m_177412_();
    }

    /**
     * After a team leaves, a steal either way between it and the teams it left still
     * counts as one on an ally for a while: it takes longer and the team waits as after
     * a break. The others stay allied, and an admin's dissolve clears the records.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_steal_soon_after_leaving_still_breaks_the_alliance(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h), b = survivor(h), c = survivor(h);
        Team ta = team(h, a, "Stays", ChatFormatting.BLUE);
        Team tb = team(h, b, "Leaves", ChatFormatting.DARK_RED);
        Team tc = team(h, c, "Watches", ChatFormatting.GREEN);
        Alliance al = ally(h, a, b, c);

        h.m_246336_(Alliances.leave(b).ok(), "b's leader takes the team out");
        h.m_277053_(Alliances.allied(server, a.m_20148_(), b.m_20148_()), "no longer allies");

        // With no hours after leaving, nothing marks the parted teams. The teams are disbanded
        // before the early return so they do not carry over into later tests.
        if (BSPConfig.ALLIANCE_LEFT_HOURS.get() <= 0) {
            // with no time after leaving configured, leaving frees the team at once
            h.m_277053_(Alliances.stealBreaks(server, a.m_20148_(), b.m_20148_()),
                    "with leftStealHours 0, leaving frees the team");
            disband(a, b, c);
            h.m_177412_();
            return;
        }

        // every steal between the parted teams still counts as one on an ally
        h.m_246336_(Alliances.stealBreaks(server, a.m_20148_(), b.m_20148_())
                && Alliances.stealBreaks(server, c.m_20148_(), b.m_20148_())
                && Alliances.stealBreaks(server, b.m_20148_(), a.m_20148_()),
                "a steal either way between the parted teams still counts");

        BlockPos pos = new BlockPos(6, 1, 6);
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity totem = (ShatterTotemBlockEntity) h.m_177347_(pos);
        totem.setOwner(new TotemOwner(a.m_20148_(), a.m_36316_().getName()));
        BlockPos at = h.m_177449_(pos);
        b.m_6034_(at.m_123341_() + 2.5, at.m_123342_(), at.m_123343_() + 0.5);

        int base = Math.max(BSPConfig.MIN_STEAL_SECONDS.get(), Math.min(BSPConfig.MAX_STEAL_SECONDS.get(),
                BSPConfig.STEAL_SECONDS.get()));
        totem.tryStartSteal(b);
        // The same rounding as in the steal on an ally applies here. A team that left within
        // ALLIANCE_LEFT_HOURS is timed exactly as if it were still allied.
        int expected = (int) Math.round(base * Alliances.breakStealMultiplier());
        h.m_246336_(totem.getSteal().isPresent() && totem.getSteal().get().totalTicks() == expected * 20,
                "the steal takes the longer time: " + expected + " s");

        // the team waits as after a break
        long now = System.currentTimeMillis();
        if (BSPConfig.ALLIANCE_BREAK_HOURS.get() > 0) {
            h.m_246336_(AllianceLedger.get(server).waitUntil(tb.id, ta.id, now) > now
                    && AllianceLedger.get(server).waitUntil(tb.id, tc.id, now) > now,
                    "the team waits as after a break, towards every team it left");
        }

        // the records are used up: the next steal of any of them is an ordinary one
        h.m_277053_(Alliances.stealBreaks(server, c.m_20148_(), b.m_20148_()),
                "the records are used up: the next steal is an ordinary one");

        // through it all, the others stayed allied
        h.m_246336_(Alliances.allied(server, a.m_20148_(), c.m_20148_())
                && AllianceLedger.get(server).alliance(al.id).size() == 2, "the others stay allied");

        h.m_177245_(pos, Blocks.f_50016_);

        // an admin's dissolve clears every record of the alliance
        Alliance left = Alliances.allianceOf(server, a.m_20148_());
        // After the dissolve, not even the remaining pair a and c carries a record that would make
        // a steal a break.
        h.m_246336_(Alliances.adminDissolve(server, left).ok() && !Alliances.stealBreaks(
                server, a.m_20148_(), c.m_20148_()), "an admin's dissolve frees everyone");
        disband(a, b, c);
        h.m_177412_();
    }
}
