/*
 * Sends one page of buy orders to the client screen as a TradePostMenu.OrdersView. Each order goes
 * as a fixed sequence: id, buyer, name, item stack, wanted and filled counts, price each, placed
 * and end times, and carried. Six paging and limit counters follow. decode reads the same
 * sequence, and the queued client task passes the rebuilt view to TradePostScreen.receiveOrders.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TradePostScreen;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: one page of buy orders for the trade-post screen, with the paging figures,
 * the player's own order count, the order limit and the total. Items travel whole.
 */
public record TradePostOrdersPacket(com.tortavik.bsp_core.trade.TradePostMenu.OrdersView view) {

    public static void encode(TradePostOrdersPacket msg, FriendlyByteBuf buf) {
        var v = msg.view;
        buf.m_130130_(v.orders().size());
        for (var o : v.orders()) {
            buf.m_130072_(o.id(), 16); buf.m_130077_(o.buyer()); buf.m_130072_(BSPNetwork.cut(o.buyerName(), 32), 32);
            // This field order is the argument order of the OrderView constructor in decode.
            // wanted and filled go as counters, while each, placedMs and endsMs go as longs.
            buf.m_130055_(o.item()); buf.m_130130_(o.wanted()); buf.m_130130_(o.filled()); buf.writeLong(o.each());
            buf.writeLong(o.placedMs()); buf.writeLong(o.endsMs()); buf.m_130130_(o.carried());
        }
        buf.m_130130_(v.page()); buf.m_130130_(v.pages()); buf.m_130130_(v.matched());
        buf.m_130130_(v.mine()); buf.m_130130_(v.maxOrders()); buf.m_130130_(v.total());
    }

    public static TradePostOrdersPacket decode(FriendlyByteBuf buf) {
        // At most 36 orders are read from the count. For example, a count of 40 reads 36.
        int n = Math.min(buf.m_130242_(), 36);
        var orders = new ArrayList<com.tortavik.bsp_core.trade.TradePostMenu.OrderView>(n);
        for (int i = 0; i < n; i++)
            orders.add(new com.tortavik.bsp_core.trade.TradePostMenu.OrderView(
                    buf.m_130136_(16), buf.m_130259_(), buf.m_130136_(32), buf.m_130267_(),
                    buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readLong(), buf.readLong(), buf.m_130242_()));
        // The six trailing counters are read in argument order, matching encode's page, pages,
        // matched, mine, maxOrders and total.
        return new TradePostOrdersPacket(new com.tortavik.bsp_core.trade.TradePostMenu.OrdersView(
                orders, buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
    }

    /**
     * The view is handed to the screen only on the client side, inside the queued work.
     */
    public static void handle(TradePostOrdersPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.tortavik.bsp_core.client.TradePostScreen.receiveOrders(msg.view)));
        ctx.get().setPacketHandled(true);
    }
}
