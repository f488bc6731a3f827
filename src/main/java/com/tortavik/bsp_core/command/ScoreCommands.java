package com.tortavik.bsp_core.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.score.ScoreService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code score}: the scores set by hand on top of the totem points ({@link ScoreAdjust}) and how a
 * player's score is made up ({@link ScoreService#explain}), for operators and admins.
 */
public final class ScoreCommands {
    private ScoreCommands() {}

    /** The {@code score} branch: set, add, clear and explain, each naming a player. */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.m_82127_("score")
                .requires(src -> src.m_6761_(2) || (src.m_81373_() instanceof ServerPlayer p && Admins.isAdmin(p)))
                // /bsp score set <player> <points>: the total to show, totems included
                .then(Commands.m_82127_("set").then(player()
                        .then(Commands.m_82129_("points", IntegerArgumentType.integer(0))
                                .executes(ctx -> change(ctx, false)))))
                // /bsp score add <player> <points>: on top of what is set (below zero takes off)
                .then(Commands.m_82127_("add").then(player()
                        .then(Commands.m_82129_("points", IntegerArgumentType.integer())
                                .executes(ctx -> change(ctx, true)))))
                .then(Commands.m_82127_("clear").then(player().executes(ScoreCommands::clear)))
                .then(Commands.m_82127_("explain").then(player().executes(ScoreCommands::explain)));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> player() {
        return Commands.m_82129_("player", GameProfileArgument.m_94584_());
    }

    private static GameProfile profile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return GameProfileArgument.m_94590_(ctx, "player").iterator().next();
    }

    private static int change(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        GameProfile p = profile(ctx);
        int points = IntegerArgumentType.getInteger(ctx, "points");
        if (add) ScoreAdjust.add(src.m_81377_(), p.getId(), points, src.m_81368_(), r -> answer(src, p, r));
        else ScoreAdjust.set(src.m_81377_(), p.getId(), points, src.m_81368_(), r -> answer(src, p, r));
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        GameProfile p = profile(ctx);
        ScoreAdjust.clear(src.m_81377_(), p.getId(), src.m_81368_(), r -> answer(src, p, r));
        return 1;
    }

    /** The answer of a change, which may come later with network storage. */
    private static void answer(CommandSourceStack src, GameProfile p, ScoreAdjust.Result r) {
        if (!r.ok()) {
            src.m_81352_(Component.m_237113_("The score of " + p.getName()
                    + " was not changed: the network's database did not answer."));
            return;
        }
        src.m_288197_(() -> Component.m_237113_(p.getName() + "'s score is " + r.score() + " now ("
                + (r.adjust() == 0 ? "no score set by hand" : (r.adjust() > 0 ? "+" : "") + r.adjust()
                        + " set by hand on top of the totems") + ")."), true);
    }

    private static int explain(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        for (String line : ScoreService.explain(src.m_81377_(), profile(ctx).getId())) {
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }
}
