/*
 * Carries the radiation admin settings and a status message from server to client and hands them
 * to the admin screen. encode writes the fields in record order, and decode reads them back in
 * that same order. handle defers delivery to the main thread and runs it only on the client side.
 * The ladder cap and the string limits (64 and 256) appear on both sides, so adding or moving a
 * field means changing encode and decode together.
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

/** Server -> client: the radiation settings shown on the admin screen, plus a status message. */
public record RadiationAdminPacket(int mode, String rank, int hours, List<String> ladder,
                                   int protectedNow, boolean enabled, int fullLevel, int maxSeen,
                                   double exponent, int blurPct, int cutPct, int maxLayers,
                                   int radius, int seconds, String message, boolean ok) {
    /**
     * Upper bound on ladder entries, applied when writing and when reading. A 70-entry ladder goes
     * out as a count of 64 followed by its first 64 entries.
     */
    public static final int MAX_RUNGS = 64;

    public static void encode(RadiationAdminPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.mode);
        buf.m_130072_(p.rank, 64);
        buf.m_130130_(p.hours);
        int n = Math.min(MAX_RUNGS, p.ladder.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(p.ladder.get(i), 64);
        buf.m_130130_(p.protectedNow);
        buf.writeBoolean(p.enabled);
        buf.m_130130_(p.fullLevel);
        buf.m_130130_(p.maxSeen);
        buf.writeDouble(p.exponent);
        buf.m_130130_(p.blurPct);
        buf.m_130130_(p.cutPct);
        buf.m_130130_(p.maxLayers);
        buf.m_130130_(p.radius);
        buf.m_130130_(p.seconds);
        buf.m_130072_(p.message, 256);
        buf.writeBoolean(p.ok);
    }

    public static RadiationAdminPacket decode(FriendlyByteBuf buf) {
        int mode = buf.m_130242_();
        String rank = buf.m_130136_(64);
        int hours = buf.m_130242_();
        int n = Math.min(MAX_RUNGS, buf.m_130242_());
        List<String> ladder = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ladder.add(buf.m_130136_(64));
        // Java evaluates constructor arguments left to right, so these inline reads consume the
        // buffer in the order encode wrote protectedNow through ok.
        return new RadiationAdminPacket(mode, rank, hours, ladder, buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(256), buf.readBoolean());
    }

    public static void handle(RadiationAdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen call is wrapped so it runs only on the client distribution, which keeps a
        // server from touching AdminScreen.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminScreen.receiveRadiation(msg)));
        ctx.get().setPacketHandled(true);
    }
}
