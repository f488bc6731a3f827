package com.tortavik.bsp_core.looks;

import com.tortavik.bsp_core.score.ScoreService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Who leads the board: unique, strictly highest, and 1 or more. A tie for the top, an empty board or a top score
 * below 1 means nobody.
 */
public final class ScoreLeader {

    private ScoreLeader() {}

    public static @Nullable UUID leader(List<ScoreService.Entry> board) {
        ScoreService.Entry top = null;
        boolean shared = false;
        for (ScoreService.Entry e : board) {
            // A later equal score marks a tie and a later higher one clears it, so only a tie at
            // the final top counts.
            if (top == null || e.points() > top.points()) {
                top = e;
                shared = false;
            } else if (e.points() == top.points()) {
                shared = true;
            }
        }
        // An empty board leaves top null.
        return top == null || shared || top.points() < 1 ? null : top.id();
    }
}
