/*
 * Carries a snapshot of an accelerator's state from server to client. encode writes the position,
 * world name, formed flag and counters, then a counted list of powers and a counted list of links.
 * decode reads them back in exactly that order, so a field added to one method must be added at
 * the same point in the other, or every later field is misread. handle passes the decoded view to
 * AcceleratorScreen.receive.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AcceleratorScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the whole view an accelerator panel can show. */
public record LinkViewPacket(
        BlockPos pos, String world, boolean formed, int in, int out,
        int energy, int energyCap, int maxLinks, int expanders,
        List<Power> powers, List<Link> links) {

    /** Active power: its ordinal and current level. */
    public record Power(int ordinal, int level) {}

    /** Linked endpoint plus its link state and rate. */
    public record Link(String world, BlockPos pos, int state, int rate) {}

    public static void encode(LinkViewPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130070_(msg.world);
        buf.writeBoolean(msg.formed);
        buf.m_130130_(msg.in);
        buf.m_130130_(msg.out);
        buf.m_130130_(msg.energy);
        buf.m_130130_(msg.energyCap);
        buf.m_130130_(msg.maxLinks);
        buf.m_130130_(msg.expanders);
        // Each list is preceded by its size so decode knows how many entries follow; an empty list
        // writes only a zero count.
        buf.m_130130_(msg.powers.size());
        for (Power p : msg.powers) {
            // writeByte keeps only the low eight bits, so ordinal and level, like link state
            // below, travel as single bytes; readByte returns them signed, in -128..127.
            buf.writeByte(p.ordinal);
            buf.writeByte(p.level);
        }
        buf.m_130130_(msg.links.size());
        for (Link l : msg.links) {
            buf.m_130070_(l.world);
            buf.m_130064_(l.pos);
            buf.writeByte(l.state);
            buf.m_130130_(l.rate);
        }
    }

    public static LinkViewPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        String world = buf.m_130277_();
        boolean formed = buf.readBoolean();
        int in = buf.m_130242_(), out = buf.m_130242_();
        int energy = buf.m_130242_(), cap = buf.m_130242_(), max = buf.m_130242_();
        int expanders = buf.m_130242_();
        int n = buf.m_130242_();
        List<Power> powers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) powers.add(new Power(buf.readByte(), buf.readByte()));
        n = buf.m_130242_();
        List<Link> links = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            links.add(new Link(buf.m_130277_(), buf.m_130135_(), buf.readByte(), buf.m_130242_()));
        }
        return new LinkViewPacket(pos, world, formed, in, out, energy, cap, max, expanders, powers, links);
    }

    /**
     * DistExecutor runs the inner supplier only on the client side, and the nested lambda keeps
     * AcceleratorScreen from loading elsewhere; the packet is marked handled either way.
     */
    public static void handle(LinkViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AcceleratorScreen.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
