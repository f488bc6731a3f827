package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.kit.KitActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C->S: a player asks the server to do something with the kits menu. The
 *  client never sends an amount, a price or an item, only the action and a kit id. */
public record KitActionPacket(Action action, String kitId) {

    public enum Action { OPEN, REFRESH, REDEEM, TAKE }

    /**
     * For actions that need no kit. kitId goes out as the empty string.
     */
    public static KitActionPacket of(Action action) { return new KitActionPacket(action, ""); }

    /**
     * Action then kitId. Decode reads them in the same order with the same 32 limit.
     */
    public static void encode(KitActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130072_(m.kitId, 32);
    }

    public static KitActionPacket decode(FriendlyByteBuf buf) {
        return new KitActionPacket(buf.m_130066_(Action.class), buf.m_130136_(32));
    }

    public static void handle(KitActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A packet with no sender is dropped but still marked handled.
        if (player != null) KitActions.apply(player, msg);
        ctx.get().setPacketHandled(true);
    }
}
