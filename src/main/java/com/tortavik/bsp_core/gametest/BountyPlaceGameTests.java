/*
 * Checks, in a test world, that a bounty can be placed from the board screen only on a player the
 * bank knows under both that id and that name, and only while the placer stands in front of the
 * board the screen was opened at. A second test checks that the place request, a search and the
 * player list each decode equal to what was encoded. The first test swaps in fresh local bounty
 * and market stores and disables the staff and protected checks, then restores all of them in a
 * finally block, so nothing leaks into other tests.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyBoardBlock;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.network.BountyPlacePacket;
import com.tortavik.bsp_core.network.BountyPlayersPacket;
import com.tortavik.bsp_core.registry.ModBlocks;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/// **Placing** a bounty from the board screen, in world: the target must be a player the **bank**
/// knows by that name, placing only works in front of the board, and the place request and the
/// player list travel whole.
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyPlaceGameTests {

    /**
     * Passed as the first annotation attribute of each test here.
     */
    private static final String EMPTY = "empty";
    /**
     * Equals 24 × 3,600,000 = 86,400,000 and fills the seventh argument of every Ask in the first
     * test.
     */
    private static final long D = 24L * 3_600_000L;

    /// A bounty goes only on a player the bank knows under that id and name (in any case, stored
    /// with the bank's spelling), and nothing is placed once the placer walks away from the board.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_place_page_only_puts_bounties_on_players_the_bank_knows_by_that_name(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        BountyLedger ledger = new BountyLedger();
        // The previous store is kept so the finally block can put it back; the checks read only
        // this ledger's open bounties.
        BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        // Both checks answer false, so no placement below is turned away for staff or protection
        // reasons; they are reset to null in the finally block.
        Bounties.staffCheck = (id, playerName) -> false;
        Bounties.protectedCheck = id -> false;
        ServerPlayer placer = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            // The placer is registered and given 100,000, so a lack of money is not what blocks
            // any placement.
            Bank.ensure(server, placer.m_20148_(), placer.m_36316_().getName(), r -> {});
            Bank.set(server, placer.m_20148_(), 100_000L, "gametest", r -> {});
            BlockPos rel = new BlockPos(4, 1, 4);
            // The board goes at relative (4,1,4) facing north; c is its absolute position, and
            // placeParts builds the rest of the board around it.
            h.m_177252_(rel, ModBlocks.BOUNTY_BOARD.get().m_49966_()
                    .m_61124_(BountyBoardBlock.FACING, Direction.NORTH));
            BlockPos c = h.m_177449_(rel);
            BountyBoardBlock.placeParts(h.m_177100_(), c, Direction.NORTH);
            // two blocks in front of the board
            placer.m_6034_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() - 2);
            // Records the board the screen was opened at; place compares the player's position
            // against it.
            BountyScreens.openedAt(placer.m_20148_(), GlobalPos.m_122643_(h.m_177100_().m_46472_(), c));
            // The suffix is System.nanoTime() modulo 100,000,000 written in base 36, so repeated
            // runs on the same server are unlikely to reuse a name the bank already holds.
            String name = "Bp" + Long.toString(System.nanoTime() % 100000000L, 36);
            UUID known = UUID.randomUUID();
            Bank.ensure(server, known, name, r -> {});

            // Both the id and the name are unknown to the bank, so the ledger must stay empty.
            BountyScreens.place(placer,
                    new Bounties.Ask(UUID.randomUUID(), "Nobody" + name, -1, 5_000L, 0L, 0L, D, ""));
            h.m_246336_(ledger.open().isEmpty(), "a player the bank never saw gets no bounty");
            // The id is known but the name differs, which is still refused.
            BountyScreens.place(placer, new Bounties.Ask(known, "Other" + name, -1, 5_000L, 0L, 0L, D, ""));
            h.m_246336_(ledger.open().isEmpty(), "a known id with another name gets none");
            // A lowercase spelling still matches; the stored bounty must carry the bank's spelling
            // in name and keep the notes.
            BountyScreens.place(placer,
                    new Bounties.Ask(known, name.toLowerCase(Locale.ROOT), -1, 5_000L, 0L, 0L, D, "Be quick"));
            h.m_246336_(ledger.open().size() == 1 && ledger.open().get(0).targetName.equals(name)
                    && ledger.open().get(0).notes.equals("Be quick"),
                    "the known player gets it, under the bank's spelling of the name: " + ledger.open());

            // Moving 40 blocks back breaks the at-the-board rule; the bounty from the earlier step
            // stays, so the count must remain 1.
            placer.m_6034_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() - 40);
            BountyScreens.place(placer, new Bounties.Ask(known, name, -1, 5_000L, 0L, 0L, D, ""));
            h.m_246336_(ledger.open().size() == 1, "away from the board, nothing is placed");
        } finally {
            // Drops the opened-at entry before the stores are restored, so no later test finds
            // this player still at a board.
            BountyScreens.forget(placer.m_20148_());
            Bounties.useStore(oldB);
            Market.useStore(oldM);
            Bounties.staffCheck = null;
            Bounties.protectedCheck = null;
        }
        h.m_177412_();
    }

    /// The place request, a search, and the player list with each refusal survive the wire.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_place_and_player_list_packets_travel_whole(GameTestHelper h) {
        UUID t = UUID.randomUUID();
        // Every field is set to a non-default value, and the notes include a non-ASCII character,
        // so the check catches any field that is lost or misordered.
        BountyPlacePacket p = new BountyPlacePacket(false, t, "Wren_88", 2, 3L, 1L, 3_600_000L, 604_800_000L,
                "Notes \u00fc");
        // Each encode gets a fresh buffer, so decode never reads bytes left over from an earlier
        // packet.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BountyPlacePacket.encode(p, buf);
        h.m_246336_(BountyPlacePacket.decode(buf).equals(p), "the place request survives");

        // The search factory must decode with the search flag set and the query text in
        // targetName.
        BountyPlacePacket s = BountyPlacePacket.search("wre");
        buf = new FriendlyByteBuf(Unpooled.buffer());
        BountyPlacePacket.encode(s, buf);
        BountyPlacePacket sb = BountyPlacePacket.decode(buf);
        h.m_246336_(sb.search() && sb.targetName().equals("wre"), "a search survives");

        // One pick has an empty refusal and the other has "staff", so both kinds of entry must
        // survive.
        BountyPlayersPacket list = new BountyPlayersPacket("wre",
                List.of(new BountyScreens.Pick(t, "Wren_88", true, ""),
                        new BountyScreens.Pick(UUID.randomUUID(), "WrenMod", false, "staff")));
        buf = new FriendlyByteBuf(Unpooled.buffer());
        BountyPlayersPacket.encode(list, buf);
        h.m_246336_(BountyPlayersPacket.decode(buf).equals(list), "the player list survives with each refusal");
        h.m_177412_();
    }

}
