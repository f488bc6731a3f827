/*
 * Builds the Brigadier command trees for kits: an admin /kit tree with list, info, give, reset,
 * delete and test branches, and a /kits command that sends a player the kit browser. Each branch
 * that takes a kit id resolves it through kit(), which reports an unknown id itself and returns
 * null, so the executor just returns 0. Changes go through Kits, whose Outcome is either ok or
 * carries a message that is sent back as a failure. Return values are result counts: list returns
 * the number of kits, give the number of players served and reset the total records forgotten.
 */
package com.tortavik.bsp_core.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitActions;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.kit.Kits;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * The kit commands. Both trees delegate to {@link Kits}: {@code /kit} is the
 * admin tree, gated on op level 2 or {@link Admins}; {@code /kits} opens the
 * browser for any player.
 */
public final class KitCommands {
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private KitCommands() {}

    /** {@code /kit} — the admin tree. */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The reset branch has an executes on the player node as well as on the kit node, so
        // "reset <player>" runs reset(ctx, null) over all kits and "reset <player> <kit>" passes
        // the typed id.
        return Commands.m_82127_("kit")
                .requires(src -> {
                    // The level-2 check runs first, so a source with no entity can still pass it;
                    // otherwise only a ServerPlayer that Admins accepts gets the tree.
                    if (src.m_6761_(2)) {
                        return true;
                    }
                    Entity entity = src.m_81373_();
                    // The pattern match is false when there is no entity, so a non-player source
                    // that fails the level check is refused rather than throwing.
                    return entity instanceof ServerPlayer p && Admins.isAdmin(p);
                })
                .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
                .then(Commands.m_82127_("info")
                        .then(kitArg().executes(KitCommands::info)))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(kitArg().executes(KitCommands::give))))
                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> reset(ctx, null))
                                .then(kitArg().executes(
                                        ctx -> reset(ctx, StringArgumentType.getString(ctx, "kit"))))))
                .then(Commands.m_82127_("delete")
                        .then(kitArg().executes(KitCommands::delete)))
                .then(Commands.m_82127_("test")
                        .then(kitArg().executes(KitCommands::test)));
    }

    /** {@code /kits} — the member's own browser. */
    public static LiteralArgumentBuilder<CommandSourceStack> playerTree() {
        // No requires here, so any source can run /kits; a non-player gets "Players only." and a
        // result of 0.
        return Commands.m_82127_("kits").executes(ctx -> {
            Entity entity = ctx.getSource().m_81373_();
            if (entity instanceof ServerPlayer p) {
                KitActions.send(p, true);
                return 1;
            }
            ctx.getSource().m_81352_(Component.m_237113_("Players only."));
            return 0;
        });
    }

    /**
     * The id is a single word, so a kit id containing spaces cannot be typed; suggestions offer
     * every id Kits.all returns at the moment of typing.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> kitArg() {
        return Commands.m_82129_("kit", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    for (Kit k : Kits.all(ctx.getSource().m_81377_())) {
                        b.suggest(k.id);
                    }
                    return b.buildFuture();
                });
    }

    private static int list(CommandSourceStack src) {
        Collection<Kit> all = Kits.all(src.m_81377_());
        // An empty list returns 0, but the hint is sent as normal feedback, not as a failure.
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "No kits yet. Make one in /bsp admin, KITS."), false);
            return 0;
        }
        for (Kit k : all) {
            // Each kit gets one line, e.g. "starter: Starter, 3 items, first join on the network,
            // once, taken 5", with ", off" only for a disabled kit and the missing-item note only
            // when missing is above zero.
            src.m_288197_(() -> Component.m_237113_(k.id + ": " + k.name + ", "
                    + k.items.size() + " items, " + rule(k)
                    + (k.enabled ? "" : ", off")
                    + ", taken " + k.taken
                    + (k.missing > 0 ? ", " + k.missing + " items this server cannot give" : "")), false);
        }
        return all.size();
    }

    /** One line on each kit's rule. */
    static String rule(Kit k) {
        StringBuilder b = new StringBuilder();
        // The switch expression has no default, so it must name every Grant constant, and a new
        // constant will not compile until handled here.
        b.append(switch (k.grant) {
            case NONE -> k.inBrowser ? "browser" : "reward only";
            case NETWORK -> "first join on the network";
            case SERVERS -> "first join on "
                    + (k.grantServers.isEmpty() ? "every server" : String.join(" ", k.grantServers));
        });
        // NONE already reads "browser" when inBrowser is set, so " and browser" is appended only
        // for the other grants, e.g. "first join on every server and browser".
        if (k.grant != Kit.Grant.NONE && k.inBrowser) {
            b.append(" and browser");
        }
        // once wins over any cooldown; a cooldown of zero or less with once false adds nothing.
        b.append(k.once ? ", once"
                : k.cooldownSeconds > 0 ? ", every " + Kits.span(k.cooldownSeconds) : "");
        if (k.price > 0) {
            b.append(", ").append(BspBank.format(k.price));
        }
        if (!k.ranks.isEmpty()) {
            b.append(", rank ").append(String.join(" or ", k.ranks));
        }
        if (!k.servers.isEmpty()) {
            b.append(", only on ").append(String.join(" ", k.servers));
        }
        return b.toString();
    }

    /**
     * Sends the "No kit called" failure itself, so every caller only has to return 0 on null.
     */
    @Nullable
    private static Kit kit(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "kit");
        Kit k = Kits.kit(ctx.getSource().m_81377_(), id);
        if (k == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No kit called " + id + "."));
        }
        return k;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        Kit k = kit(ctx);
        if (k == null) {
            return 0;
        }
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_(k.name + " (" + k.id + "): "
                + rule(k) + (k.enabled ? "" : ", off") + ". " + k.description), false);
        for (ItemStack s : k.items) {
            // The line is built outside the lambda so the supplier captures a finished string,
            // e.g. "  16 x " followed by the stack's name.
            String line = "  " + s.m_41613_() + " x "
                    + s.m_41786_().getString();
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        src.m_288197_(() -> Component.m_237113_("Taken " + k.taken + " times"
                + (k.lastTakenBy.isEmpty() ? "" : ", last by " + k.lastTakenBy)
                + (k.missing > 0 ? "; " + k.missing + " items this server cannot give" : "")), false);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Kit k = kit(ctx);
        if (k == null) {
            return 0;
        }
        int n = 0;
        // The player argument can resolve to several profiles, including players who are offline;
        // each is given the kit separately, and one failure is reported without stopping the rest.
        for (GameProfile profile : GameProfileArgument.m_94590_(ctx, "player")) {
            Kits.Outcome out = Kits.give(ctx.getSource().m_81377_(), profile.getId(),
                    k.id, KitEvent.How.ADMIN);
            if (out.ok()) {
                n++;
                // The online lookup only chooses the wording; the give has already been done by
                // Kits.give either way.
                boolean online = ctx.getSource().m_81377_().m_6846_()
                        .m_11259_(profile.getId()) != null;
                ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + k.name
                        + " to " + profile.getName()
                        + (online ? "." : "; it waits for their next login.")), true);
            } else {
                ctx.getSource().m_81352_(out.message());
            }
        }
        return n;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx,
                             @Nullable String kitId) throws CommandSyntaxException {
        // The id is checked before the loop so a mistyped kit id fails once instead of reporting
        // zero records for every player; a null id skips the check and means all kits.
        if (kitId != null
                && Kits.kit(ctx.getSource().m_81377_(), kitId) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No kit called " + kitId + "."));
            return 0;
        }
        int n = 0;
        for (GameProfile profile : GameProfileArgument.m_94590_(ctx, "player")) {
            int rows = Kits.reset(ctx.getSource().m_81377_(), profile.getId(), kitId);
            // The result is the sum of rows over all profiles, so resetting two players with 3 and
            // 0 records returns 3.
            n += rows;
            ctx.getSource().m_288197_(() -> Component.m_237113_(profile.getName()
                    + ": " + rows + " kit records forgotten"
                    + (kitId == null ? "." : " for " + kitId + ".")), true);
        }
        return n;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        Kit k = kit(ctx);
        if (k == null) {
            return 0;
        }
        // The id from the looked-up kit is passed, not the raw argument, though both match here.
        Kits.Outcome out = Kits.delete(ctx.getSource().m_81377_(), k.id);
        if (out.ok()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted " + k.name + "."), true);
            return 1;
        }
        ctx.getSource().m_81352_(out.message());
        return 0;
    }

    private static int test(CommandContext<CommandSourceStack> ctx) {
        // The player check comes before the kit lookup, so a non-player gets "Players only." even
        // when the id is unknown.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer p)) {
            ctx.getSource().m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        Kit k = kit(ctx);
        if (k == null) {
            return 0;
        }
        Kits.Outcome out = Kits.test(p, k.id);
        // A failed Outcome with a null message returns 0 without any text.
        if (!out.ok() && out.message() != null) {
            ctx.getSource().m_81352_(out.message());
        }
        return out.ok() ? 1 : 0;
    }

    /**
     * Returns the KitLedger for the source's server through KitLedger.get.
     */
    static KitLedger ledger(CommandSourceStack src) {
        return KitLedger.get(src.m_81377_());
    }
}
