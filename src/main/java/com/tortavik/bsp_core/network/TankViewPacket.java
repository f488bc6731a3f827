/*
 * Carries a tank's view from server to client as one flat byte sequence. Encode writes the header,
 * then three count-prefixed lists, then a presence flag and the optional chamber block. Decode
 * reads the same fields back in exactly that order, so a field added on one side must go at the
 * same spot on the other. On receipt, handle passes the rebuilt record to the tank screen on the
 * client side only.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TankScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the tank view for the screen — dimensions, stored amount and
 * capacity, the plain and totem pools, plus every port, cable and power entry, and
 * for a mob chamber its chamber tab. List sizes are capped on decode.
 */
public record TankViewPacket(BlockPos pos, int w, int h, int d, long stored, long capacity, long plain, long totem,
        List<Port> ports, List<Cable> cables, List<Power> powers, @Nullable Chamber chamber) {
    public record Power(int ordinal, int level, long mB, boolean live) {}

    public record Cable(BlockPos pos, int flow) {}

    public record Port(BlockPos pos, int mode, int in, int out) {}

    /** One mob the chamber may spawn: its share in permille, its main drop and that drop's power (-1 for none). */
    public record Spawn(String entity, int permille, String drop, int power) {}

    /** The chamber tab (see {@link com.tortavik.bsp_core.chamber.ChamberView#build}). */
    public record Chamber(int mode, int markPermille, String biome, int alive, int maxAlive, int nextSeconds,
            boolean serverFull, int maxHeight, List<Spawn> spawns, List<ItemStack> loot, String feedItem,
            int feedLevel, long[] feedMb, long minuteMb, int spawnTotal) {}

    /**
     * Decode mirrors this field order exactly. w, h and d go out as single bytes and are read back
     * signed, so only -128 to 127 survive the trip; a width of 200 would arrive as -56.
     */
    public static void encode(TankViewPacket m, FriendlyByteBuf buf) {
        buf.m_130064_(m.pos);
        buf.writeByte(m.w);
        buf.writeByte(m.h);
        buf.writeByte(m.d);
        buf.writeLong(m.stored);
        buf.writeLong(m.capacity);
        buf.writeLong(m.plain);
        buf.writeLong(m.totem);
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
        // This flag tells decode whether chamber fields follow; with a null chamber nothing more
        // is written.
        buf.writeBoolean(m.chamber != null);
        if (m.chamber != null) encode(m.chamber, buf);
    }

    private static void encode(Chamber c, FriendlyByteBuf buf) {
        buf.m_130130_(c.mode);
        buf.m_130130_(c.markPermille);
        buf.m_130070_(c.biome);
        buf.m_130130_(c.alive);
        buf.m_130130_(c.maxAlive);
        buf.m_130130_(c.nextSeconds);
        buf.writeBoolean(c.serverFull);
        buf.m_130130_(c.maxHeight);
        // Each spawn's power is sent shifted up by one, so the "none" value -1 travels as 0.
        // decodeChamber subtracts the one again, so a power of 3 goes out as 4 and comes back as
        // 3.
        buf.m_236828_(c.spawns, (b, s) -> {
            b.m_130070_(s.entity);
            b.m_130130_(s.permille);
            b.m_130070_(s.drop);
            b.m_130130_(s.power + 1);
        });
        buf.m_236828_(c.loot, FriendlyByteBuf::m_130055_);
        buf.m_130070_(c.feedItem);
        buf.m_130130_(c.feedLevel);
        // Exactly three feed amounts are always written: a shorter array is padded with zeros and
        // entries past index 2 are dropped, so {5, 7} goes out as 5, 7, 0.
        for (int i = 0; i < 3; i++) buf.writeLong(i < c.feedMb.length ? c.feedMb[i] : 0);
        buf.writeLong(c.minuteMb);
        buf.m_130130_(c.spawnTotal);
    }

    private static Chamber decodeChamber(FriendlyByteBuf buf) {
        int mode = buf.m_130242_(), mark = buf.m_130242_();
        String biome = buf.m_130277_();
        int alive = buf.m_130242_(), maxAlive = buf.m_130242_(), next = buf.m_130242_();
        boolean full = buf.readBoolean();
        int maxHeight = buf.m_130242_();
        // The bound of 64 applies only to the size hint handed to the ArrayList constructor, not
        // to the entry reader.
        List<Spawn> spawns = buf.m_236838_(n -> new ArrayList<>(Math.min(n, 64)),
                b -> new Spawn(b.m_130277_(), b.m_130242_(), b.m_130277_(), b.m_130242_() - 1));
        List<ItemStack> loot = buf.m_236838_(n -> new ArrayList<>(Math.min(n, 64)), FriendlyByteBuf::m_130267_);
        String feed = buf.m_130277_();
        int feedLevel = buf.m_130242_();
        long[] feedMb = {buf.readLong(), buf.readLong(), buf.readLong()};
        // Java evaluates arguments left to right, so the last two reads take minuteMb and then
        // spawnTotal, in their encoded order.
        return new Chamber(mode, mark, biome, alive, maxAlive, next, full, maxHeight, spawns, loot, feed, feedLevel,
                feedMb, buf.readLong(), buf.m_130242_());
    }

    public static TankViewPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int w = buf.readByte();
        int h = buf.readByte();
        int d = buf.readByte();
        long stored = buf.readLong();
        long capacity = buf.readLong();
        long plain = buf.readLong();
        long totem = buf.readLong();
        // Announced counts are held to 1024 ports, 4096 cables and 64 powers, which bounds both
        // the allocation and the loop. The server has to stay within these caps for the fields
        // after each list to line up.
        int n = Math.min(buf.m_130242_(), 1024);
        List<Port> ports = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are read left to right, matching the position, mode, in, out order that
            // encode writes.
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
        Chamber chamber = buf.readBoolean() ? decodeChamber(buf) : null;
        return new TankViewPacket(pos, w, h, d, stored, capacity, plain, totem, ports, cables, powers, chamber);
    }

    public static void handle(TankViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Thanks to the nested supplier, TankScreen.receive is reached only on the client
        // distribution, so a dedicated server never touches the screen class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TankScreen.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
