/*
 * Ships the spawnable catalogue from server to client as a count followed by one block per entry:
 * entity id, hostile flag, biome and structure string lists, three integers, a drop id and a
 * power. decode reads the fields in the same order. handle passes the rebuilt list straight to
 * ChamberRoster.receive before marking the packet handled.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.chamber.ChamberRoster;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the spawnable catalogue (see
 *  {@link com.tortavik.bsp_core.chamber.ChamberRoster}). */
public record ChamberRosterPacket(List<ChamberRoster.Entry> roster) {

    /** The caps only stop a corrupt packet ballooning. */
    private static final int MAX_MOBS = 2048;
    private static final int MAX_PLACES = 512;

    public static void encode(ChamberRosterPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.roster.size());
        for (ChamberRoster.Entry e : msg.roster) {
            buf.m_130072_(e.entity(), 256);
            buf.writeBoolean(e.hostile());
            // Both string lists are written with m_236828_ and read back with m_236838_, with each
            // string limited to 256 on both sides.
            buf.m_236828_(e.biomes(), (b, s) -> b.m_130072_(s, 256));
            buf.m_236828_(e.structures(), (b, s) -> b.m_130072_(s, 256));
            buf.m_130130_(e.places());
            buf.m_130130_(e.side());
            buf.m_130130_(e.height());
            buf.m_130072_(e.drop(), 256);
            // The power goes out one higher and decode subtracts one, so a power of -1 travels as
            // 0.
            buf.m_130130_(e.power() + 1);
        }
    }

    public static ChamberRosterPacket decode(FriendlyByteBuf buf) {
        // MAX_MOBS only caps the starting capacity; every entry sent is read.
        int n = buf.m_130242_();
        List<ChamberRoster.Entry> out = new ArrayList<>(Math.min(n, MAX_MOBS));
        for (int i = 0; i < n; i++) {
            String entity = buf.m_130136_(256);
            boolean hostile = buf.readBoolean();
            // The list factory caps each list's starting capacity at MAX_PLACES, whatever k
            // arrives.
            List<String> biomes = buf.m_236838_(k -> new ArrayList<>(Math.min(k, MAX_PLACES)), b -> b.m_130136_(256));
            List<String> structures = buf.m_236838_(k -> new ArrayList<>(Math.min(k, MAX_PLACES)), b -> b.m_130136_(256));
            // The three integers are read in the order places, side, height, matching the order
            // encode writes them.
            out.add(new ChamberRoster.Entry(entity, hostile, biomes, structures,
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130136_(256), buf.m_130242_() - 1));
        }
        return new ChamberRosterPacket(out);
    }

    public static void handle(ChamberRosterPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ChamberRoster.receive(msg.roster);
        ctx.get().setPacketHandled(true);
    }
}
