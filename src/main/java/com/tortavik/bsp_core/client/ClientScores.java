package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.looks.ScoreLeader;
import com.tortavik.bsp_core.score.ScoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The client's copy of the top of the totem scoreboard (ScoreSyncPacket), best first, shown as the totem board. */
public final class ClientScores {
    /** The totem board: a score screen wall whose board names none shows it. */
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "totems");

    private static volatile List<ScoreService.Entry> board = List.of();

    private ClientScores() {}

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.totems.title"), ClientScores::lines);
    }

    public static void accept(List<ScoreService.Entry> entries) {
        board = List.copyOf(entries);
        BspBoards.invalidate(BOARD);
    }

    /** Who leads the board, or null when nobody does (see {@link ScoreLeader}). */
    @Nullable
    public static UUID leader() {
        return ScoreLeader.leader(board);
    }

    /** One line a player, best first: the place and name, and the points. */
    public static List<BspBoards.BoardLine> lines() {
        List<ScoreService.Entry> now = board;
        List<BspBoards.BoardLine> out = new ArrayList<>();
        for (int i = 0; i < now.size(); i++) {
            out.add(BspBoards.BoardLine.of(Component.m_237113_((i + 1) + ". " + now.get(i).name()),
                    Component.m_237113_(String.valueOf(now.get(i).points()))));
        }
        return out;
    }
}
