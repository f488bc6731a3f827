package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamPromptPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.PacketDistributor;

/**
 * The pocket alert for a pending alliance invite, sent as a
 * {@link TeamPromptPacket} to the online leader. Chat gets it too, with
 * one-click buttons and the slash commands as fallback.
 */
public final class AlliancePrompts {

    /** Command the chat accept button runs. */
    public static final String ACCEPT_COMMAND = "/bspally accept";
    /** Command the chat decline button runs. */
    public static final String DECLINE_COMMAND = "/bspally decline";

    /** Alert ids for alliance invites start here. */
    private static final int ID_BASE = 1 << 24;

    /**
     * Holds only static helpers; it is never instantiated.
     */
    private AlliancePrompts() {}

    /** Offer an outstanding invite to its leader. */
    static void offer(ServerPlayer leader, Alliances.Invite invite, Team from, Alliance alliance, int ttlSeconds) {
        // The alert id is ID_BASE (16,777,216) plus the invite id, and clear() rebuilds the same
        // sum to dismiss exactly this alert. It goes only to this leader.
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> leader), new TeamPromptPacket(
                ID_BASE + invite.id(), false, 1,
                invite.inviter(), invite.inviterName(),
                from.name, from.colour.m_126656_(),
                alliance.size(), Alliances.maxTeams(), alliance.name, "", ttlSeconds));
        leader.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 0.6f, 1.2f);
        leader.m_5661_(chatLine(invite, from), false);
    }

    /** Dismiss an invite's pocket alert for its leader, if online. */
    static void clear(net.minecraft.server.MinecraftServer server, Alliances.Invite invite) {
        // The leader may be offline. Then there is no alert to dismiss and nothing is sent.
        ServerPlayer online = server.m_6846_().m_11259_(invite.toLeader());
        if (online != null) {
            BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> online),
                    TeamPromptPacket.clear(ID_BASE + invite.id()));
        }
    }

    /** Broken-pact notice for a player, built from the card's details. */
    static void broken(ServerPlayer player, net.minecraft.nbt.CompoundTag card) {
        // Broken-pact notices use their own range from 1 << 25 (33,554,432). Only the counter's
        // low 24 bits are added, so ids stay between 33,554,432 and 50,331,647 and wrap instead of
        // growing. Counter 1 gives 33,554,433.
        int id = (1 << 25) + (++brokenIds & 0xFFFFFF);
        // A card without ThiefId sends new UUID(0, 0) so the packet never carries null. The notice
        // shows for 12 seconds, the slot offer() fills with ttlSeconds.
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TeamPromptPacket(
                id, false, 2,
                card.m_128403_("ThiefId") ? card.m_128342_("ThiefId") : new java.util.UUID(0, 0),
                card.m_128461_("Thief"), card.m_128461_("ThiefTeam"), card.m_128451_("Colour"),
                0, 0, card.m_128461_("Owner"), card.m_128461_("Alliance"), 12));
        player.m_6330_(net.minecraft.sounds.SoundEvents.f_11880_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35f, 1.4f);
    }

    /**
     * Counter for broken-pact alert ids; only its low 24 bits reach the id.
     */
    private static int brokenIds;

    /** The invite line with one-click accept and decline buttons. */
    public static MutableComponent chatLine(Alliances.Invite invite, Team from) {
        // The base line is dark aqua. Each button follows a space and carries its own colour.
        MutableComponent line = Component.m_237110_("message.bsp_core.alliance.invite_chat",
                invite.inviterName(), Teams.styled(from), invite.allianceName())
                .m_130940_(ChatFormatting.DARK_AQUA);
        line.m_130946_(" ").m_7220_(button("message.bsp_core.team.accept", ACCEPT_COMMAND,
                ChatFormatting.GREEN));
        line.m_130946_(" ").m_7220_(button("message.bsp_core.team.decline", DECLINE_COMMAND,
                ChatFormatting.RED));
        return line;
    }

    private static net.minecraft.network.chat.Component button(String key, String command,
                                                               ChatFormatting colour) {
        // A click runs the command at once. Hovering shows the command text, which can also be
        // typed by hand.
        return Component.m_237115_(key).m_130938_(style -> style.m_131140_(colour)
                .m_131162_(true)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new net.minecraft.network.chat.HoverEvent(
                        net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                        Component.m_237113_(command))));
    }
}
