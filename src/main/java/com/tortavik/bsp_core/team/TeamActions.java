/*
 * Carries out a team, alliance or chat action that a player's client asked for, by passing it to
 * the handler that matches the action, and then sends that player a fresh team view. When a
 * handler returns an Outcome with a message, the message is shown to the player in chat. Every
 * action, including VIEW and any unhandled one, ends in send; the open flag is true only for VIEW.
 */
package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TeamViewPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class TeamActions {
    private TeamActions() {}

    public static void apply(ServerPlayer p, TeamActionPacket m) {
        Teams.Outcome out = null;
        // VIEW has no case of its own and falls to default, so the only thing it changes is the
        // open flag passed to send.
        boolean open = m.action() == TeamActionPacket.Action.VIEW;
        switch (m.action()) {
            case CREATE -> out = Teams.create(p, m.text(), colour(m.value()));
            case INVITE -> {
                // The invitee is looked up on this server first, and only if absent is storage
                // asked whether the target is online on another server; if neither finds them, the
                // result is a failed outcome with a red not-online message.
                ServerPlayer invitee = p.f_8924_.m_6846_().m_11259_(m.target());
                Optional<NetworkStorage.OnlinePlayer> elsewhere = invitee == null
                        ? NetworkStorage.onlineElsewhere(m.target()) : Optional.empty();
                out = invitee != null ? Teams.invite(p, invitee)
                        : elsewhere.isPresent() ? Teams.invite(p, elsewhere.get())
                        : new Teams.Outcome(false, Component.m_237115_("message.bsp_core.access.not_online")
                        .m_130940_(ChatFormatting.RED));
            }
            case ACCEPT -> out = Teams.accept(p);
            case DECLINE -> out = Teams.decline(p);
            case LEAVE -> out = Teams.leave(p);
            case KICK -> out = Teams.kick(p, m.target());
            case TRANSFER -> out = Teams.transfer(p, m.target());
            case RENAME -> out = Teams.rename(p, m.text());
            case RECOLOUR -> out = Teams.recolour(p, colour(m.value()));
            case DISBAND -> out = Teams.disband(p);
            case PIN -> out = Teams.pin(p, m.text());
            case POST -> out = Teams.post(p, m.text());
            // The read, chat-toggle and ally read/chat cases leave out as null, so no outcome
            // message is sent; the toggles post their own chat line.
            case MARK_READ -> Teams.markRead(p.f_8924_, p.m_20148_());
            case CHAT_TOGGLE -> TeamChat.toggle(p);
            case TELEPORT -> out = Teams.requestTeleport(p, m.target());
            case ALLY_CREATE -> out = Alliances.create(p, m.text());
            case ALLY_INVITE -> out = Alliances.invite(p, m.target());
            case ALLY_ACCEPT -> out = Alliances.accept(p);
            case ALLY_DECLINE -> out = Alliances.decline(p);
            case ALLY_LEAVE -> out = Alliances.leave(p);
            // Low byte selects the perk, bit 8 switches it on or off.
            case ALLY_PERK -> out = Alliances.setPerk(p, m.value() & 0xFF,
                    (m.value() & 0x100) != 0);
            // Any non-zero value turns sharing on.
            case ALLY_SHARE -> out = Alliances.setShare(p, m.value() != 0);
            case ALLY_POST -> out = Alliances.post(p, m.text());
            case ALLY_READ -> Alliances.markRead(p.f_8924_, p.m_20148_());
            case ALLY_CHAT -> TeamChat.toggleAlly(p);
            case ALLY_TELEPORT -> out = Alliances.requestTeleport(p, m.target());
            default -> {}
        }
        // An outcome may carry no message, so both checks are needed before sending.
        if (out != null && out.message() != null) p.m_5661_(out.message(), false);
        send(p, open);
    }

    public static void send(ServerPlayer p, boolean open) {
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), TeamViewPacket.of(p, open));
    }

    /**
     * Turns a client-sent colour id into a ChatFormatting, returning AQUA when the lookup finds
     * nothing or its result fails the check, so callers never receive null.
     */
    static ChatFormatting colour(int id) {
        ChatFormatting c = ChatFormatting.m_126647_(id);
        return c != null && c.m_126664_() ? c : ChatFormatting.AQUA;
    }
}
