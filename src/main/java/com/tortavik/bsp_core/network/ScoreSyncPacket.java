package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ClientScores;
import com.tortavik.bsp_core.score.ScoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the top of the totem scoreboard, best first, handed to {@link ClientScores}. */
public record ScoreSyncPacket(List<ScoreService.Entry> entries) {

    /** Most rows one packet carries; ScoreService sends at most this many. */
    public static final int MAX = 100;

    private static final int NAME_MAX = 32;

    /** Field order must match decode; the best tier goes one up, so -1 (no totem) is sent as 0. */
    public static void encode(ScoreSyncPacket msg, FriendlyByteBuf buf) {
        int n = Math.min(MAX, msg.entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            ScoreService.Entry e = msg.entries.get(i);
            buf.m_130077_(e.id());
            buf.m_130072_(BSPNetwork.cut(e.name(), NAME_MAX), NAME_MAX);
            buf.m_130130_(e.totems());
            buf.m_130130_(e.points());
            buf.m_130130_(e.bestTier() + 1);
        }
    }

    public static ScoreSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > MAX) throw new IllegalArgumentException("score board of " + n);
        List<ScoreService.Entry> entries = new ArrayList<>(n);
        // Arguments are read left to right, in encode's order.
        for (int i = 0; i < n; i++) entries.add(new ScoreService.Entry(buf.m_130259_(), buf.m_130136_(NAME_MAX),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1));
        return new ScoreSyncPacket(entries);
    }

    public static void handle(ScoreSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientScores.accept(msg.entries));
        ctx.get().setPacketHandled(true);
    }
}
