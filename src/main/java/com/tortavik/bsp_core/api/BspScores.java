package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.score.ScoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Sibling-mod API for the season score: read-only access to the ranked board
 * kept by {@link ScoreService}.
 */
public final class BspScores {

    private BspScores() {}

    /** @see ScoreService.Entry */
    public record Score(UUID player, String name, int rank,
            int points, int totems, int bestTier) {}

    /**
     * Full standing for one player, with rank, or empty when the player is not
     * on the board.
     */
    public static Optional<Score> score(MinecraftServer server, UUID player) {
        List<ScoreService.Entry> board = ScoreService.board();
        for (int i = 0; i < board.size(); i++) {
            // Rank is the 1-based position in board order; the first matching entry wins.
            if (board.get(i).id().equals(player)) return Optional.of(of(board.get(i), i + 1));
        }
        return Optional.empty();
    }

    /** The points total, 0 if unknown. */
    public static int points(MinecraftServer server, UUID player) {
        // Each of these getters scans the whole board again through score().
        return score(server, player).map(Score::points).orElse(0);
    }

    /** Totems currently held, 0 if unknown. */
    public static int totemsHeld(MinecraftServer server, UUID player) {
        return score(server, player).map(Score::totems).orElse(0);
    }

    /** The best tier ever held, 0 if unknown. */
    public static int bestTier(MinecraftServer server, UUID player) {
        // 0 can only mean unknown, because of() adds 1: a stored tier 0 reports as 1.
        return score(server, player).map(Score::bestTier).orElse(0);
    }

    /** The whole board, ranked. */
    public static List<Score> board(MinecraftServer server) {
        List<ScoreService.Entry> board = ScoreService.board();
        List<Score> out = new ArrayList<>(board.size());
        // Rank i + 1 puts the first entry at rank 1, as in score().
        for (int i = 0; i < board.size(); i++) out.add(of(board.get(i), i + 1));
        return out;
    }

    /**
     * Shared by score() and board() so both report the same rank and tier.
     */
    private static Score of(ScoreService.Entry e, int rank) {
        // The API reports the tier one higher than the entry stores it.
        return new Score(e.id(), e.name(), rank, e.points(), e.totems(), e.bestTier() + 1);
    }
}
