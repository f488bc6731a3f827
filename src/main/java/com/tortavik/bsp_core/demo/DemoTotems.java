package com.tortavik.bsp_core.demo;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Who may place, mine and dress the demo totems, and the demo totems an admin is given. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class DemoTotems {

    private DemoTotems() {}

    /** An admin, and a real one: a machine acting as a player never is. */
    public static boolean isAdmin(ServerPlayer player) {
        return !(player instanceof FakePlayer) && Admins.isAdmin(player);
    }

    /**
     * Gives an admin plain demo totems, a stack at most; null when given, else why not (a
     * translation key).
     */
    @Nullable
    public static String give(ServerPlayer player, int count) {
        if (!isAdmin(player)) return "command.bsp_core.demo.not_admin";
        ItemStack stack = new ItemStack(ModItems.DEMO_TOTEM.get(), Math.max(1, Math.min(count, 64)));
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        return null;
    }

    /** {@code /bsp demo [count]}: the admin running it is given demo totems. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.m_82127_("demo")
                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> give(ctx.getSource(), 1))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> give(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int give(CommandSourceStack src, int count) throws CommandSyntaxException {
        String refused = give(src.m_81375_(), count);
        if (refused != null) {
            src.m_81352_(Component.m_237115_(refused));
            return 0;
        }
        return 1;
    }

    /** Only an admin breaks a demo, in creative too. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getState().m_60713_(ModBlocks.DEMO_TOTEM.get())
                && !(event.getPlayer() instanceof ServerPlayer sp && isAdmin(sp))) {
            event.setCanceled(true);
        }
    }

    /** A demo is put down by an admin only. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getState().m_60713_(ModBlocks.DEMO_TOTEM.get())
                && !(event.getEntity() instanceof ServerPlayer sp && isAdmin(sp))) {
            event.setCanceled(true);
        }
    }
}
