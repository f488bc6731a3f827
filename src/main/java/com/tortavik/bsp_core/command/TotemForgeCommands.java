package com.tortavik.bsp_core.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.machine.MachinePortBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeLedger;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

/**
 * {@code totemforge}: admin tools for Totem Forges.  {@code clear} frees players' pour claims;
 * {@code fill} and {@code finish} act on the forge the admin is looking at.
 */
public final class TotemForgeCommands {
    private TotemForgeCommands() {}

    /** The {@code totemforge} branch, for permission level 2. */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // This needs level 2 only; the admin list plays no part here.
        return Commands.m_82127_("totemforge").requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("clear")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> clear(ctx.getSource(),
                        GameProfileArgument.m_94590_(ctx, "player")))))
            // Fill the looked-at forge's tanks with its whole metal bill.
            .then(Commands.m_82127_("fill")
                .executes(ctx -> fill(ctx.getSource())))
            // Set the totem in the looked-at forge.
            .then(Commands.m_82127_("finish")
                .executes(ctx -> finish(ctx.getSource())));
    }

    /**
     * Free each of {@code players}' Totem Forge pour claims and say where the claim was.  When the
     * forge there is loaded and still holds that player's pour, say that too.
     */
    public static int clear(CommandSourceStack src, Collection<GameProfile> players) {
        TotemForgeLedger ledger = TotemForgeLedger.get(src.m_81377_());
        for (GameProfile p : players) {
            // This gives the position the claim was freed from, or empty when the player held
            // none. In that case the text says "none here".
            Optional<GlobalPos> was = ledger.clear(p.getId());
            // The text is the three block coordinates, then the level key of the claim's
            // dimension.
            String where = was.map(g -> g.m_122646_().m_123341_() + " " + g.m_122646_().m_123342_() + " "
                + g.m_122646_().m_123343_() + " in " + g.m_122640_().m_135782_()).orElse("none here");
            src.m_288197_(() -> Component.m_237113_("Freed " + p.getName()
                + "'s Totem Forge pour claim (" + where + ")"
                + (TotemForgeLedger.network().enabled() ? ", and on the network" : "")
                + "."), true);

            // The forge may still hold the pour after its claim is freed.
            ServerLevel level = was
                .map(g -> src.m_81377_().m_129880_(g.m_122640_()))
                .orElse(null);
            // The tests stop at the first failure, so the block entity is read only when the level
            // exists and the position passes m_46749_. The note is given only for a forge this
            // player is still pouring in.
            if (was.isPresent() && level != null && level.m_46749_(was.get().m_122646_())
                && level.m_7702_(was.get().m_122646_()) instanceof TotemForgeBlockEntity f
                && p.getId().equals(f.pourer()) && f.pourFraction() > 0.0f) {
                src.m_288197_(() -> Component.m_237113_(
                    "That forge still holds their pour: they can now start another one elsewhere."), false);
            }
        }
        // This counts the profiles given, whether or not each one held a claim.
        return players.size();
    }

    // --- fill / finish: act on the forge looked at ---------------

    /**
     * Fill the looked-at forge's tanks to the whole metal bill, unless it has already poured.
     */
    private static int fill(CommandSourceStack src) throws CommandSyntaxException {
        TotemForgeBlockEntity forge = lookedAt(src.m_81375_());
        if (forge == null) {
            src.m_81352_(Component.m_237113_("Look at a Totem Forge (its controller, intake or a hearth)"));
            return 0;
        }
        // Fill and finish split on pourFraction. Fill needs 0, finish needs more than 0, so
        // exactly one of them applies to a forge at any time.
        if (forge.pourFraction() > 0.0f) {
            src.m_81352_(Component.m_237113_("That forge has already poured"));
            return 0;
        }
        forge.fillTanks();
        src.m_288197_(() -> Component.m_237113_("Filled the Totem Forge's tanks with its whole metal bill"), true);
        return 1;
    }

    /**
     * Set the totem in the looked-at forge, if it has something pouring or setting.
     */
    private static int finish(CommandSourceStack src) throws CommandSyntaxException {
        TotemForgeBlockEntity forge = lookedAt(src.m_81375_());
        if (forge == null) {
            src.m_81352_(Component.m_237113_("Look at a Totem Forge (its controller, intake or a hearth)"));
            return 0;
        }
        if (forge.pourFraction() <= 0.0f) {
            src.m_81352_(Component.m_237113_("That forge has nothing pouring or setting"));
            return 0;
        }
        forge.finishSetting();
        src.m_288197_(() -> Component.m_237113_("The totem in that Totem Forge has set"), true);
        return 1;
    }

    /** The Totem Forge block entity the player is looking at within 8 blocks, or null; a machine
     *  port leads to its controller. */
    @Nullable
    private static TotemForgeBlockEntity lookedAt(ServerPlayer player) {
        // Only a block hit within 8 blocks counts. Any other hit, or a miss, gives null.
        if (player.m_19907_(8.0, 0.0f, false) instanceof BlockHitResult hit) {
            var be = player.m_9236_().m_7702_(hit.m_82425_());
            // A port leads on to its controller. A port with no controller fails the forge test
            // below and gives null.
            if (be instanceof MachinePortBlockEntity port && port.controller() != null) {
                be = player.m_9236_().m_7702_(port.controller());
            }
            return be instanceof TotemForgeBlockEntity f ? f : null;
        }
        return null;
    }
}
