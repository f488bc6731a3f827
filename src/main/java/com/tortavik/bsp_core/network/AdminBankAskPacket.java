/*
 * Carries an admin's bank request from client to server. A factory builds the OPEN form, encode
 * and decode write and read the fields in one fixed order, and handle passes the decoded request
 * to AdminBank.act on the server's main thread, but only when there is a sending player.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.AdminBank;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: an admin opens or acts on a player's bank. */
public record AdminBankAskPacket(Action action, UUID player, long rowId, long pieces, int coins, boolean other,
                                 String entry) {

    public enum Action {OPEN, REFUND, CANCEL_LOT, CANCEL_ORDER}

    public static AdminBankAskPacket open(UUID player) {
        // OPEN needs only the target player, so the row, amount, coin, flag and entry fields are
        // filled with zeros, false and an empty string.
        return new AdminBankAskPacket(Action.OPEN, player, 0, 0, 0, false, "");
    }

    public static void encode(AdminBankAskPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130077_(m.player);
        buf.writeLong(m.rowId);
        buf.writeLong(m.pieces);
        buf.m_130130_(m.coins);
        buf.writeBoolean(m.other);
        buf.m_130072_(BSPNetwork.cut(m.entry, 32), 32);
    }

    public static AdminBankAskPacket decode(FriendlyByteBuf buf) {
        return new AdminBankAskPacket(buf.m_130066_(Action.class), buf.m_130259_(), buf.readLong(), buf.readLong(),
                buf.m_130242_(), buf.readBoolean(), buf.m_130136_(32));
    }

    public static void handle(AdminBankAskPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A packet with no sending player is dropped, yet it is still marked handled below.
        if (sender != null) ctx.get().enqueueWork(() -> AdminBank.act(sender, m));
        ctx.get().setPacketHandled(true);
    }
}
