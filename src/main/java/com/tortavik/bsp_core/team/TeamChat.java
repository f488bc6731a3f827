/*
 * Routes chat from players who have team or alliance chat switched on into that channel instead of
 * public chat, and can otherwise prefix public messages with the sender's team tag. The toggle
 * methods flip the stored chat mode, confirm the change in chat and call sendState, which pushes a
 * TeamChatPacket so the client knows the current channel. At login, a player in a team gets the
 * team's unread count and pinned note, an alliance unread line if there is one, and their chat
 * state.
 */
package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamChatPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TeamChat {
    private TeamChat() {}

    /**
     * HIGH priority makes this run before listeners at normal priority, so team and alliance
     * messages are removed before ordinary chat handling sees them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer p = event.getPlayer();
        // When take consumes the message, the event is canceled so it never reaches public chat,
        // and the tagging below is skipped.
        if (take(p, event.getRawText())) {
            event.setCanceled(true);
            return;
        }
        // Tagging is off unless the config value is set, and it applies only to players who are in
        // a team.
        if (BSPConfig.<Boolean>getOr(BSPConfig.TEAM_CHAT_TAG, false)) {
            Team team = Teams.teamOf(p.f_8924_, p.m_20148_());
            if (team != null) {
                // For example, a member of a team named Builders sends "[Builders] " in the team
                // colour, followed by the original message.
                event.setMessage(Component.m_237113_("[" + team.name + "] ")
                        .m_130940_(team.colour).m_7220_(event.getMessage()));
            }
        }
    }

    /**
     * Returns true when the message was consumed by a private channel. Alliance chat is checked
     * first, so it wins when both modes are on, and it consumes the message even if posting fails.
     * After a failure, alliance chat is switched off when alliances are disabled or the player has
     * no alliance, so later messages are no longer consumed by it. Team chat consumes the message
     * only while the team feature is enabled; otherwise the method returns false and the message
     * goes to public chat.
     */
    public static boolean take(ServerPlayer p, String raw) {
        if (Alliances.isChatOn(p.m_20148_())) {
            Teams.Outcome out = Alliances.post(p, raw);
            if (!out.ok()) {
                if (out.message() != null) p.m_5661_(out.message(), false);
                if (!Alliances.enabled() || Alliances.allianceOf(p.f_8924_, p.m_20148_()) == null) {
                    Alliances.chatOff(p.f_8924_, p.m_20148_());
                }
            }
            return true;
        }
        if (Teams.isChatOn(p.m_20148_()) && Teams.enabled()) {
            Teams.Outcome out = Teams.post(p, raw);
            if (!out.ok() && out.message() != null) p.m_5661_(out.message(), false);
            return true;
        }
        return false;
    }

    /**
     * Flips alliance chat, confirms the new state in chat and refreshes the client; returns the
     * new state.
     */
    public static boolean toggleAlly(ServerPlayer p) {
        boolean on = Alliances.toggleChat(p.f_8924_, p.m_20148_());
        p.m_5661_(Component.m_237115_(on
                ? "message.bsp_core.alliance.chat_on"
                : "message.bsp_core.alliance.chat_off")
                .m_130940_(on ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY), false);
        sendState(p);
        return on;
    }

    /**
     * Flips team chat, confirms the new state in chat and refreshes the client; returns the new
     * state.
     */
    public static boolean toggle(ServerPlayer p) {
        boolean on = Teams.toggleChat(p.f_8924_, p.m_20148_());
        p.m_5661_(Component.m_237115_(on
                ? "message.bsp_core.team.chat_on"
                : "message.bsp_core.team.chat_off")
                .m_130940_(on ? ChatFormatting.AQUA : ChatFormatting.GRAY), false);
        sendState(p);
        return on;
    }

    /**
     * Alliance chat takes precedence: when it is on and the player has an alliance, the packet
     * reports it as on, in dark aqua, with the alliance name. Otherwise the packet reports team
     * chat, which counts as on only when the player has a team; a teamless player gets AQUA and an
     * empty name.
     */
    public static void sendState(ServerPlayer p) {
        Team team = Teams.teamOf(p.f_8924_, p.m_20148_());
        Alliance alliance = Alliances.isChatOn(p.m_20148_())
                ? Alliances.allianceOf(p.f_8924_, p.m_20148_()) : null;
        if (alliance != null) {
            BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new TeamChatPacket(true, true,
                            ChatFormatting.DARK_AQUA.m_126656_(), alliance.name));
            return;
        }
        boolean on = team != null && Teams.isChatOn(p.m_20148_());
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new TeamChatPacket(on, false, team == null ? ChatFormatting.AQUA.m_126656_() : team.colour.m_126656_(),
                        team == null ? "" : team.name));
    }

    /**
     * Builds zero to two login lines: the unread count when it is above zero, and the pinned note
     * with its author and text in the team colour. The list is empty when there is nothing to
     * report.
     */
    public static List<Component> loginSummary(Team team, UUID player) {
        List<Component> out = new ArrayList<>();
        int unread = team.unread(player);
        if (unread > 0) {
            out.add(Component.m_237110_("message.bsp_core.team.unread", new Object[]{unread})
                    .m_130940_(ChatFormatting.AQUA));
        }
        Team.Note pin = team.pinned();
        if (pin != null) {
            out.add(Component.m_237110_("message.bsp_core.team.pinned_login",
                    new Object[]{pin.byName(), pin.text()}).m_130940_(team.colour));
        }
        return out;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled, and a player without a team gets nothing at login, not
        // even a chat-state packet.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Team team = Teams.teamOf(p.f_8924_, p.m_20148_());
        if (team == null) return;
        for (Component line : loginSummary(team, p.m_20148_())) {
            p.m_5661_(line, false);
        }
        // The alliance is looked up by the player's team id, and only while alliances are enabled.
        Alliance alliance = Alliances.enabled()
                ? Alliances.allianceOfTeam(p.f_8924_, team.id) : null;
        if (alliance != null && alliance.unread(p.m_20148_()) > 0) {
            p.m_5661_(Component.m_237110_("message.bsp_core.alliance.unread",
                            new Object[]{alliance.unread(p.m_20148_()), Alliances.styled(alliance)})
                    .m_130940_(ChatFormatting.DARK_AQUA), false);
        }
        sendState(p);
    }
}
