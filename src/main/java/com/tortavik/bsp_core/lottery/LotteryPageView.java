/*
 * Carries everything the lottery page displays, and writes it to or reads it from a network buffer
 * in one fixed field order. encode and decode must walk the fields in the same sequence, or every
 * field after the first mismatch is read wrongly. The name and win lists are capped at MAX_NAMES
 * and WINS, so longer lists arrive truncated, and decode reads at most those counts.
 */
package com.tortavik.bsp_core.lottery;

import com.tortavik.bsp_core.network.BSPNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What the lottery page shows. The name and win lists are capped on the wire.
 */
public record LotteryPageView(long pot, List<String> names, int in, int standing, String rank,
                              int days, List<Win> wins, int phase, long phaseMs, long countdownMs,
                              String winner, long winPieces, long now) {

    /** Entrants sent at most; bounds the packet. */
    public static final int MAX_NAMES = 200;
    /**
     * Recent wins sent at most.
     */
    public static final int WINS = 5;
    /** The blank view. */
    public static final LotteryPageView EMPTY = new LotteryPageView(0, List.of(), 0, -1, "", 7,
            List.of(), 0, 0, 6000, "", 0, 0);

    public record Win(String name, long pieces, long ms) {}

    /** standing is sent shifted by one so -1 ("no entry") stays non-negative on the wire. */
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(pot);
        // The count written is the capped size, so it always equals the number of names that
        // follow; 250 entrants write a count of 200 and then 200 names.
        buf.m_130130_(Math.min(MAX_NAMES, names.size()));
        names.stream().limit(MAX_NAMES).forEach(n -> buf.m_130072_(BSPNetwork.cut(n, 16), 16));
        buf.m_130130_(in);
        buf.m_130130_(standing + 1);
        buf.m_130072_(BSPNetwork.cut(rank, 32), 32);
        buf.m_130130_(days);
        // Same pattern as the names: the capped count first, then that many name, pieces and ms
        // triples.
        buf.m_130130_(Math.min(WINS, wins.size()));
        wins.stream().limit(WINS).forEach(w -> {
            buf.m_130072_(BSPNetwork.cut(w.name, 16), 16);
            buf.writeLong(w.pieces);
            buf.writeLong(w.ms);
        });
        // The scalar tail follows the wins in this order, and decode reads it back in the same
        // order.
        buf.m_130130_(phase);
        buf.writeLong(phaseMs);
        buf.writeLong(countdownMs);
        buf.m_130072_(BSPNetwork.cut(winner, 16), 16);
        buf.writeLong(winPieces);
        buf.writeLong(now);
    }

    public static LotteryPageView decode(FriendlyByteBuf buf) {
        long pot = buf.readLong();
        // The count is clamped to MAX_NAMES again, so an oversized count cannot drive an unbounded
        // loop.
        int n = Math.min(MAX_NAMES, buf.m_130242_());
        List<String> names = new ArrayList<>(n);
        for (int i = 0; i < n; i++) names.add(buf.m_130136_(16));
        int in = buf.m_130242_();
        // Undoes the shift in encode: a 0 read back becomes -1 (no entry), and a 3 becomes 2.
        int standing = buf.m_130242_() - 1;
        String rank = buf.m_130136_(32);
        int days = buf.m_130242_();
        n = Math.min(WINS, buf.m_130242_());
        List<Win> wins = new ArrayList<>(n);
        for (int i = 0; i < n; i++) wins.add(new Win(buf.m_130136_(16), buf.readLong(), buf.readLong()));
        // Java evaluates constructor arguments left to right, so these reads run in exactly the
        // order encode wrote phase through now.
        return new LotteryPageView(pot, names, in, standing, rank, days, wins, buf.m_130242_(),
                buf.readLong(), buf.readLong(), buf.m_130136_(16), buf.readLong(), buf.readLong());
    }
}
