/*
 * Sends one player's bank history, market lots and buy orders from server to client for the admin
 * bank screen, then passes the decoded packet to AdminBankClient.receive on the client's main
 * thread. encode writes the header fields, then a count-prefixed block of rows, one of lots and
 * one of orders, and last the result string, and decode must read them in exactly that order. Each
 * list is capped to a fixed maximum both when written and when read, so the count on the wire
 * never exceeds what decode accepts.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.client.AdminBankClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one player's bank rows, market lots and orders, for the admin bank screen. Capped so a long
 * history never overflows a packet.
 */
public record AdminBankDataPacket(UUID player, String name, boolean online, boolean canEdit, boolean reached, long pieces,
                                  int[] coins, List<BspBank.Row> rows, List<BspMarket.Lot> lots,
                                  List<BspMarket.Order> orders, String result) {

    /**
     * Caps on bank rows, on lots and on orders each, and on item stacks per lot. encode and decode
     * use the same constants, so changing a cap on one side only would break the read order.
     */
    private static final int MAX_ROWS = 600;
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_STACKS = 64;

    public static void encode(AdminBankDataPacket m, FriendlyByteBuf buf) {
        buf.m_130077_(m.player);
        buf.m_130072_(BSPNetwork.cut(m.name, 64), 64);
        buf.writeBoolean(m.online);
        buf.writeBoolean(m.canEdit);
        buf.writeBoolean(m.reached);
        buf.writeLong(m.pieces);
        buf.m_130089_(m.coins);
        // The count sent is the capped size, so with 700 rows only the first 600 are written and
        // the rest are dropped, not sent in a later packet.
        int rows = Math.min(m.rows.size(), MAX_ROWS);
        buf.m_130130_(rows);
        for (int i = 0; i < rows; i++) {
            BspBank.Row r = m.rows.get(i);
            buf.writeLong(r.id());
            buf.writeLong(r.ms());
            buf.m_130072_(BSPNetwork.cut(r.type(), 16), 16);
            buf.m_130072_(BSPNetwork.cut(r.with(), 64), 64);
            buf.m_130072_(BSPNetwork.cut(r.detail(), 255), 255);
            buf.writeLong(r.pieces());
            // Tier is shifted up by one and decode subtracts one, so a tier of -1 goes on the wire
            // as 0 and comes back as -1.
            buf.m_130130_(r.coinTier() + 1);
            buf.writeInt(r.coinCount());
            buf.m_130072_(BSPNetwork.cut(r.serverId(), 64), 64);
            buf.writeLong(r.refundedPieces());
            buf.m_130130_(r.refundedCoins());
            buf.writeLong(r.refundOf());
        }
        int lots = Math.min(m.lots.size(), MAX_ENTRIES);
        buf.m_130130_(lots);
        for (int i = 0; i < lots; i++) {
            BspMarket.Lot l = m.lots.get(i);
            buf.m_130072_(BSPNetwork.cut(l.id(), 32), 32);
            buf.writeLong(l.price());
            buf.writeLong(l.listedMs());
            buf.writeLong(l.endsMs());
            buf.m_130072_(BSPNetwork.cut(l.serverId(), 64), 64);
            // Each lot's stacks are capped separately, so a lot with 80 stacks arrives with only
            // its first 64.
            int n = Math.min(l.items().size(), MAX_STACKS);
            buf.m_130130_(n);
            for (int k = 0; k < n; k++) buf.m_130055_(l.items().get(k));
        }
        int orders = Math.min(m.orders.size(), MAX_ENTRIES);
        buf.m_130130_(orders);
        for (int i = 0; i < orders; i++) {
            BspMarket.Order o = m.orders.get(i);
            buf.m_130072_(BSPNetwork.cut(o.id(), 32), 32);
            buf.m_130055_(o.item());
            buf.m_130130_(o.wanted());
            buf.m_130130_(o.filled());
            buf.writeLong(o.each());
            buf.writeLong(o.placedMs());
            buf.writeLong(o.endsMs());
            buf.m_130072_(BSPNetwork.cut(o.serverId(), 64), 64);
        }
        buf.m_130072_(BSPNetwork.cut(m.result, 32), 32);
    }

    public static AdminBankDataPacket decode(FriendlyByteBuf buf) {
        UUID player = buf.m_130259_();
        String name = buf.m_130136_(64);
        boolean online = buf.readBoolean();
        boolean canEdit = buf.readBoolean();
        boolean reached = buf.readBoolean();
        long pieces = buf.readLong();
        int[] coins = buf.m_130116_(16);
        // The cap is applied again on read, and because encode already capped the count, a count
        // written by encode passes through unchanged.
        int rn = Math.min(buf.m_130242_(), MAX_ROWS);
        List<BspBank.Row> rows = new ArrayList<>(rn);
        // Java evaluates constructor arguments left to right, so these reads follow the write
        // order in encode field by field.
        for (int i = 0; i < rn; i++) rows.add(new BspBank.Row(buf.readLong(), buf.readLong(), buf.m_130136_(16),
                buf.m_130136_(64), buf.m_130136_(255), buf.readLong(), buf.m_130242_() - 1,
                buf.readInt(), buf.m_130136_(64), buf.readLong(), buf.m_130242_(), buf.readLong()));
        int ln = Math.min(buf.m_130242_(), MAX_ENTRIES);
        List<BspMarket.Lot> lots = new ArrayList<>(ln);
        for (int i = 0; i < ln; i++) {
            String id = buf.m_130136_(32);
            long price = buf.readLong();
            long listed = buf.readLong();
            long ends = buf.readLong();
            String server = buf.m_130136_(64);
            int n = Math.min(buf.m_130242_(), MAX_STACKS);
            List<ItemStack> items = new ArrayList<>(n);
            for (int k = 0; k < n; k++) items.add(buf.m_130267_());
            // The owner's UUID and name are not on the wire for each lot, so every lot takes the
            // packet's own player and name.
            lots.add(new BspMarket.Lot(id, player, name, price, listed, ends, server, items));
        }
        int on = Math.min(buf.m_130242_(), MAX_ENTRIES);
        List<BspMarket.Order> orders = new ArrayList<>(on);
        // Orders likewise take the header's player and name as their owner, and their arguments
        // are read left to right in the same order encode wrote them.
        for (int i = 0; i < on; i++) orders.add(new BspMarket.Order(buf.m_130136_(32), player, name,
                buf.m_130267_(), buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readLong(), buf.readLong(),
                buf.m_130136_(64)));
        return new AdminBankDataPacket(player, name, online, canEdit, reached, pieces, coins, rows, lots, orders,
                buf.m_130136_(32));
    }

    public static void handle(AdminBankDataPacket m, Supplier<NetworkEvent.Context> ctx) {
        // The client-only call is wrapped in DistExecutor so that the client class is only touched
        // on the client side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminBankClient.receive(m)));
        ctx.get().setPacketHandled(true);
    }
}
