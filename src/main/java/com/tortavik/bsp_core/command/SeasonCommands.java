/*
 * Builds the admin-only season command branch, which has two parts. Ending a season is a two-step
 * flow: a preview asks SeasonReset for a code tied to the caller's identity from who, and confirm
 * hands that code back to SeasonReset.confirmed before SeasonReset.run starts the reset and
 * reports through a callback. Prize groups for places 1 to 3 are read from and written to
 * SeasonData at index place - 1. Handlers return 1 when they act and 0 when they refuse.
 */
package com.tortavik.bsp_core.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonReset;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code season}: ending a season.  Admins reach it ({@link Admins}).
 *
 * <p>{@code /bsp season reset} only describes what it takes; the reset itself runs when the
 * same admin repeats it with the code it answers with, within 60 s
 * ({@link SeasonReset#ask} and {@link SeasonReset#confirmed}).
 */
public final class SeasonCommands {
    private SeasonCommands() {}

    /** The {@code season} branch, ready to mount. */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The requires check guards every sub-command below it, both reset steps and prizegroup
        // alike. The integer parser bounds place to 1..3, so place - 1 always indexes 0..2.
        return Commands.m_82127_("season")
                .requires(SeasonCommands::allowed)
                .then(Commands.m_82127_("reset")
                        .executes(ctx -> preview(ctx.getSource()))
                        .then(Commands.m_82127_("confirm")
                                .then(Commands.m_82129_("code", StringArgumentType.word())
                                        .executes(ctx -> confirm(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "code"))))))
                .then(Commands.m_82127_("prizegroup")
                        .then(Commands.m_82129_("place", IntegerArgumentType.integer(1, 3))
                                .executes(ctx -> showGroup(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "place")))
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(ctx -> setGroup(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "place"),
                                                StringArgumentType.getString(ctx, "group"))))));
    }

    /** Players need level 2 and to be an admin; the console needs level 4. */
    static boolean allowed(CommandSourceStack src) {
        // A player must pass both the level check and the admin check. A source whose entity is
        // not a player but is non-null fails both branches and is always refused.
        if (src.m_81373_() instanceof ServerPlayer p) {
            return src.m_6761_(2) && Admins.isAdmin(p);
        }
        return src.m_81373_() == null && src.m_6761_(4);
    }

    // ------------------------------------------------------------------
    //  PREVIEWING
    // ------------------------------------------------------------------

    private static int preview(CommandSourceStack src) {
        // Refusing here means no fresh code is handed out while a reset is already under way.
        if (SeasonReset.running()) {
            src.m_81352_(Component.m_237113_("A season reset is running now."));
            return 0;
        }
        // The code is bound to who(src), so confirm must come from the same player UUID or the
        // same console name.
        String code = SeasonReset.ask(who(src));
        // The preview lines arrive through a callback, and the confirm hint is sent after the loop
        // so it always comes last.
        SeasonReset.preview(src.m_81377_(), lines -> {
            for (String line : lines) src.m_288197_(() -> Component.m_237113_(line), false);
            src.m_288197_(() -> Component.m_237113_("Nothing was changed. To do it, run "
                    + "/bsp season reset confirm " + code + " within 60 s. It cannot be undone.")
                    .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD),
                    false);
        });
        return 1;
    }

    private static int confirm(CommandSourceStack src, String code) {
        // Any mismatch refuses with 0 and changes nothing, whether the code is wrong, the caller
        // differs, or no preview was asked for.
        if (!SeasonReset.confirmed(who(src), code)) {
            src.m_81352_(Component.m_237113_("Run /bsp season reset first, read what it takes, "
                    + "then confirm with the code it shows within 60 s."));
            return 0;
        }
        MinecraftServer server = src.m_81377_();
        // The source name is passed to run as the one who started the reset.
        String by = src.m_81368_();
        // The start is broadcast (true) before run is called, so other operators see it even if
        // the reset later fails.
        src.m_288197_(() -> Component.m_237113_("Season reset started. Every player will be "
                + "sent off the network when it is done.")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        SeasonReset.run(server, by, r -> {
            // On failure only the failure text goes back to the sender; nothing is logged or
            // broadcast.
            if (!r.ok()) {
                src.m_81352_(Component.m_237113_("Season reset: " + r.failure()));
                return;
            }
            // The plural is chosen by count. For example, 1 gives "1 bounty", while 0 or 3 gives
            // "0 bounties" or "3 bounties".
            String line = "Season reset done: season " + r.endedSeason() + " ended; "
                    + r.lots() + " lot(s), " + r.orders() + " order(s) and " + r.bounties()
                    + " bount" + (r.bounties() == 1 ? "y" : "ies") + " ended; "
                    + r.here().accounts() + " bank account(s) reset; "
                    + r.here().kicked() + " player(s) sent off here.";
            BSPCore.LOGGER.info(line);
            src.m_288197_(() -> Component.m_237113_(line)
                    .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
        });
        // This returns 1 once the reset is started, not when it finishes; the outcome reaches chat
        // only through the callback.
        return 1;
    }

    // ------------------------------------------------------------------
    //  PRIZE GROUPS
    // ------------------------------------------------------------------

    private static int showGroup(CommandSourceStack src, int place) {
        String g = SeasonData.get(src.m_81377_()).prizeGroups[place - 1];
        src.m_288197_(() -> Component.m_237113_("Place " + place + ": "
                + (g.isBlank() ? "no LuckPerms group." : "LuckPerms group " + g + ".")), false);
        return 1;
    }

    private static int setGroup(CommandSourceStack src, int place, String group) {
        // "-" unsets the group.
        String g = group.equals("-") ? "" : group;
        if (!SeasonData.validGroup(g)) {
            src.m_81352_(Component.m_237113_("A LuckPerms group name: letters, digits, _ . and - only."));
            return 0;
        }
        // The source name is stored with the change along with the place index 0..2.
        SeasonData.setPrizeGroup(src.m_81377_(), place - 1, g, src.m_81368_());
        src.m_288197_(() -> Component.m_237113_(g.isEmpty()
                ? "Place " + place + " gives no LuckPerms group now."
                : "The winner of place " + place + " is given the LuckPerms group " + g
                + " when a season ends; it is never taken away by a reset."), true);
        return 1;
    }

    /** Who a preview is addressed to: a player by UUID, the console by its source name. */
    private static String who(CommandSourceStack src) {
        // Console keys carry a "console:" prefix, so they cannot equal a player's UUID string.
        return src.m_81373_() instanceof ServerPlayer p
                ? p.m_20148_().toString() : "console:" + src.m_81368_();
    }
}
