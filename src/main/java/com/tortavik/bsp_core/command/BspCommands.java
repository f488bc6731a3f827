/*
 * Builds the server's command tree each time Forge fires RegisterCommandsEvent, which the static
 * onRegister receives through its bsp_core event-bus subscription. One /bsp root gathers the staff
 * subtrees that other classes build, while player commands are registered as roots of their own.
 */
package com.tortavik.bsp_core.command;

import com.mojang.brigadier.CommandDispatcher;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.BankCommands;
import com.tortavik.bsp_core.demo.DemoTotems;
import com.tortavik.bsp_core.link.LinkCommands;
import com.tortavik.bsp_core.lottery.LotteryCommands;
import com.tortavik.bsp_core.market.MarketCommands;
import com.tortavik.bsp_core.shop.ShopCommands;
import com.tortavik.bsp_core.totem.NoTotemServers;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The /bsp root: mounts the admin subtrees under the literals their messages name, and the
 * player commands that stand on their own (/kit, /kits, /shop, /bspteam, /bspally, /t, /a, /links).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BspCommands {

    private BspCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The requires below guards only the admin literal; every other branch brings its own
        // check, as score allows permission level 2 or an admin, so a new subtree needs its own.
        d.register(Commands.m_82127_("bsp")
                // The admin panel, for staff only.
                .then(Commands.m_82127_("admin")
                        .requires(src -> src.m_81373_() instanceof ServerPlayer p && Admins.isModerator(p))
                        .executes(ctx -> {
                            // The warning reaches the source before the panel opens; the requires
                            // above has already made sure the source is a moderator's
                            // ServerPlayer.
                            NoTotemServers.warnAdmin(ctx.getSource());
                            AdminService.openPanel(ctx.getSource().m_81375_());
                            // Brigadier takes the returned 1 as the command's result, one success.
                            return 1;
                        }))
                .then(BankCommands.admin())
                .then(CreditCommands.tree())
                .then(DemoTotems.command())
                .then(LotteryCommands.admin())
                .then(MarketCommands.admin())
                .then(PlayerCommands.tree())
                .then(ScoreCommands.tree())
                .then(SeasonCommands.tree())
                .then(TeamCommands.tree())
                .then(TotemForgeCommands.tree()));
        // Registered at the dispatcher's top, these trees are typed without the /bsp prefix.
        d.register(KitCommands.tree());
        d.register(KitCommands.playerTree());
        d.register(ShopCommands.tree());
        d.register(TeamCommands.playerTree());
        d.register(TeamCommands.allyTree());
        d.register(TeamCommands.chatTree());
        d.register(TeamCommands.allyChatTree());
        d.register(LinkCommands.tree());
    }
}
