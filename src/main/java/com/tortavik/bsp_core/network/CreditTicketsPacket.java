/*
 * Sends one page of issued credit tickets from the server to the admin screen: a ticket kind, an
 * overall total and up to MAX rows. total is written as given and travels separately from the row
 * count, which is capped at MAX. encode writes each row's fields in order, and decode reads them
 * back in that order. handle queues AdminScreen.receiveCreditTickets on the client thread.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-admin: a page of issued credit tickets for the admin screen. */
public record CreditTicketsPacket(String kind, int total, List<Row> rows) {

    public static final int MAX = 200;

    public record Row(String serial, String holder, long left, long firstUseMs, long endsMs,
                      boolean voided) {}

    public static void encode(CreditTicketsPacket m, FriendlyByteBuf buf) {
        buf.m_130072_(CreditAdminPacket.cut(m.kind, 32), 32);
        buf.m_130130_(m.total);
        // The clamped count is what gets written, so encode and decode agree on how many rows
        // follow. For example, 250 rows send 200.
        int n = Math.min(MAX, m.rows.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Row r = m.rows.get(i);
            buf.m_130072_(r.serial(), 16);
            buf.m_130072_(r.holder(), 16);
            // A negative remaining amount is written as zero.
            buf.m_130103_(Math.max(0L, r.left()));
            buf.writeLong(r.firstUseMs());
            buf.writeLong(r.endsMs());
            buf.writeBoolean(r.voided());
        }
    }

    public static CreditTicketsPacket decode(FriendlyByteBuf buf) {
        String kind = buf.m_130136_(32);
        int total = buf.m_130242_();
        int n = Math.min(MAX, buf.m_130242_());
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The argument order matches encode: serial, holder, left, first use, end, voided.
            rows.add(new Row(buf.m_130136_(16), buf.m_130136_(16),
                    buf.m_130258_(), buf.readLong(), buf.readLong(), buf.readBoolean()));
        }
        return new CreditTicketsPacket(kind, total, rows);
    }

    public static void handle(CreditTicketsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminScreen.receiveCreditTickets(msg)));
        ctx.get().setPacketHandled(true);
    }
}
