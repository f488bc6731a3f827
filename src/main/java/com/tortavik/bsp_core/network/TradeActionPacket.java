/*
 * Carries one trade-menu action from a participant to the server and applies it to the trade
 * behind the sender's open menu. handle queues work only when that menu is a TradeMenu with a
 * trade. The queued task must pass the menu's action limit, and chat must also pass its chat
 * limit. run then dispatches on the action and resyncs the sender with a status key.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.trade.Trade;
import com.tortavik.bsp_core.trade.TradeMenu;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: one action by a participant inside the trade menu (their own piece offer, ready/unready, or chat). */
public record TradeActionPacket(Action action, long amount, String text) {

    public enum Action { PIECES, READY, UNREADY, SAY }

    public static void encode(TradeActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.writeLong(msg.amount);
        buf.m_130072_(msg.text, 256);
    }

    public static TradeActionPacket decode(FriendlyByteBuf buf) {
        return new TradeActionPacket(buf.m_130066_(Action.class), buf.readLong(), buf.m_130136_(256));
    }

    public static void handle(TradeActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        var player = ctx.get().getSender();
        // This check runs before queuing, and the menu captured here is the one the queued task
        // later uses.
        if (player != null && player.f_36096_ instanceof TradeMenu menu && menu.trade() != null) {
            ctx.get().enqueueWork(() -> {
                long now = System.currentTimeMillis();
                // Raw packet spam is ignored before any work. Chat has its own bucket on top.
                if (!menu.actionLimit.allow(now)) return;
                if (msg.action == Action.SAY && !menu.chatLimit.allow(now)) {
                    TradeMenu.sync(player, "message.bsp_core.trade.too_fast", List.of());
                    return;
                }
                run(player, menu.trade(), msg);
            });
        }
        ctx.get().setPacketHandled(true);
    }

    static void run(ServerPlayer player, com.tortavik.bsp_core.trade.Trade trade, TradeActionPacket msg) {
        var me = player.m_20148_();
        switch (msg.action) {
            // For PIECES, READY and UNREADY a returned "ok" clears the status. Any other key k is
            // shown as message.bsp_core.trade.k.
            case PIECES -> { String key = trade.setPieces(me, msg.amount); TradeMenu.sync(player, key.equals("ok") ? "" : "message.bsp_core.trade." + key, List.of()); }
            case READY -> { String key = trade.ready(me); TradeMenu.sync(player, key.equals("ok") ? "" : "message.bsp_core.trade." + key, List.of()); }
            case UNREADY -> { String key = trade.unready(me); TradeMenu.sync(player, key.equals("ok") ? "" : "message.bsp_core.trade." + key, List.of()); }
            // Chat always resyncs with an empty message, whatever say does with the text.
            case SAY -> { trade.say(me, msg.text); TradeMenu.sync(player, "", List.of()); }
        }
    }
}
