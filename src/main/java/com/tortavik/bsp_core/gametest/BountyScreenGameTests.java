/*
 * Checks, in a test world, the data behind the bounty screen: which rows each player gets, with
 * notes shown only to the placer and to accepting hunters and a refusal reason for the placer and
 * the target. Accept and abandon must work only while the player stands in front of the board,
 * Collect must move the Collect box into the inventory, and the whole view packet must decode
 * intact. Every test goes through run, which installs fresh local stores, a pinned clock and
 * disabled staff and protected checks, then restores them. The helpers player and place build
 * funded players and real bounties through Bounties.place.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyBoardBlock;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.network.BountyViewPacket;
import com.tortavik.bsp_core.registry.ModBlocks;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/// The bounty screen as the player sees it — in world: every player gets the view made for them
/// (**notes only on their own hunts**, refusals computed), **actions only from in front of
/// a board**, and the whole view survives the wire.
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyScreenGameTests {

    private static final String EMPTY = "empty";
    /**
     * 3,600,000; D below is 24 times this, 86,400,000, and is the seventh argument of the Ask
     * built in place.
     */
    private static final long H = 3_600_000L;
    private static final long D = 24 * H;

    /**
     * A test body gets the server and the ledger that backs the bounty store installed for it.
     */
    private interface Body {
        void run(MinecraftServer server, BountyLedger ledger);
    }

    /// Run a body with a fresh ledger and stores that cannot reach out anywhere.
    private static void run(GameTestHelper h, Body body) {
        BountyLedger ledger = new BountyLedger();
        BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        // A fixed clock value gives every placement and view in a body the same time, which keeps
        // rows and the view's timestamp stable.
        long now = 1_800_000_000_000L;
        Bounties.useClock(() -> now);
        Bounties.staffCheck = (id, name) -> false;
        Bounties.protectedCheck = id -> false;
        try {
            body.run(h.m_177100_().m_7654_(), ledger);
        } finally {
            Bounties.useStore(oldB);
            Market.useStore(oldM);
            Bounties.useClock(null);
            Bounties.staffCheck = null;
            Bounties.protectedCheck = null;
        }
        h.m_177412_();
    }

    /**
     * Creates a survival mock player, registers it in the bank under its profile name and sets its
     * balance to the given amount.
     */
    private static ServerPlayer player(GameTestHelper h, long pieces) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MinecraftServer server = h.m_177100_().m_7654_();
        Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), r -> {});
        Bank.set(server, p.m_20148_(), pieces, "gametest", r -> {});
        return p;
    }

    /**
     * The callback writes into a one-element array because a lambda cannot assign a local; r[0] is
     * read right after the call, so this relies on the callback having run before place returns,
     * or r[0] is null.
     */
    private static Bounty place(MinecraftServer server, ServerPlayer placer, UUID target, String notes) {
        Bounties.Result[] r = new Bounties.Result[1];
        Bounties.place(server, placer, new Bounties.Ask(target, "Target", -1, 5000L, 0L, 0L, D, notes),
                x -> r[0] = x);
        return r[0].bounty();
    }

    /// Notes are shown only to the placer and to the hunters who accepted; the placer and the
    /// target get their refusals, and hunter counts are there for everyone.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void each_player_sees_notes_only_for_bounties_they_accepted_or_placed(GameTestHelper h) {
        // Four players, only the placer funded, and two bounties on the same target, so each
        // viewer sees the same two rows from a different side.
        run(h, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000L);
            ServerPlayer hunter = player(h, 0L);
            ServerPlayer other = player(h, 0L);
            ServerPlayer target = player(h, 0L);
            Bounty a = place(server, placer, target.m_20148_(), "Secret A");
            Bounty b = place(server, placer, target.m_20148_(), "Secret B");
            // The hunter accepts only a, which makes a and b differ for them.
            Bounties.accept(server, hunter.m_20148_(), "H", a.id, r -> {});

            List<BountyScreens.Row> forHunter = BountyScreens.rows(server, hunter.m_20148_());
            // orElseThrow ends the test with an exception if either bounty is missing from the
            // hunter's rows.
            BountyScreens.Row ha = forHunter.stream().filter(r -> r.id().equals(a.id)).findFirst().orElseThrow();
            BountyScreens.Row hb = forHunter.stream().filter(r -> r.id().equals(b.id)).findFirst().orElseThrow();
            h.m_246336_(ha.accepted() && ha.notes().equals("Secret A")
                    && !hb.accepted() && hb.notes().isEmpty(),
                    "the hunter reads only the notes of what they accepted");
            // The accepted bounty must sit at index 0 of the hunter's list.
            h.m_246336_(forHunter.get(0).id().equals(a.id), "their own hunts come first");

            List<BountyScreens.Row> forOther = BountyScreens.rows(server, other.m_20148_());
            // An uninvolved player must see no notes, zero flags and an empty refusal on every
            // row.
            h.m_246336_(forOther.stream().allMatch(r -> r.notes().isEmpty()
                    && r.flags() == 0 && r.refusal().isEmpty()),
                    "anyone else sees no notes and may accept");

            List<BountyScreens.Row> forPlacer = BountyScreens.rows(server, placer.m_20148_());
            // Every row is the placer's own, so each must show notes and the refusal "own".
            h.m_246336_(forPlacer.stream().allMatch(r -> r.mine() && !r.notes().isEmpty()
                    && r.refusal().equals("own")),
                    "the placer sees their notes and may not accept their own");
            List<BountyScreens.Row> forTarget = BountyScreens.rows(server, target.m_20148_());
            h.m_246336_(forTarget.stream().allMatch(r -> r.notes().isEmpty()
                    && r.refusal().equals("target")),
                    "the target sees no notes and may not hunt themselves");
            // Only a has a hunter, and the rows' order for the target is not fixed, so either of
            // the first two rows may carry the count 1.
            h.m_246336_(forTarget.get(0).hunters() == 1 || forTarget.get(1).hunters() == 1,
                    "hunter counts are there for everyone");
        });
    }

    /// Accepting and abandoning only go through while the player stands in front of the board
    /// the screen was opened at, and not at all once that board is gone.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void actions_work_only_while_standing_at_the_board(GameTestHelper h) {
        run(h, (server, ledger) -> {
            BlockPos rel = new BlockPos(4, 1, 4);
            // Same board setup as the other board tests: the board at relative (4,1,4) facing
            // north, with parts added by placeParts.
            h.m_177252_(rel, ModBlocks.BOUNTY_BOARD.get().m_49966_()
                    .m_61124_(BountyBoardBlock.FACING, Direction.NORTH));
            BlockPos c = h.m_177449_(rel);
            BountyBoardBlock.placeParts(h.m_177100_(), c, Direction.NORTH);
            ServerPlayer placer = player(h, 100_000L);
            ServerPlayer hunter = player(h, 0L);
            Bounty b = place(server, placer, UUID.randomUUID(), "");
            GlobalPos at = GlobalPos.m_122643_(h.m_177100_().m_46472_(), c);
            // Registers the board for the hunter before any move; near and act both check against
            // this entry.
            BountyScreens.openedAt(hunter.m_20148_(), at);
            try {
                // 30 blocks toward negative z from the board must not count as near, so the accept
                // that follows must leave the bounty without this hunter.
                hunter.m_6034_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() - 30);
                h.m_277053_(BountyScreens.near(hunter), "30 blocks away is not at the board");
                BountyScreens.act(hunter, BountyScreens.Action.ACCEPT, b.id, 0);
                h.m_277053_(Bounties.find(server, b.id).get().hasHunter(hunter.m_20148_()),
                        "so accepting does nothing");

                // Two blocks toward negative z counts as in front of the board, so accept and then
                // abandon both take effect.
                hunter.m_6034_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() - 2);
                h.m_246336_(BountyScreens.near(hunter), "2 blocks in front is at the board");
                BountyScreens.act(hunter, BountyScreens.Action.ACCEPT, b.id, 0);
                h.m_246336_(Bounties.find(server, b.id).get().hasHunter(hunter.m_20148_()),
                        "and accepting works");
                BountyScreens.act(hunter, BountyScreens.Action.ABANDON, b.id, 1);
                h.m_277053_(Bounties.find(server, b.id).get().hasHunter(hunter.m_20148_()),
                        "as does abandoning");

                // Once the board is removed, near must fail even though the hunter has not moved.
                BountyBoardBlock.removeBoard(h.m_177100_(), c, Direction.NORTH, null);
                h.m_277053_(BountyScreens.near(hunter), "once the board is gone, nothing more");
            } finally {
                // The opened-at entry is dropped even if a check throws.
                BountyScreens.forget(hunter.m_20148_());
            }
        });
    }

    /// The Collect action moves everything in the player's Collect box into their inventory.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_collect_action_hands_the_collect_box_over(GameTestHelper h) {
        run(h, (server, ledger) -> {
            BlockPos rel = new BlockPos(4, 1, 4);
            h.m_177252_(rel, ModBlocks.BOUNTY_BOARD.get().m_49966_()
                    .m_61124_(BountyBoardBlock.FACING, Direction.NORTH));
            BlockPos c = h.m_177449_(rel);
            BountyBoardBlock.placeParts(h.m_177100_(), c, Direction.NORTH);
            ServerPlayer p = player(h, 0L);
            // The player stands two blocks in front and has the screen registered there, so
            // Collect passes the at-the-board rule.
            p.m_6034_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() - 2);
            BountyScreens.openedAt(p.m_20148_(), GlobalPos.m_122643_(h.m_177100_().m_46472_(), c));
            try {
                // Three diamond coins and five of a second item go into the Collect box through
                // the market store installed by run.
                Market.store(server).addCollect(server, p.m_20148_(),
                        List.of(new ItemStack(CoinTier.DIAMOND.coin(), 3), new ItemStack(Items.f_41837_, 5)));
                BountyScreens.act(p, BountyScreens.Action.COLLECT, "", 0);
                // The inventory must hold exactly those counts, and the box must then be empty.
                h.m_246336_(p.m_150109_().m_18947_(CoinTier.DIAMOND.coin()) == 3
                        && p.m_150109_().m_18947_(Items.f_41837_) == 5, "the coins and the logs are in the inventory");
                h.m_246336_(Market.store(server).peekCollect(server, p.m_20148_()).isEmpty(),
                        "the Collect box is empty");
            } finally {
                BountyScreens.forget(p.m_20148_());
            }
        });
    }

    /// Rows with their notes, the page, the answer, the Collect box and the rules with the
    /// player's money all survive the wire.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_view_travels_whole(GameTestHelper h) {
        run(h, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000L);
            // Seven gold coins in the inventory should show up in the rules' coin array at the
            // GOLD tier's ordinal.
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 7));
            // Notes with non-ASCII letters and a newline test the string encoding of rows.
            Bounty b = place(server, placer, UUID.randomUUID(), "\u00c4 note with \u00fc and a line\nbreak");
            List<ItemStack> box = List.of(new ItemStack(Items.f_42415_, 2));
            // Page 2, open true and the answer "ok" are distinct values, so any field swapped or
            // dropped in transit shows up.
            BountyViewPacket v = new BountyViewPacket(Bounties.now(), 2, true, "ok",
                    BountyScreens.rows(server, placer.m_20148_()), box, BountyScreens.rules(server, placer));
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            BountyViewPacket.encode(v, buf);
            BountyViewPacket back = BountyViewPacket.decode(buf);
            // This ledger holds only bounty b, so row 0 is b and must carry its notes.
            h.m_246336_(back.rows().equals(v.rows()) && back.rows().get(0).notes().equals(b.notes)
                    && back.page() == 2 && back.open() && back.result().equals("ok"),
                    "rows, notes, page and answer survive");
            h.m_246336_(back.collect().size() == 1 && ItemStack.m_41728_(back.collect().get(0), box.get(0)),
                    "the Collect box survives");
            BountyScreens.Rules r = back.rules();
            // open must be 1 because one bounty was placed; the fee is compared with the value
            // sent, and the bank balance, maximum and copper rate come from their live sources.
            h.m_246336_(r.coins()[CoinTier.GOLD.ordinal()] == 7 && r.pieces() == Bank.pieces(server, placer.m_20148_())
                    && r.open() == 1 && r.maxOpen() == Bounties.maxOpen() && r.feePercent() == v.rules().feePercent()
                    && r.piecesPerCopper() == Bounties.piecesPerCopper(), "the rules and money survive: " + r);
        });
    }

}
