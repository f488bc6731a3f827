package com.tortavik.bsp_core.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspScores;
import com.tortavik.bsp_core.network.ScoreSyncPacket;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The scoreboard counts placed and carried totems and scores set by hand, and sends its top to players. */
class ScoreBoardTest extends HostTest {

    /** The board the player was sent last. */
    private List<ScoreService.Entry> sent(String player) {
        List<Object> packets = host.player(player).packets;
        for (int i = packets.size() - 1; i >= 0; i--) if (packets.get(i) instanceof ScoreSyncPacket p) return p.entries();
        return List.of();
    }

    @Test
    void placedAndCarriedTotemsAndScoresSetByHandMakeTheBoard() {
        start("alice", "bob");
        UUID alice = host.player("alice").m_20148_();
        UUID bob = host.player("bob").m_20148_();
        // Both carry their starting totem; alice places a second one.
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        mentions(host.run("alice", "/place 2 0 0"), "Placed at 2 0 0: CONSUME");
        host.tick(20);
        assertEquals(List.of(new ScoreService.Entry(alice, "alice", 2, 2, 0), new ScoreService.Entry(bob, "bob", 1, 1, 0)),
                sent("bob"));

        // A score set by hand counts on top of the totems: bob's total becomes 5.
        ScoreAdjust.Result[] set = new ScoreAdjust.Result[1];
        ScoreAdjust.set(host.server, bob, 5, "test", r -> set[0] = r);
        assertTrue(set[0].ok());
        assertEquals(4, set[0].adjust());
        host.tick(1);
        assertEquals(new ScoreService.Entry(bob, "bob", 1, 5, 0), sent("alice").get(0));
        assertEquals(1, BspScores.score(host.server, bob).orElseThrow().rank());

        ScoreAdjust.clear(host.server, bob, "test", r -> { });
        assertEquals(1, BspScores.points(host.server, bob));
    }
}
