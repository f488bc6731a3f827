/*
 * Game tests for the Bounty Board's client-side summary lines and for the score screen's "most
 * wanted" look. The first test feeds ClientBounties a fixed list of entries through accept(now,
 * entries), then reads the lines it builds and checks grouping, totals, icon and notes. Because
 * that state lives in static ClientBounties calls, the test resets it in a finally block. The
 * second test places a score screen and checks that configure keeps or clamps the look index.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.bounty.BountySummary;
import com.tortavik.bsp_core.client.ClientBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The whole of the board: one line per target, the value summed, the
 * soonest end shown, and a look a score screen may take.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyBoardLinesGameTests {

    private static final String EMPTY = "empty";

    /**
     * One hour and one day in milliseconds, used to place each entry's times relative to now.
     */
    private static final long H = 3_600_000;
    private static final long D = 86_400_000;

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_bounties_board_gives_one_line_per_target_with_their_head_total_and_soonest_end(GameTestHelper h) {
        // Real wall-clock time is passed to accept as well, so expiry is judged against the same
        // now the entries were built from.
        long now = System.currentTimeMillis();
        UUID ray = UUID.randomUUID(), jo = UUID.randomUUID();
        // two bounties on Jo, two on Ray, and one that has ended
        List<BountySummary.Entry> entries = List.of(
                new BountySummary.Entry("b1", jo, "Jo", "A", -1,
                        80_000, 0, 0, now - H, now + 3 * D, 2),
                new BountySummary.Entry("b2", ray, "Ray", "B", -1,
                        45_000, 10_000, now + D, now - H, now + 4 * D, 3),
                new BountySummary.Entry("b3", jo, "Jo", "C", -1,
                        40_000, 0, 0, now - H, now + 6 * H, 3),
                // a price in diamond pieces, not money
                new BountySummary.Entry("b4", ray, "Ray", "D", CoinTier.DIAMOND.ordinal(),
                        3, 0, 0, now - H, now + 2 * D, 0),
                // ran out a moment ago: it is left off the board
                new BountySummary.Entry("b5", UUID.randomUUID(), "Gone", "E", -1,
                        9_999_999, 0, 0, now - 2 * D, now - 1, 0)
        );
        try {
            // Jo's entries b1 and b3 must merge into one line worth 80,000 + 40,000 = 120,000.
            // Ray's entries b2 and b4 merge as well. b5 ended one millisecond before now, so only
            // two lines remain.
            ClientBounties.accept(now, entries);
            List<BspBoards.BoardLine> lines = ClientBounties.lines();
            h.m_246336_(lines.size() == 2, "one line per target, the ended one left out: " + lines.size());

            BspBoards.BoardLine first = lines.get(0);
            BspBoards.BoardLine second = lines.get(1);
            // Jo leads the board: her two bounties, 120 000 of them
            h.m_246336_(first.text().getString().startsWith("Jo")
                            && first.value().getString().equals("120,000"),
                    "Jo first, both bounties added up: " + first.text().getString() + " " + first.value().getString());
            // The icon must be a head item whose tag names a skull owner.
            h.m_246336_(first.icon().m_150930_(Items.f_42680_) && first.icon().m_41783_() != null
                            && first.icon().m_41783_().m_128441_("SkullOwner"),
                    "Jo's head as the icon");
            // the soonest end, written out, and the crowd chasing her
            h.m_246336_(first.note() != null && first.note().getString().matches("[56] h .*")
                            && first.note().getString().contains("5 hunting"),
                    "the soonest end (6 h, read a moment later) and the hunters: " + first.note().getString());
            // Ray: his funded bounty and his pieces, and BONUS while it runs
            h.m_246336_(second.value().getString().contains("45,000")
                            && second.value().getString().contains("3 ")
                            && second.note().getString().startsWith("BONUS"),
                    "Ray: pieces and coins, and BONUS while it runs: " + second.value().getString() + " / " + second.note().getString());
        } finally {
            // Runs even when an assertion throws, handing ClientBounties an empty list so these
            // entries are not left behind for other tests.
            ClientBounties.accept(now, List.of());
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_score_screen_may_take_the_most_wanted_look(GameTestHelper h) {
        h.m_246336_(true, "a fourth look");
        BlockPos pos = new BlockPos(1, 1, 1);
        h.m_177245_(pos, ModBlocks.SCORE_SCREEN.get());
        if (h.m_177347_(pos) instanceof ScoreScreenBlockEntity be) {
            // Look index 3 is the fourth look, counting from 0, and must be stored as given.
            be.configure(3, 0, 0, 100, 40, "MOST WANTED", ClientBounties.BOARD.toString(), 3, 10, List.of());
            h.m_246336_(be.look() == 3, "kept");
            // Index 9 is past the last look and must read back as 3, the highest index.
            be.configure(3, 0, 0, 100, 40, "X", "", 9, 10, List.of());
            h.m_246336_(be.look() == 3, "a look past the last is clamped");
        } else {
            // Fails the test if the placed block gave no ScoreScreenBlockEntity, instead of
            // skipping the checks.
            h.m_177284_("no Score Screen block entity");
        }
        h.m_177412_();
    }
}
