/*
 * Turns a TradePostMenu.View into bytes on the server and rebuilds it on the client, where a
 * queued task hands it to TradePostScreen.receive. encode and decode must touch fields in exactly
 * the same order. Lots, traders and requests each go as a count followed by their entries, and
 * item lists use the paired items helpers. Strings are cut before writing to the same limits
 * decode reads with.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TradePostScreen;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: everything the trade-post screen shows: the player's balance, the market limits,
 * one page of lots, the items waiting to be collected, the trade requests both ways, and a status
 * message with its arguments. Item stacks travel whole.
 */
public record TradePostDataPacket(com.tortavik.bsp_core.trade.TradePostMenu.View view) {

    /**
     * Writes the count, then each stack; the reading overload expects exactly this layout.
     */
    private static void items(FriendlyByteBuf buf, List<net.minecraft.world.item.ItemStack> items) {
        buf.m_130130_(items.size()); items.forEach(buf::m_130055_);
    }

    /**
     * Reads back what the writing overload wrote, sizing the list by the count read first.
     */
    private static List<net.minecraft.world.item.ItemStack> items(FriendlyByteBuf buf) {
        int n = buf.m_130242_(); var out = new ArrayList<net.minecraft.world.item.ItemStack>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130267_()); return out;
    }

    public static void encode(TradePostDataPacket msg, FriendlyByteBuf buf) {
        var v = msg.view;
        // Fixed header: two longs and six counters, in the order decode reads them as balance,
        // now, tax, stacks, maxLots, days, myLots and total.
        buf.writeLong(v.balance()); buf.writeLong(v.now());
        buf.m_130130_(v.taxPercent()); buf.m_130130_(v.maxStacks()); buf.m_130130_(v.maxLots());
        buf.m_130130_(v.days()); buf.m_130130_(v.myLots()); buf.m_130130_(v.totalLots());
        buf.m_130130_(v.lots().size());
        for (var l : v.lots()) {
            // The lot id goes uncut at limit 16, while the seller name is cut to 32 to match
            // decode's 32.
            buf.m_130072_(l.id(), 16); buf.m_130077_(l.seller()); buf.m_130072_(BSPNetwork.cut(l.sellerName(), 32), 32);
            buf.writeLong(l.price()); buf.writeLong(l.listedMs()); buf.writeLong(l.endsMs()); items(buf, l.items());
        }
        // Paging figures follow the lot list, so decode reads them only after every lot is
        // consumed.
        buf.m_130130_(v.page()); buf.m_130130_(v.pages()); buf.m_130130_(v.matched());
        items(buf, v.collect()); buf.m_130130_(v.collectCount());
        buf.m_130130_(v.traders().size());
        for (var t : v.traders()) {
            buf.m_130077_(t.id()); buf.m_130072_(BSPNetwork.cut(t.name(), 32), 32);
            buf.m_130072_(BSPNetwork.cut(t.server(), 64), 64); buf.writeBoolean(t.busy());
        }
        buf.m_130130_(v.toMe().size());
        for (var r : v.toMe()) {
            buf.m_130077_(r.from()); buf.m_130072_(BSPNetwork.cut(r.name(), 32), 32);
            buf.m_130072_(BSPNetwork.cut(r.server(), 64), 64); buf.m_130130_(r.seconds());
        }
        // The outgoing request target is one string cut to 32, followed by its seconds and the
        // status message.
        buf.m_130072_(BSPNetwork.cut(v.requestTo(), 32), 32);
        buf.m_130130_(v.requestSeconds()); buf.m_130072_(BSPNetwork.cut(v.message(), 128), 128);
        buf.m_130130_(v.args().size());
        v.args().forEach(a -> buf.m_130072_(BSPNetwork.cut(a, 128), 128));
    }

    public static TradePostDataPacket decode(FriendlyByteBuf buf) {
        var balance = buf.readLong(); var now = buf.readLong();
        int tax = buf.m_130242_(), stacks = buf.m_130242_(), maxLots = buf.m_130242_(), days = buf.m_130242_();
        int myLots = buf.m_130242_(), total = buf.m_130242_();
        int n = buf.m_130242_(); var lots = new ArrayList<com.tortavik.bsp_core.trade.TradePostMenu.LotView>(n);
        // Java evaluates the LotView arguments left to right, which matches the write order: id,
        // seller, name, price, listed, ends, items.
        for (int i = 0; i < n; i++)
            lots.add(new com.tortavik.bsp_core.trade.TradePostMenu.LotView(
                    buf.m_130136_(16), buf.m_130259_(), buf.m_130136_(32), buf.readLong(), buf.readLong(), buf.readLong(), items(buf)));
        int page = buf.m_130242_(), pages = buf.m_130242_(), matched = buf.m_130242_();
        var collect = items(buf); int collectCount = buf.m_130242_();
        n = buf.m_130242_(); var traders = new ArrayList<com.tortavik.bsp_core.trade.TradePostMenu.TraderView>(n);
        for (int i = 0; i < n; i++)
            traders.add(new com.tortavik.bsp_core.trade.TradePostMenu.TraderView(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(64), buf.readBoolean()));
        n = buf.m_130242_(); var toMe = new ArrayList<com.tortavik.bsp_core.trade.TradePostMenu.RequestView>(n);
        for (int i = 0; i < n; i++)
            toMe.add(new com.tortavik.bsp_core.trade.TradePostMenu.RequestView(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(64), buf.m_130242_()));
        var to = buf.m_130136_(32); int secs = buf.m_130242_(); var message = buf.m_130136_(128);
        n = buf.m_130242_(); var args = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) args.add(buf.m_130136_(128));
        // The View constructor receives the fields in the order they were read, which is also the
        // wire order.
        return new TradePostDataPacket(new com.tortavik.bsp_core.trade.TradePostMenu.View(
                balance, now, tax, stacks, maxLots, days, myLots, total, lots, page, pages, matched,
                collect, collectCount, traders, toMe, to, secs, message, args));
    }

    public static void handle(TradePostDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the screen update only on the client side, so the client screen class
        // is not touched anywhere else.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.tortavik.bsp_core.client.TradePostScreen.receive(msg.view)));
        ctx.get().setPacketHandled(true);
    }
}
