/*
 * Carries a server timestamp and a list of bounty entries to the client. encode writes the
 * timestamp, a count and then each entry's fields in a fixed order, and decode must read the same
 * fields in that same order to rebuild the record. handle passes the decoded time and entries to
 * ClientBounties.accept only on the client side, and marks the packet handled on either side.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.BountySummary;
import com.tortavik.bsp_core.client.ClientBounties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** All live bounties, as a summary for the client. */
public record BountySummaryPacket(long now, List<BountySummary.Entry> entries) {

    public static void encode(BountySummaryPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.now);
        buf.m_130130_(msg.entries.size());
        for (BountySummary.Entry e : msg.entries) {
            buf.m_130072_(BSPNetwork.cut(e.id(), 16), 16);
            buf.m_130077_(e.target());
            buf.m_130072_(BSPNetwork.cut(e.targetName(), 16), 16);
            buf.m_130072_(BSPNetwork.cut(e.placerName(), 16), 16);
            // The tier goes out one higher and decode subtracts the same one, so a tier of -1
            // travels as 0 and comes back as -1.
            buf.m_130130_(e.coinTier() + 1);
            buf.m_130103_(e.amount());
            buf.m_130103_(e.bonus());
            buf.writeLong(e.bonusEndsMs());
            buf.writeLong(e.placedMs());
            buf.writeLong(e.endsMs());
            buf.m_130130_(e.hunters());
        }
    }

    public static BountySummaryPacket decode(FriendlyByteBuf buf) {
        long now = buf.readLong();
        // Decode reads every entry sent; the initial capacity is at most 200, whatever count arrives.
        int n = buf.m_130242_();
        List<BountySummary.Entry> entries = new ArrayList<>(Math.min(n, 200));
        for (int i = 0; i < n; i++) {
            // Constructor arguments are evaluated left to right, so these reads run in exactly the
            // order encode wrote the fields; reordering either side shifts every later field.
            entries.add(new BountySummary.Entry(buf.m_130136_(16), buf.m_130259_(),
                    buf.m_130136_(16), buf.m_130136_(16), buf.m_130242_() - 1,
                    buf.m_130258_(), buf.m_130258_(), buf.readLong(),
                    buf.readLong(), buf.readLong(), buf.m_130242_()));
        }
        return new BountySummaryPacket(now, entries);
    }

    public static void handle(BountySummaryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the ClientBounties call inside a lambda that DistExecutor runs
        // only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBounties.accept(msg.now, msg.entries));
        ctx.get().setPacketHandled(true);
    }
}
