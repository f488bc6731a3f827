/*
 * Lets an admin set or clear the group of one of three season prizes from the rewards screen.
 * Before writing, the client cuts the name to 36 with BSPNetwork.cut, and the read uses the same
 * limit. The server checks the sender and the open menu, validates the trimmed name, stores it
 * through SeasonData, and reports the result to the player.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonRewardsMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: set the {@code place}-th prize's group from the rewards screen. */
public record SeasonGroupPacket(int place, String group) {
    public static void encode(SeasonGroupPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.place);
        buf.m_130072_(BSPNetwork.cut(msg.group, 36), 36);
    }

    public static SeasonGroupPacket decode(FriendlyByteBuf buf) {
        return new SeasonGroupPacket(buf.m_130242_(), buf.m_130136_(36));
    }

    public static void handle(SeasonGroupPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Every check must pass: a sender exists, the open menu is an editable SeasonRewardsMenu,
        // the sender is an admin, and place is 0, 1 or 2. Otherwise the packet is ignored with no
        // reply.
        if (player != null && player.f_36096_ instanceof SeasonRewardsMenu menu
                && menu.editable() && Admins.isAdmin(player)
                && msg.place >= 0 && msg.place < 3) {
            String g = msg.group.trim();
            if (!SeasonData.validGroup(g)) {
                player.m_5661_(
                        Component.m_237115_("message.bsp_core.rewards.group_bad")
                                .m_130940_(ChatFormatting.RED), true);
            } else {
                SeasonData.setPrizeGroup(player.f_8924_, msg.place, g, player.m_36316_().getName());
                // An empty group after trimming picks the cleared message. The place is shown
                // one-based, so place 0 appears as 1.
                player.m_5661_(
                        Component.m_237110_(g.isEmpty() ? "message.bsp_core.rewards.group_cleared" : "message.bsp_core.rewards.group_set",
                                msg.place + 1, g).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
        ctx.get().setPacketHandled(true);
    }
}
