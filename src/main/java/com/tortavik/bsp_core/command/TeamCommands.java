/*
 * Builds the command trees for teams and alliances. There is an admin tree for inspecting and
 * repairing them, player accept/decline pairs for team and alliance invitations, and the /t and /a
 * chat lines. Handlers look teams and alliances up by name in TeamLedger or AllianceLedger for the
 * current server. They leave rule checks to Teams and Alliances, which answer with an Outcome;
 * that Outcome becomes a chat reply and a 1 or 0 result. The helpers team and player send their
 * own error and return null, so callers only need to return 0; report shapes every admin reply
 * from an Outcome.
 */
package com.tortavik.bsp_core.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.TeamActions;
import com.tortavik.bsp_core.team.TeamLedger;
import com.tortavik.bsp_core.team.Teams;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code team}: player teams.  A player's consent is the {@code /bspteam accept|decline} pair,
 * and their team talk is {@code /t}; an admin gets a roster, a disband, a kick, a rename and the
 * power to pass the lead, plus the alliance list and dissolving an alliance.
 */
public final class TeamCommands {
    private TeamCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Entry needs either permission level 2 or admin status as a player; either one is enough,
        // unlike the season branch, which needs both.
        return Commands.m_82127_("team")
            .requires(src -> src.m_6761_(2) || (src.m_81373_() instanceof ServerPlayer p && Admins.isAdmin(p)))
            .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
            .then(Commands.m_82127_("info")
                .then(Commands.m_82129_("team", StringArgumentType.string()).executes(ctx -> info(ctx))))
            .then(Commands.m_82127_("disband")
                .then(Commands.m_82129_("team", StringArgumentType.string()).executes(ctx -> disband(ctx))))
            .then(Commands.m_82127_("kick")
                .then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> kick(ctx))))
            .then(Commands.m_82127_("rename")
                .then(Commands.m_82129_("team", StringArgumentType.string())
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> rename(ctx)))))
            .then(Commands.m_82127_("lead")
                .then(Commands.m_82129_("team", StringArgumentType.string())
                    .then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> lead(ctx)))))
            // Alliances: the list, and dissolving one.  The rules and refusals sit in {@link Alliances}.
            .then(Commands.m_82127_("alliances").executes(ctx -> alliances(ctx.getSource())))
            .then(Commands.m_82127_("dissolve")
                .then(Commands.m_82129_("alliance", StringArgumentType.string()).executes(ctx -> dissolve(ctx))));
    }

    /** {@code /bspally accept|decline}: the answer to an alliance invitation. */
    public static LiteralArgumentBuilder<CommandSourceStack> allyTree() {
        return Commands.m_82127_("bspally")
            .then(Commands.m_82127_("accept").executes(ctx -> allyAnswer(ctx.getSource(), true)))
            .then(Commands.m_82127_("decline").executes(ctx -> allyAnswer(ctx.getSource(), false)));
    }

    /** {@code /a <text>}: a line to the player's alliance. */
    public static LiteralArgumentBuilder<CommandSourceStack> allyChatTree() {
        // Non-player sources are refused. The Outcome's message, when there is one, goes only to
        // the sender, and the result follows out.ok().
        return Commands.m_82127_("a").then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(ctx -> {
            if (!(ctx.getSource().m_81373_() instanceof ServerPlayer p)) {
                ctx.getSource().m_81352_(Component.m_237113_("Players only."));
                return 0;
            }
            Teams.Outcome out = Alliances.post(p, StringArgumentType.getString(ctx, "message"));
            if (out.message() != null) p.m_5661_(out.message(), false);
            return out.ok() ? 1 : 0;
        }));
    }

    /**
     * This mirrors answer but routes the reply to Alliances.
     */
    private static int allyAnswer(CommandSourceStack src, boolean accept) {
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        Teams.Outcome out = accept ? Alliances.accept(p) : Alliances.decline(p);
        if (out.message() != null) p.m_5661_(out.message(), false);
        // TeamActions.send is called with false whether or not the answer succeeded.
        TeamActions.send(p, false);
        return out.ok() ? 1 : 0;
    }

    private static int alliances(CommandSourceStack src) {
        Collection<Alliance> all = AllianceLedger.get(src.m_81377_()).all();
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No alliances yet."), false);
            // An empty ledger returns 0. Otherwise the result is the number of alliances listed.
            return 0;
        }
        for (Alliance a : all) {
            StringBuilder line = new StringBuilder(a.name + ": ");
            boolean first = true;
            // Member teams are keyed by UUID. A team id that TeamLedger no longer knows is printed
            // as its raw UUID instead of being skipped.
            for (UUID t : a.teams().keySet()) {
                Team team = TeamLedger.get(src.m_81377_()).team(t);
                // The first flag leaves the separator off the first entry. For example, teams A
                // and B give "Name: A, B".
                line.append(first ? "" : ", ").append(team == null ? t.toString() : team.name);
                first = false;
            }
            String text = line.toString();
            src.m_288197_(() -> Component.m_237113_(text), false);
        }
        return all.size();
    }

    private static int dissolve(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "alliance");
        Alliance a = AllianceLedger.get(ctx.getSource().m_81377_()).byName(name);
        if (a == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No alliance called " + name + "."));
            return 0;
        }
        // The success text uses the alliance's stored name, not the text typed.
        return report(ctx.getSource(), Alliances.adminDissolve(ctx.getSource().m_81377_(), a),
                "Ended " + a.name + ".");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> playerTree() {
        return Commands.m_82127_("bspteam")
            .then(Commands.m_82127_("accept").executes(ctx -> answer(ctx.getSource(), true)))
            .then(Commands.m_82127_("decline").executes(ctx -> answer(ctx.getSource(), false)));
    }

    /** {@code /t <text>}: speak to your team, not the world. */
    public static LiteralArgumentBuilder<CommandSourceStack> chatTree() {
        // This works the same way as /a, but posts through Teams to the sender's team.
        return Commands.m_82127_("t").then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(ctx -> {
            if (!(ctx.getSource().m_81373_() instanceof ServerPlayer p)) {
                ctx.getSource().m_81352_(Component.m_237113_("Players only."));
                return 0;
            }
            Teams.Outcome out = Teams.post(p, StringArgumentType.getString(ctx, "message"));
            if (out.message() != null) p.m_5661_(out.message(), false);
            return out.ok() ? 1 : 0;
        }));
    }

    // ------------------------------------------------------------------
    //  CONSENT
    // ------------------------------------------------------------------

    private static int answer(CommandSourceStack src, boolean accept) {
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        Teams.Outcome out = accept ? Teams.accept(p) : Teams.decline(p);
        if (out.message() != null) p.m_5661_(out.message(), false);
        TeamActions.send(p, false);
        return out.ok() ? 1 : 0;
    }

    // ------------------------------------------------------------------
    //  MENDING
    // ------------------------------------------------------------------

    private static int list(CommandSourceStack src) {
        Collection<Team> all = TeamLedger.get(src.m_81377_()).all();
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No teams yet."), false);
            return 0;
        }
        for (Team t : all) {
            // Each team prints one line showing its size against Teams.maxMembers() and its
            // leader's name from Teams.nameOf.
            String line = t.name + " (" + t.colour.m_126666_() + "): " + t.size()
                    + " of " + Teams.maxMembers() + ", leader "
                    + Teams.nameOf(src.m_81377_(), t.leader);
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return all.size();
    }

    @Nullable
    private static Team team(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "team");
        // Reports the error itself when no team matches, so callers return 0 without a message of
        // their own.
        Team t = TeamLedger.get(ctx.getSource().m_81377_()).byName(name);
        if (t == null) ctx.getSource().m_81352_(Component.m_237113_("No team called " + name + "."));
        return t;
    }

    /** The player a kick or a passing of the lead names: an online player by that name, else a
     *  team member with that name, else null. */
    @Nullable
    private static UUID player(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().m_81377_();
        // An online player with that name wins. Otherwise the first team member whose stored name
        // matches, ignoring case, is taken in the ledger's iteration order.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return online.m_20148_();
        for (Team t : TeamLedger.get(server).all()) {
            for (var e : t.members().entrySet()) {
                if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
            }
        }
        ctx.getSource().m_81352_(Component.m_237113_("No player called " + name + " is online or in a team."));
        return null;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        Team t = team(ctx);
        if (t == null) return 0;
        CommandSourceStack src = ctx.getSource();

        MinecraftServer server = src.m_81377_();
        src.m_288197_(() -> Component.m_237113_(t.name + " (" + t.colour.m_126666_() + "), "
                + t.size() + " of " + Teams.maxMembers() + " members, " + t.messages().size()
                + " lines on the board" + (t.pinned() == null ? "" : ", pinned: " + t.pinned().text())), false);
        for (var e : t.members().entrySet()) {
            // Online status is found by looking up each member's UUID in the player list.
            boolean online = server.m_6846_().m_11259_(e.getKey()) != null;
            String line = "  " + e.getValue().name + (t.isLeader(e.getKey()) ? " (leader)" : "")
                    + (online ? ", online" : "");
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        // Returns the member count as the command result.
        return t.size();
    }

    private static int report(CommandSourceStack src, Teams.Outcome outcome, String done) {
        if (outcome.ok()) {
            // Success is broadcast (true) and returns 1. A refusal shows the Outcome's message, or
            // "Refused." when it is null.
            src.m_288197_(() -> Component.m_237113_(done), true);
            return 1;
        }
        src.m_81352_(outcome.message() == null ? Component.m_237113_("Refused.") : outcome.message());
        return 0;
    }

    private static int disband(CommandContext<CommandSourceStack> ctx) {
        Team t = team(ctx);
        return t == null ? 0 : report(ctx.getSource(),
                Teams.adminDisband(ctx.getSource().m_81377_(), t), "Disbanded " + t.name + ".");
    }

    private static int kick(CommandContext<CommandSourceStack> ctx) {
        UUID p = player(ctx);
        // The success text repeats the name as typed, not the stored member name.
        return p == null ? 0 : report(ctx.getSource(), Teams.adminKick(ctx.getSource().m_81377_(), p),
                "Removed " + StringArgumentType.getString(ctx, "player") + " from their team.");
    }

    private static int rename(CommandContext<CommandSourceStack> ctx) {
        Team t = team(ctx);
        if (t == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // The success text shows the name after Teams.clean, not the raw argument.
        return report(ctx.getSource(), Teams.adminRename(ctx.getSource().m_81377_(), t, name),
                "Renamed to " + Teams.clean(name) + ".");
    }

    private static int lead(CommandContext<CommandSourceStack> ctx) {
        // The team is resolved first; if it is missing, the player is never looked up, so only one
        // error is shown.
        Team t = team(ctx);
        if (t == null) return 0;
        UUID p = player(ctx);
        return p == null ? 0 : report(ctx.getSource(), Teams.adminLead(ctx.getSource().m_81377_(), t, p),
                StringArgumentType.getString(ctx, "player") + " now leads " + t.name + ".");
    }
}
