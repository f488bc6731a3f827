package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.admin.SeasonRewardsMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: an action of the admin panel itself. {@link #CLOSED} tells the server that a
 * staffer left an admin view (the bank page goes back to the panel); {@link #SEASON_REWARDS} opens
 * the season's prize rows for a staffer.
 */
public record AdminActionPacket(int action) {

    public static final int CLOSED = 0;
    public static final int SEASON_REWARDS = 1;

    public static void encode(AdminActionPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.action);
    }

    public static AdminActionPacket decode(FriendlyByteBuf buf) {
        return new AdminActionPacket(buf.m_130242_());
    }

    /**
     * The server keeps nothing for an open admin view (each page is asked for and answered on
     * its own), so a closed view needs no work here; unknown actions are ignored too. The prize rows
     * open for staff only, editable for an admin.
     */
    public static void handle(AdminActionPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (m.action == SEASON_REWARDS && player != null && Admins.isModerator(player)) SeasonRewardsMenu.open(player);
        ctx.get().setPacketHandled(true);
    }
}
