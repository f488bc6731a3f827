/*
 * Builds the operator's lottery command tree: the bare command prints the status, and the
 * subcommands open the admin page, start a draw, or move pieces into or out of the pot. Every
 * outcome arrives through a callback, so each handler returns 1 at once and reports later through
 * the command source. Pot amounts are limited by the argument type to 1 through 1,000,000,000,000,
 * the same range the admin page checks. status chains its reads, asking for the wins only after
 * the standings have been read.
 */
package com.tortavik.bsp_core.lottery;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.market.Market;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The operator's lottery commands: run a draw, add to or take from the pot,
 * open the admin page, and read how things stand.
 */
public final class LotteryCommands {

    private LotteryCommands() {}

    /**
     * Brigadier hides a node's children when its requirement fails, so the level 2 check on the
     * root guards every subcommand below it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.m_82127_("lottery")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                // Opens the admin page for the player running the command.
                .then(Commands.m_82127_("admin").executes(ctx -> {
                    // open checks op level 2 again and does nothing for anyone below it.
                    LotteryAdmin.open(ctx.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("draw").executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // Each result key from the draw gets its own message; any key not listed falls
                    // to the default and is reported as the network being unreachable.
                    LotteryDraw.start(src.m_81377_(), src.m_81368_(), r -> {
                        switch (r) {
                            case "ok" -> src.m_288197_(
                                    () -> Component.m_237113_("The lottery is being drawn."), true);
                            case "busy" -> src.m_81352_(
                                    Component.m_237113_("A draw is already running."));
                            case "nobody" -> src.m_81352_(Component.m_237113_(
                                    "Nobody is in the lottery: no player who is not left out was seen within the days."));
                            case "empty" -> src.m_81352_(
                                    Component.m_237113_("The lottery pot is empty."));
                            default -> src.m_81352_(Component.m_237113_(
                                    "The network could not be reached; nothing was drawn."));
                        }
                    });
                    // Returning 1 only means the command was accepted; whether a draw started is
                    // reported later by the callback.
                    return 1;
                }))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("pieces",
                                        LongArgumentType.longArg(1, 1_000_000_000_000L))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> move(ctx.getSource(), true,
                                                LongArgumentType.getLong(ctx, "pieces"),
                                                StringArgumentType.getString(ctx, "reason"))))))
                .then(Commands.m_82127_("take")
                        .then(Commands.m_82129_("pieces",
                                        LongArgumentType.longArg(1, 1_000_000_000_000L))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> move(ctx.getSource(), false,
                                                LongArgumentType.getLong(ctx, "pieces"),
                                                StringArgumentType.getString(ctx, "reason"))))));
    }

    /**
     * The pot and the running-draw flag are printed at once from this server, before the standings
     * have been read.
     */
    private static int status(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        long now = System.currentTimeMillis();
        src.m_288197_(() -> Component.m_237113_("Lottery pot: " + Bank.format(Market.pot(server))
                + " pieces." + (LotteryDraw.busy() ? " A draw is running." : "")), false);
        // Passing now as sinceMs makes Math.min pick the window start, so only players seen within
        // the window are read.
        Lottery.standings(server, now, now, (settings, all) -> {
            // A null list covers both unreadable settings and unreadable players; standings hands
            // over a list only after the settings were read, so settings is used below without a
            // null check.
            if (all == null) {
                src.m_81352_(Component.m_237113_("The network could not be reached."));
                return;
            }
            // The three counts filter the same list by standing, so a player seen but outside the
            // window falls in none of them.
            long in = all.stream().filter(Lottery.Entry::in).count();
            long ops = all.stream().filter(e -> e.standing() == Lottery.Standing.OPERATOR).count();
            long ranked = all.stream().filter(e -> e.standing() == Lottery.Standing.RANK).count();
            src.m_288197_(() -> Component.m_237113_(in + " players are in, seen in the past "
                    + settings.days() + " days; left out: " + ops + " operators, "
                    + ranked + " by rank (" + (settings.leftOut().isEmpty()
                    ? "no ranks" : String.join(", ", settings.leftOut())) + ")."), false);
            // A null list and an empty one both print the message that nobody has won.
            Lottery.wins(server, wins -> {
                if (wins != null && !wins.isEmpty()) {
                    // Locale.ENGLISH fixes the month names; the date is formatted in the JVM's
                    // default time zone.
                    SimpleDateFormat day = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                    src.m_288197_(() -> Component.m_237113_("Last winners:"), false);
                    // Shows at most the first five wins in the order the list holds them.
                    wins.subList(0, Math.min(5, wins.size())).forEach(w ->
                            src.m_288197_(() -> Component.m_237113_("  " + day.format(new Date(w.ms()))
                                    + ": " + w.name() + ", " + Bank.format(w.pieces())
                                    + " pieces of " + w.entrants() + " players (draw " + w.draw() + ")"), false));
                } else src.m_288197_(() -> Component.m_237113_("Nobody has won the lottery yet."), false);
            });
        });
        // Returns before the standings and wins have answered; their lines are sent later.
        return 1;
    }

    /**
     * Builds one report callback shared by add and take; only the keys short and drawing get their
     * own messages, and any other failure key is reported as the network being unreachable.
     */
    private static int move(CommandSourceStack src, boolean add, long pieces, String reason) {
        MinecraftServer server = src.m_81377_();
        Consumer<BankResult> then = r -> {
            // On success the line prints r.pieces() as what the pot now holds, alongside the
            // amount moved and the given reason.
            if (r.ok()) src.m_288197_(() -> Component.m_237113_((add ? "Added " : "Took ")
                            + Bank.format(pieces) + " pieces " + (add ? "to" : "from")
                            + " the lottery pot (" + reason + "); it holds "
                            + Bank.format(r.pieces()) + "."), true);
            else src.m_81352_(Component.m_237113_(r.key().equals("short")
                    ? "The pot holds less than that." : r.key().equals("drawing")
                    ? "A draw is running; the pot can change again once it has ended."
                    : "The network could not be reached; nothing moved."));
        };
        // The source's m_81368_ text is recorded as who made the move.
        if (add) Lottery.addToPot(server, pieces, src.m_81368_(), reason, then);
        else Lottery.takeFromPot(server, pieces, src.m_81368_(), reason, then);
        // Returns 1 straight away; the bank's answer reaches the operator through the callback.
        return 1;
    }
}
