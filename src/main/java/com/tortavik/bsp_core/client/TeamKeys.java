/*
 * Declares three client key mappings for the team menu and team prompts, registers them on the mod
 * bus, and polls them at the end of each client tick. The open key sends a VIEW request to the
 * server, while accept and decline answer the shown prompt through PromptHud.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamActionPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client key mappings for the team menu and team prompts.
 */
public final class TeamKeys {
    private TeamKeys() {}

    /** Open the team menu. */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.bsp_core.team_open",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.bsp_core");

    /** Accept the shown team prompt. */
    public static final KeyMapping ACCEPT = new KeyMapping(
            "key.bsp_core.team_accept",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            260 /* insert */,
            "key.categories.bsp_core");

    /** Decline the shown team prompt. */
    public static final KeyMapping DECLINE = new KeyMapping(
            "key.bsp_core.team_decline",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            261 /* delete */,
            "key.categories.bsp_core");

    /** Asks the server for the team view. */
    public static void open() {
        // Nothing opens locally; the client only sends the VIEW action and leaves the reply to the
        // server.
        BSPNetwork.CHANNEL.sendToServer(TeamActionPacket.of(TeamActionPacket.Action.VIEW));
    }

    @Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        @SubscribeEvent
        public static void onTeamKeys(RegisterKeyMappingsEvent event) {
            // Registering adds all three mappings to the game's key settings under the category
            // each one declares.
            event.register(OPEN);
            event.register(ACCEPT);
            event.register(DECLINE);
        }
    }

    /** Consumes key presses at the end of each client tick while a player is present. */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Tick {
        @SubscribeEvent
        public static void onTeamClientTick(TickEvent.ClientTickEvent event) {
            // Runs only in the END phase and only while a player is present; without a player, no
            // packet is sent and no prompt is answered.
            if (event.phase == TickEvent.Phase.END
                    && Minecraft.m_91087_().f_91074_ != null) {
                // Each loop runs its action once for every true result, so several presses caught
                // in the same tick each act, and open sends one packet per press.
                while (OPEN.m_90859_()) {
                    open();
                }
                while (ACCEPT.m_90859_()) {
                    // True accepts and false declines, matching the two mappings.
                    PromptHud.answer(true);
                }
                while (DECLINE.m_90859_()) {
                    PromptHud.answer(false);
                }
            }
        }
    }
}
