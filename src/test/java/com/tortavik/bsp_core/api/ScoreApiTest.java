/*
 * Places a second shatter totem for alice, then checks the ranked board, her counts and the
 * ScoreEvent for the change. The board refreshes on a period, so the interval is shortened and
 * ticks are run before reading.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.ScoreEvent;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Another mod reads the ranked board through BspScores and hears each change of points. */
class ScoreApiTest extends HostTest {

    @AfterEach
    void refreshBack() {
        // The test shortens the refresh interval, so it is put back to 30 seconds afterwards.
        BSPConfig.SCORE_REFRESH_SECONDS.set(30);
    }

    @Test
    void aSecondTotemRaisesItsOwnerOnTheBoardAndIsPosted() {
        start("alice", "bob");
        List<ScoreEvent> events = posted(ScoreEvent.class);
        UUID alice = host.player("alice").m_20148_();
        host.tick(20); // the first board, which is posted as no change
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        BSPConfig.SCORE_REFRESH_SECONDS.set(5);
        // At 20 ticks a second, 100 ticks are 5 seconds, which reaches the next refresh at the
        // shortened interval.
        host.tick(100); // a placed totem counts at the next periodic refresh

        // With two totems, alice now ranks first and bob second.
        assertEquals(List.of("alice:1", "bob:2"), BspScores.board(host.server).stream().map(s -> s.name() + ":" + s.rank()).toList());
        assertEquals(2, BspScores.totemsHeld(host.server, alice));
        assertEquals(1, BspScores.bestTier(host.server, alice), "the stored tier 0 reads as 1");
        assertEquals(0, BspScores.totemsHeld(host.server, UUID.randomUUID()));
        // The event carries the new total 2 and a delta of 1 for the one placed totem; the
        // supplier prints all events if the check fails.
        assertTrue(events.stream().anyMatch(e -> e instanceof ScoreEvent.Changed c && c.getPlayer().equals(alice)
                && c.getPoints() == 2 && c.getDelta() == 1 && c.getBestTier() == 1), events::toString);
    }
}
