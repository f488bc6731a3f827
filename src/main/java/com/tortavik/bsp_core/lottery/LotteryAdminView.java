/*
 * Carries the admin page's state from the server to the client. encode writes every field in a
 * fixed order and decode reads them back in exactly that order, so a field added to the record
 * must go into both at the same position. Lists are cut to 64 entries on both sides and strings
 * are cut before writing to the same length the reader accepts.
 */
package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.network.BSPNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the admin page shows: the pot, the settings, the selectable
 * ranks, the listed players and the counts.
 */
public record LotteryAdminView(long pot, int days, List<String> leftOut, List<String> ranks,
                               List<Row> rows, int in, int out, int seen, boolean busy, long now,
                               String message, List<String> args, boolean open) {

    /** Most rows sent; {@code seen} gives the full count. */
    public static final int MAX_ROWS = 300;

    /**
     * Holds a zero pot and zero counts, seven days, empty lists and no message, and does not ask
     * the client to open the page.
     */
    public static final LotteryAdminView EMPTY = new LotteryAdminView(
            0, 7, List.of(), List.of(), List.of(), 0, 0, 0,
            false, 0, "", List.of(), false);

    /** {@code rank} is the group that left them out, when it was one and not an operator. */
    public record Row(String name, long seenMs, String ranks, int standing, String rank) {}

    /**
     * Each string is first shortened with BSPNetwork.cut to the limit passed beside it (16 for a
     * name, 64 for ranks, 32 for the rank, 128 for the message), so the reader's matching limit is
     * never exceeded.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(pot);
        buf.m_130130_(days);
        strings(buf, leftOut);
        strings(buf, ranks);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130072_(BSPNetwork.cut(r.name, 16), 16);
            buf.writeLong(r.seenMs);
            buf.m_130072_(BSPNetwork.cut(r.ranks, 64), 64);
            buf.m_130130_(r.standing);
            buf.m_130072_(BSPNetwork.cut(r.rank, 32), 32);
        }
        buf.m_130130_(in);
        buf.m_130130_(out);
        buf.m_130130_(seen);
        buf.writeBoolean(busy);
        buf.writeLong(now);
        buf.m_130072_(BSPNetwork.cut(message, 128), 128);
        strings(buf, args);
        buf.writeBoolean(open);
    }

    public static LotteryAdminView decode(FriendlyByteBuf buf) {
        long pot = buf.readLong();
        int days = buf.m_130242_();
        List<String> leftOut = strings(buf);
        List<String> ranks = strings(buf);
        // Caps the row count read from the buffer, so a count above 300 still builds at most 300
        // rows.
        int n = Math.min(MAX_ROWS, buf.m_130242_());
        List<Row> rows = new ArrayList<>(n);
        // Java evaluates the constructor arguments left to right, which keeps these reads in the
        // order encode wrote name, seenMs, ranks, standing and rank.
        for (int i = 0; i < n; i++)
            rows.add(new Row(buf.m_130136_(16), buf.readLong(), buf.m_130136_(64),
                    buf.m_130242_(), buf.m_130136_(32)));
        int in = buf.m_130242_();
        int out = buf.m_130242_();
        int seen = buf.m_130242_();
        boolean busy = buf.readBoolean();
        long now = buf.readLong();
        String message = buf.m_130136_(128);
        List<String> args = strings(buf);
        return new LotteryAdminView(pot, days, leftOut, ranks, rows, in, out, seen, busy, now,
                message, args, buf.readBoolean());
    }

    /** At most 64 strings of at most 64 characters each. */
    private static void strings(FriendlyByteBuf buf, List<String> list) {
        // A list of 70 entries writes the count 64 and only its first 64 strings, so the count
        // always matches what follows and the reader stays in step.
        int n = Math.min(64, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(BSPNetwork.cut(list.get(i), 64), 64);
    }

    private static List<String> strings(FriendlyByteBuf buf) {
        // Applies the same cap of 64 on reading, whatever count arrives.
        int n = Math.min(64, buf.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(64));
        return out;
    }
}
