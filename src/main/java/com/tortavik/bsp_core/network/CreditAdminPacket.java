/*
 * Sends the credit-card admin menu's state to the client in four capped sections: kinds with their
 * given counts, shops, plot names with their server lists, and then the message and two flags.
 * encode clamps each count to its MAX_ constant and cuts each string to the limit used for its
 * write. decode reads the sections in the same order and clamps the counts again. handle queues
 * AdminScreen.receiveCredit to run only on the client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the credit-card menu's state — the defined {@code kinds}
 *  as tags, a {@code given} count per kind, the {@code shops} list, the
 *  {@code plots} name list, and a one-line {@code message} for the screen's
 *  status row. */
public record CreditAdminPacket(List<CompoundTag> kinds,
                                List<Integer> given, List<Shop> shops,
                                List<PlotName> plots,
                                String message, boolean ok, boolean answer) {

    /** One shop. */
    public record Shop(String id, String name, String parent) {}
    /** One plot name: its count and its servers (a "+N" entry when capped). */
    public record PlotName(String name, int count, List<String> servers) {}

    /**
     * These caps cover kinds, shops, plots and servers per plot; encode and decode both apply each
     * one, so the count written and the count read agree.
     */
    public static final int MAX_KINDS = 200, MAX_SHOPS = 500, MAX_PLOTS = 500,
            MAX_SERVERS = 16;

    public static void encode(CreditAdminPacket m, FriendlyByteBuf buf) {
        int k = Math.min(MAX_KINDS, m.kinds.size());
        buf.m_130130_(k);
        for (int i = 0; i < k; i++) {
            buf.m_130079_(m.kinds.get(i));
            // given is matched to kinds by index, and a kind with no entry in given is sent with
            // 0; for example, three kinds with two counts send the third as 0.
            buf.m_130130_(i < m.given.size() ? m.given.get(i) : 0);
        }
        int s = Math.min(MAX_SHOPS, m.shops.size());
        buf.m_130130_(s);
        for (int i = 0; i < s; i++) {
            buf.m_130072_(cut(m.shops.get(i).id(), 64), 64);
            buf.m_130072_(cut(m.shops.get(i).name(), 64), 64);
            buf.m_130072_(cut(m.shops.get(i).parent(), 64), 64);
        }
        int p = Math.min(MAX_PLOTS, m.plots.size());
        buf.m_130130_(p);
        for (int i = 0; i < p; i++) {
            buf.m_130072_(cut(m.plots.get(i).name(), 64), 64);
            buf.m_130130_(m.plots.get(i).count());
            List<String> servers = m.plots.get(i).servers();
            // n is the count written; with 20 servers, n is 16 and shown is 15, so 15 names go out
            // and then "+5" fills the sixteenth slot.
            int n = Math.min(MAX_SERVERS, servers.size());
            // The overflow marker takes the last slot, so the list stays
            // within MAX_SERVERS.
            int shown = servers.size() > MAX_SERVERS ? MAX_SERVERS - 1 : n;
            buf.m_130130_(n);
            for (int j = 0; j < shown; j++) {
                buf.m_130072_(cut(servers.get(j), 32), 32);
            }
            // shown is below n only when the list went over the cap; exactly 16 servers send all
            // 16 names and no marker.
            if (shown < n) {
                buf.m_130072_("+" + (servers.size() - shown), 32);
            }
        }
        buf.m_130072_(cut(m.message, 256), 256);
        buf.writeBoolean(m.ok);
        buf.writeBoolean(m.answer);
    }

    /** Truncate to {@code max} chars so the string fits its wire cap. */
    static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static CreditAdminPacket decode(FriendlyByteBuf buf) {
        // Each count is clamped with the same cap the encoder used, so a larger count cannot size
        // the lists past it.
        int k = Math.min(MAX_KINDS, buf.m_130242_());
        List<CompoundTag> kinds = new ArrayList<>(k);
        List<Integer> given = new ArrayList<>(k);
        for (int i = 0; i < k; i++) {
            CompoundTag t = buf.m_130260_();
            // A null tag from the buffer becomes an empty CompoundTag, so every kind entry is
            // non-null.
            kinds.add(t == null ? new CompoundTag() : t);
            given.add(buf.m_130242_());
        }
        int s = Math.min(MAX_SHOPS, buf.m_130242_());
        List<Shop> shops = new ArrayList<>(s);
        for (int i = 0; i < s; i++) {
            shops.add(new Shop(buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64)));
        }
        int p = Math.min(MAX_PLOTS, buf.m_130242_());
        List<PlotName> plots = new ArrayList<>(p);
        for (int i = 0; i < p; i++) {
            String name = buf.m_130136_(64);
            int count = buf.m_130242_();
            int n = Math.min(MAX_SERVERS, buf.m_130242_());
            List<String> servers = new ArrayList<>(n);
            for (int j = 0; j < n; j++) {
                servers.add(buf.m_130136_(32));
            }
            // List.copyOf gives an unmodifiable list, so each received plot's server list cannot
            // be changed afterwards.
            plots.add(new PlotName(name, count, List.copyOf(servers)));
        }
        String message = buf.m_130136_(256);
        boolean ok = buf.readBoolean();
        return new CreditAdminPacket(kinds, given, shops, plots, message, ok,
                buf.readBoolean());
    }

    public static void handle(CreditAdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued, and DistExecutor further limits it to the client dist before
        // AdminScreen is touched.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminScreen.receiveCredit(msg)));
        ctx.get().setPacketHandled(true);
    }
}
