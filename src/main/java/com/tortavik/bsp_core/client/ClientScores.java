package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.looks.ScoreLeader;
import com.tortavik.bsp_core.score.ScoreService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/** The client's copy of the top of the totem scoreboard (ScoreSyncPacket), best first. */
public final class ClientScores {

    private static volatile List<ScoreService.Entry> board = List.of();

    private ClientScores() {}

    public static void accept(List<ScoreService.Entry> entries) {
        board = List.copyOf(entries);
    }

    /** Who leads the board, or null when nobody does (see {@link ScoreLeader}). */
    @Nullable
    public static UUID leader() {
        return ScoreLeader.leader(board);
    }
}
