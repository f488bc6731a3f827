package com.tortavik.bsp_core.command;

import com.tortavik.bsp_core.bank.BankCommands;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The /bsp root: mounts the admin subtrees under the literals their messages name. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BspCommands {

    private BspCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("bsp")
                .then(BankCommands.admin()));
    }
}
