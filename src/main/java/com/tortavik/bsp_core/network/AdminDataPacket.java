/*
 * Sends season state and one row per player from server to client for the admin screen, where
 * AdminScreen.receive takes the decoded packet. encode writes the season header, then a count of
 * rows, and for each row its fields, a count-prefixed list of totems, the coin array and the vault
 * figures, and decode reads them in the same order. Unlike the bank data packet, the row and totem
 * counts are sent in full, with no cap.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: season state and per-player rows for the admin screen. */
public record AdminDataPacket(boolean open, boolean canEdit, String here, boolean network, int season, int day,
                              String lastWinner, int lastWinnerPoints, int holderHours, int holderMinutesLeft,
                              int[] decoyRanges, boolean chunksOnlineOnly, List<Row> rows) {
    public record Totem(int tier, boolean carried, String server, String dimension, BlockPos pos) {}
    public record Row(UUID id, String name, boolean online, int points, int totemPoints, int adjust, int totemCount,
                      List<Totem> totems, int[] coins, int vaultValue, int vaultBlocks) {}

    public static void encode(AdminDataPacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.open);
        buf.writeBoolean(m.canEdit);
        buf.m_130072_(BSPNetwork.cut(m.here, 64), 64);
        buf.writeBoolean(m.network);
        buf.m_130130_(m.season);
        buf.m_130130_(m.day);
        buf.m_130072_(m.lastWinner, 32);
        buf.m_130130_(m.lastWinnerPoints);
        buf.m_130130_(m.holderHours);
        // Minutes left is shifted up by one and decode subtracts one, so -1 is sent as 0 and read
        // back as -1.
        buf.m_130130_(m.holderMinutesLeft + 1);
        buf.m_130089_(m.decoyRanges);
        buf.writeBoolean(m.chunksOnlineOnly);
        buf.m_130130_(m.rows.size());
        // The write order inside each row must match the per-row reads in decode, including the
        // totem list nested before the coins.
        for (Row r : m.rows) {
            buf.m_130077_(r.id);
            buf.m_130072_(r.name, 32);
            buf.writeBoolean(r.online);
            buf.m_130130_(r.points);
            buf.m_130130_(r.totemPoints);
            buf.m_130130_(r.adjust);
            buf.m_130130_(r.totemCount);
            // The totem list gets its own count, separate from the totemCount field above, so
            // decode knows how many totem entries follow.
            buf.m_130130_(r.totems.size());
            for (Totem t : r.totems) {
                buf.m_130130_(t.tier);
                buf.writeBoolean(t.carried);
                buf.m_130072_(BSPNetwork.cut(t.server, 64), 64);
                buf.m_130072_(BSPNetwork.cut(t.dimension, 128), 128);
                buf.m_130064_(t.pos);
            }
            buf.m_130089_(r.coins);
            buf.m_130130_(r.vaultValue);
            buf.m_130130_(r.vaultBlocks);
        }
    }

    public static AdminDataPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        boolean canEdit = buf.readBoolean();
        String here = buf.m_130136_(64);
        boolean network = buf.readBoolean();
        int season = buf.m_130242_();
        int day = buf.m_130242_();
        String winner = buf.m_130136_(32);
        int winnerPoints = buf.m_130242_();
        int holderHours = buf.m_130242_();
        // Undoes the shift of one made in encode.
        int holderLeft = buf.m_130242_() - 1;
        int[] decoyRanges = buf.m_130116_(8);
        boolean chunksOnlineOnly = buf.readBoolean();
        int n = buf.m_130242_();
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            String name = buf.m_130136_(32);
            boolean online = buf.readBoolean();
            int points = buf.m_130242_();
            int totemPoints = buf.m_130242_();
            int adjust = buf.m_130242_();
            int count = buf.m_130242_();
            int tn = buf.m_130242_();
            List<Totem> totems = new ArrayList<>(tn);
            // Arguments are read left to right, so tier, carried flag, server, dimension and
            // position come off the buffer in the order encode wrote them.
            for (int k = 0; k < tn; k++) totems.add(new Totem(buf.m_130242_(), buf.readBoolean(), buf.m_130136_(64),
                    buf.m_130136_(128), buf.m_130135_()));
            // The coin array and the two vault values are read as the last constructor arguments,
            // matching their place after the totem loop in encode.
            rows.add(new Row(id, name, online, points, totemPoints, adjust, count, totems,
                    buf.m_130116_(16), buf.m_130242_(), buf.m_130242_()));
        }
        return new AdminDataPacket(open, canEdit, here, network, season, day, winner, winnerPoints, holderHours,
                holderLeft, decoyRanges, chunksOnlineOnly, rows);
    }

    public static void handle(AdminDataPacket m, Supplier<NetworkEvent.Context> ctx) {
        // AdminScreen.receive is called only on the client, and the packet is marked handled on
        // either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminScreen.receive(m));
        ctx.get().setPacketHandled(true);
    }
}
