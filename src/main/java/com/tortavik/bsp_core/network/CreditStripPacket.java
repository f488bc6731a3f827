/*
 * Carries the credit places panel from server to client: the wants-credits flag plus up to MAX
 * place summaries. encode caps the list at MAX and writes each summary's fields in a fixed order.
 * decode reads them back in that same order and caps the count again, so the two methods must
 * change together. handle queues the update on the main thread and passes the packet to
 * ClientCredit.receive only on the client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientCredit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The credit places panel — place summaries + the wants-credits flag. */
public record CreditStripPacket(boolean wants, List<Summary> places) {

    /**
     * Both encode and decode clamp the summary count to this value, so a list of 300 places sends
     * only the first 256.
     */
    public static final int MAX = 256;

    /** key identifies the place the summary belongs to. */
    public record Summary(String key, long total, String name, String colour, String mark,
                          long endsMs, long durationMs) {}

    public static void encode(CreditStripPacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.wants);
        buf.m_130130_(Math.min(MAX, m.places.size()));
        for (int i = 0; i < Math.min(MAX, m.places.size()); i++) {
            Summary s = m.places.get(i);
            // Key and name are shortened with CreditAdminPacket.cut to the same limits that the
            // write calls and decode's reads use (80 and 64).
            buf.m_130072_(CreditAdminPacket.cut(s.key(), 80), 80);
            // A negative total is written as zero, so -5 arrives as 0.
            buf.m_130103_(Math.max(0L, s.total()));
            buf.m_130072_(CreditAdminPacket.cut(s.name(), 64), 64);
            buf.m_130072_(s.colour(), 16);
            buf.m_130072_(s.mark(), 1);
            buf.writeLong(s.endsMs());
            buf.m_130103_(s.durationMs());
        }
    }

    public static CreditStripPacket decode(FriendlyByteBuf buf) {
        boolean wants = buf.readBoolean();
        int n = Math.min(MAX, buf.m_130242_());
        List<Summary> places = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The constructor arguments follow encode's write order: key, total, name, colour,
            // mark, end time, duration.
            places.add(new Summary(buf.m_130136_(80), buf.m_130258_(), buf.m_130136_(64),
                    buf.m_130136_(16), buf.m_130136_(1), buf.readLong(), buf.m_130258_()));
        }
        return new CreditStripPacket(wants, places);
    }

    public static void handle(CreditStripPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCredit.receive(msg)));
        ctx.get().setPacketHandled(true);
    }
}
