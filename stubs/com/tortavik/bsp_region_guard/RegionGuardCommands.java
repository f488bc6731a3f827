// Stand-in for Region Guard's own commands: the few a session needs to put a plot up for sale, draw a wand selection and look a region up.
package com.tortavik.bsp_region_guard;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /rg sell <id> <x1> <z1> <x2> <z2> <price>} (op 2) puts a plot up for sale in the overworld at
 * every office; {@code /rg select <x1> <z1> <x2> <z2>} draws the player's wand selection;
 * {@code /rg info <id>} tells what a region is and whose.
 */
public final class RegionGuardCommands {

    private RegionGuardCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("rg")
            .then(Commands.m_82127_("sell").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .then(box(Commands.m_82129_("price", LongArgumentType.longArg(0)).executes(RegionGuardCommands::sell)))))
            .then(Commands.m_82127_("select")
                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                            .then(Commands.m_82129_("z2", IntegerArgumentType.integer()).executes(RegionGuardCommands::select))))))
            .then(Commands.m_82127_("info")
                .then(Commands.m_82129_("id", StringArgumentType.word()).executes(RegionGuardCommands::info))));
    }

    /** x1 z1 x2 z2 before {@code last}. */
    private static com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> box(
            com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> last) {
        return Commands.m_82129_("x1", IntegerArgumentType.integer())
            .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z2", IntegerArgumentType.integer()).then(last))));
    }

    private static Cuboid cuboid(CommandContext<CommandSourceStack> ctx, ServerLevel level) {
        int x1 = IntegerArgumentType.getInteger(ctx, "x1"), z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2"), z2 = IntegerArgumentType.getInteger(ctx, "z2");
        return new Cuboid(Math.min(x1, x2), level.m_141937_(), Math.min(z1, z2), Math.max(x1, x2), level.m_151558_() - 1,
            Math.max(z1, z2));
    }

    private static int sell(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        String id = StringArgumentType.getString(ctx, "id");
        long price = LongArgumentType.getLong(ctx, "price");
        RegionGuardApi.get().claims().listPlot(level, id, id, cuboid(ctx, level), price, null);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Plot " + id + " is for sale for " + price), true);
        return 1;
    }

    private static int select(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var player = ctx.getSource().m_81375_();
        Cuboid box = cuboid(ctx, player.m_284548_());
        RegionGuardApi.get().claims().select(player, box);
        long columns = (long) (box.maxX() - box.minX() + 1) * (box.maxZ() - box.minZ() + 1);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Selected " + columns + " blocks"), false);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        String id = StringArgumentType.getString(ctx, "id");
        String text = RegionGuardApi.get().claims().describe(level, id);
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }
}
