/*
 * Shows team invites to the invitee and removes them again. offer sends the invitee's client a
 * TeamPromptPacket with the invite and team details and the seconds left, plays a sound, and also
 * posts a chat line with clickable accept and decline buttons. clear tells the invitee's client to
 * drop the prompt for that invite id, but only when the invitee is online on this server.
 * hasPrompt reports whether Teams still holds a pending invite for a player.
 */
package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamPromptPacket;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.PacketDistributor;

public final class TeamPrompts {
    /**
     * These command strings serve both as the click action of the chat buttons and as their hover
     * text.
     */
    public static final String ACCEPT_COMMAND = "/bspteam accept";
    public static final String DECLINE_COMMAND = "/bspteam decline";

    private TeamPrompts() {}

    static void offer(ServerPlayer invitee, Teams.Invite invite, Team team, int seconds) {
        // The packet carries the invite id, the inviter, the team name and colour, the current
        // size against Teams.maxMembers, the leader's name and the seconds left.
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> invitee),
                new TeamPromptPacket(invite.id(), false, 0,
                        invite.inviter(), invite.inviterName(), team.name,
                        team.colour.m_126656_(), team.size(), Teams.maxMembers(),
                        Teams.nameOf(invitee.f_8924_, team.leader), "", seconds));
        invitee.m_6330_(SoundEvents.f_12211_.m_203334_(),
                SoundSource.PLAYERS, 0.6f, 1.4f);
        invitee.m_5661_(chatLine(invite, team), false);
    }

    static void clear(MinecraftServer server, Teams.Invite invite) {
        // A player who is offline here is sent nothing, so the prompt is cleared only for an
        // invitee online on this server.
        ServerPlayer online = server.m_6846_().m_11259_(invite.invitee());
        if (online != null) {
            BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> online),
                    TeamPromptPacket.clear(invite.id()));
        }
    }

    /**
     * Builds the aqua invite text with inviter name and styled team, followed by an accept button
     * and a decline button, each preceded by a space.
     */
    public static MutableComponent chatLine(Teams.Invite invite, Team team) {
        MutableComponent line = Component.m_237110_(
                "message.bsp_core.team.invite_chat",
                new Object[]{invite.inviterName(), Teams.styled(team)}).m_130940_(ChatFormatting.AQUA);
        line.m_130946_(" ").m_7220_(button("message.bsp_core.team.accept",
                ACCEPT_COMMAND, ChatFormatting.GREEN));
        line.m_130946_(" ").m_7220_(button("message.bsp_core.team.decline",
                DECLINE_COMMAND, ChatFormatting.RED));
        return line;
    }

    /**
     * Each button shows its translated label in the given colour, runs the command when clicked
     * and shows the command text on hover.
     */
    private static Component button(String key, String command, ChatFormatting colour) {
        return Component.m_237115_(key).m_130938_(style -> style.m_131140_(colour)
                .m_131162_(true)
                .m_131142_(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND,
                        command))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_(command))));
    }

    /**
     * True whenever Teams holds a pending invite for the player, whichever server sent it.
     */
    public static boolean hasPrompt(UUID player) {
        return Teams.pending(player).isPresent();
    }
}
