package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TankScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the tank view for the screen — dimensions, stored amount and
 * capacity, plus every port, cable and power entry. List sizes are capped on decode.
 */
public record TankViewPacket(BlockPos pos, int w, int h, int d, long stored, long capacity,
        List<Port> ports, List<Cable> cables, List<Power> powers) {
    public record Power(int ordinal, int level, long mB, boolean live) {}

    public record Cable(BlockPos pos, int flow) {}

    public record Port(BlockPos pos, int mode, int in, int out) {}

    /**
     * Field order must match decode exactly. w, h, d and port mode each travel as one byte and
     * decode signed, so only -128..127 survive. A width of 200 would arrive as -56.
     */
    public static void encode(TankViewPacket m, FriendlyByteBuf buf) {
        buf.m_130064_(m.pos);
        buf.writeByte(m.w);
        buf.writeByte(m.h);
        buf.writeByte(m.d);
        buf.writeLong(m.stored);
        buf.writeLong(m.capacity);
        buf.m_130130_(m.ports.size());
        for (Port p : m.ports) {
            buf.m_130064_(p.pos);
            buf.writeByte(p.mode);
            buf.m_130130_(p.in);
            buf.m_130130_(p.out);
        }
        buf.m_130130_(m.cables.size());
        for (Cable c : m.cables) {
            buf.m_130064_(c.pos);
            buf.m_130130_(c.flow);
        }
        buf.m_130130_(m.powers.size());
        for (Power p : m.powers) {
            buf.m_130130_(p.ordinal);
            buf.m_130130_(p.level);
            buf.writeLong(p.mB);
            buf.writeBoolean(p.live);
        }
    }

    public static TankViewPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int w = buf.readByte();
        int h = buf.readByte();
        int d = buf.readByte();
        long stored = buf.readLong();
        long capacity = buf.readLong();
        // Counts are clamped to 1024 ports, 4096 cables and 64 powers, so a bad count cannot size
        // a huge list. Senders must stay within these caps, because any surplus entries would be
        // read as the next count and fields.
        int n = Math.min(buf.m_130242_(), 1024);
        List<Port> ports = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ports.add(new Port(buf.m_130135_(), buf.readByte(), buf.m_130242_(), buf.m_130242_()));
        }
        int m = Math.min(buf.m_130242_(), 4096);
        List<Cable> cables = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            cables.add(new Cable(buf.m_130135_(), buf.m_130242_()));
        }
        int k = Math.min(buf.m_130242_(), 64);
        List<Power> powers = new ArrayList<>(k);
        for (int i = 0; i < k; i++) {
            powers.add(new Power(buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readBoolean()));
        }
        return new TankViewPacket(pos, w, h, d, stored, capacity, ports, cables, powers);
    }

    public static void handle(TankViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps TankScreen from loading unless running on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TankScreen.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
