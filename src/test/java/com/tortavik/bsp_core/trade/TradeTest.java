/*
 * Drives trades through the trade post: first between alice and bob on this server, then between
 * carol here and dave on another server "h", which is faked by feeding hub messages straight into
 * Trades.hub(). Before each test, tradeOpen leaves alice and bob in an open trade with alice's
 * vendor post on offer. After each test, realClock restores the clock and disconnects the hub,
 * because both are static state of Trades that would otherwise carry into the next test. Setting
 * the clock six seconds ahead with useClock lets the ready countdown finish within a tick or two,
 * without waiting.
 */
package com.tortavik.bsp_core.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.TradeEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.MarketDb;
import com.tortavik.bsp_core.network.TradeActionPacket;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two players at the trade post: the request, the answer, both ready, the swap; a death ends a trade. */
class TradeTest extends HostTest {

    private ServerPlayer alice;
    private ServerPlayer bob;

    /** alice asks bob from the post, bob accepts, and alice offers a vendor post. */
    @BeforeEach
    void tradeOpen() {
        start("alice", "bob");
        host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        host.run("console", "/give alice bsp_core:vendor_post");
        alice = host.player("alice");
        bob = host.player("bob");
        // Both players open the post first; the ASK and ANSWER packets below are that screen's
        // actions.
        host.run("alice", "/use 0 0 1");
        host.run("bob", "/use 0 0 1");
        // alice names bob by his UUID written as text.
        host.send("alice", new TradePostActionPacket(TradePostActionPacket.Action.ASK, bob.m_20148_().toString(), 0, false));
        // The boolean true accepts, and bob's reply must mention that the trade screen opened for
        // him.
        mentions(host.send("bob", new TradePostActionPacket(TradePostActionPacket.Action.ANSWER,
                alice.m_20148_().toString(), 0, true)), "[bob] opened bsp_core:trade");
        assertInstanceOf(TradeMenu.class, alice.f_36096_);
        Trade trade = Trades.trade(alice.m_20148_()).orElseThrow();
        // Splits one vendor post off alice's inventory slot 1 and sets it as item 0 of her offer.
        // The tests then expect it either to reach bob or to come back to her.
        trade.mine(alice.m_20148_()).m_6836_(0, alice.m_150109_().m_8020_(1).m_41620_(1));
    }

    @AfterEach
    void realClock() {
        // Passing null goes back to the real clock, so a clock left six seconds ahead cannot
        // shorten the next test's countdown.
        Trades.useClock(null);
        Trades.hub().disconnect();
    }

    /** A message of the other server "h" about trade {@code trade}. */
    private static CompoundTag fromH(String type, String trade) {
        // The message type comes from TradeHub.msg, and "trade" carries the trade id, such as
        // "h-1".
        CompoundTag m = TradeHub.msg(type);
        m.m_128359_("trade", trade);
        return m;
    }

    @Test
    void bothReadyAndTheCountdownSwaps() {
        // Gathers every TradeEvent posted from here on.
        List<TradeEvent> done = posted(TradeEvent.class);
        // bob adds 300 pieces to his side.
        host.send("bob", new TradeActionPacket(TradeActionPacket.Action.PIECES, 300, ""));
        host.send("alice", new TradeActionPacket(TradeActionPacket.Action.READY, 0, ""));
        host.send("bob", new TradeActionPacket(TradeActionPacket.Action.READY, 0, ""));
        // A fixed clock six seconds ahead; the two ticks then let the trade see its countdown as
        // over and swap.
        long later = System.currentTimeMillis() + 6_000;
        Trades.useClock(() -> later);
        host.tick(2);
        assertEquals(1, count("bob", ModItems.VENDOR_POST.get()));
        // Both start with 550 pieces: bob's 300 went out of his balance (250 left) and into
        // alice's (850).
        assertEquals(550 - 300, Bank.pieces(host.server, bob.m_20148_()));
        assertEquals(550 + 300, Bank.pieces(host.server, alice.m_20148_()));
        assertFalse(Trades.inTrade(alice.m_20148_()));
        mentions(host.take(), "[alice] message.bsp_core.trade.done[bob]");
        TradeEvent.Completed completed = (TradeEvent.Completed) done.get(0);
        assertEquals(1, done.size());
        // Completed may list bob as either the first or the second side, so his pieces are read
        // from whichever side he is.
        assertEquals(300, completed.getFirst().equals(bob.m_20148_()) ? completed.getFirstPieces() : completed.getSecondPieces());
    }

    @Test
    void aDeathEndsTheTradeAndTheOfferGoesBack() {
        // bob's death is posted straight on the Forge event bus instead of actually killing him.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(bob, new DamageSource(DamageTypes.f_268671_, null, null)));
        host.tick(1);
        assertFalse(Trades.inTrade(alice.m_20148_()));
        assertEquals(1, count("alice", ModItems.VENDOR_POST.get()));
        // The vendor post goes back to alice and never reaches bob.
        assertEquals(0, count("bob", ModItems.VENDOR_POST.get()));
        mentions(host.take(), "message.bsp_core.trade.cancelled.died");
    }

    @Test
    void anOfferWhoseEscrowFailsAfterTheTraderLeftComesBack() {
        // carol trades from here with dave, whose server "h" hosts the trade; the database is down.
        List<Runnable> work = new ArrayList<>();
        // A database whose escrow always fails with MarketDb.Untouched, which the test reads as a
        // write that never reached the database. Every other call answers as an aborted or empty
        // trade.
        TradeDb down = new TradeDb() {
            @Override public void escrow(String at, UUID player, List<ItemStack> items) throws Exception {
                throw new MarketDb.Untouched("down");
            }
            @Override public Settled settle(String at, UUID a, long ap, UUID b, long bp, List<ItemStack> items,
                                            UUID x, UUID y, UUID z) { return new Settled("aborted", -1, -1); }
            @Override public Recovered recoverEscrow(String at, UUID player) { return null; }
            @Override public String decideAbort(String at) { return "aborted"; }
            @Override public List<ItemStack> takeEscrow(String at, UUID player) { return List.of(); }
            @Override public List<ItemStack> takePending(UUID player) { return List.of(); }
            @Override public int sweep(long now) { return 0; }
        };
        // The sender drops every message, and work handed to the fourth argument is only kept in
        // the list, so the test decides when it runs.
        Trades.hub().connect(Trades.hub().serverId(), (to, m) -> { }, down, work::add, Runnable::run);
        ServerPlayer carol = host.login("carol");
        host.run("console", "/give carol bsp_core:vendor_post");
        host.run("carol", "/use 0 0 1");
        UUID dave = UUID.randomUUID();
        CompoundTag request = TradeHub.msg("request");
        request.m_128362_("from", dave);
        request.m_128359_("fromName", "dave");
        request.m_128362_("to", carol.m_20148_());
        // The request says that dave on "h" asks carol to trade.
        Trades.hub().onMessage("h", request);
        // carol accepts dave by his UUID written as text.
        host.send("carol", new TradePostActionPacket(TradePostActionPacket.Action.ANSWER,
                dave.toString(), 0, true));
        CompoundTag start = fromH("start", "h-1");
        start.m_128362_("a", dave);
        start.m_128359_("aName", "dave");
        start.m_128362_("b", carol.m_20148_());
        // The "start" message from "h" opens trade "h-1" with dave as side a and carol as side b.
        Trades.hub().onMessage("h", start);
        Trade trade = Trades.trade(carol.m_20148_()).orElseThrow();
        trade.mine(carol.m_20148_()).m_6836_(0, carol.m_150109_().m_8020_(1).m_41620_(1));
        CompoundTag prepare = fromH("prepare", "h-1");
        prepare.m_128359_("attempt", "h-1-1");
        prepare.m_128365_("items", new ListTag());
        // A "prepare" for attempt "h-1-1" with an empty item list. Per the comment below, this
        // leaves carol's escrow write waiting in the work list.
        Trades.hub().onMessage("h", prepare);
        // carol closes the trade while her offer's escrow write waits; the write then fails
        // without touching the database.
        carol.m_6915_();
        // Running the held work now makes the escrow throw, after carol has already closed the
        // trade.
        work.forEach(Runnable::run);
        // The post must not be lost: it is back with carol.
        assertEquals(1, count("carol", ModItems.VENDOR_POST.get()));
    }

    @Test
    void aTraderWhoLeavesWhileTheOtherServerLacksRoomGetsTheOfferBack() {
        // carol, here, trades with dave on server "h"; this server hosts the trade.
        List<CompoundTag> sent = new ArrayList<>();
        // This time every message sent is kept, there is no database, and both callbacks run work
        // at once.
        Trades.hub().connect(Trades.hub().serverId(), (to, m) -> sent.add(m), null,
                Runnable::run, Runnable::run);
        ServerPlayer carol = host.login("carol");
        host.run("console", "/give carol bsp_core:vendor_post");
        host.run("carol", "/use 0 0 1");
        UUID dave = UUID.randomUUID();
        CompoundTag presence = TradeHub.msg("presence");
        CompoundTag daveThere = new CompoundTag();
        daveThere.m_128362_("id", dave);
        daveThere.m_128359_("name", "dave");
        ListTag list = new ListTag();
        list.add(daveThere);
        presence.m_128365_("list", list);
        // The presence list from "h" names dave as being there, and the ask below then returns
        // "ok".
        Trades.hub().onMessage("h", presence);
        assertEquals("ok", Trades.ask(carol, dave));
        CompoundTag answer = TradeHub.msg("answer");
        answer.m_128362_("from", carol.m_20148_());
        answer.m_128362_("to", dave);
        answer.m_128359_("toName", "dave");
        answer.m_128379_("accept", true);
        answer.m_128359_("key", "ok");
        // The answer from "h" says dave accepts carol's request.
        Trades.hub().onMessage("h", answer);
        Trade trade = Trades.trade(carol.m_20148_()).orElseThrow();
        trade.mine(carol.m_20148_()).m_6836_(0, carol.m_150109_().m_8020_(1).m_41620_(1));
        // Readying carol's own side locally returns "ok".
        assertEquals("ok", trade.ready(carol.m_20148_()));
        CompoundTag ready = fromH("act", trade.id());
        ready.m_128359_("op", "ready");
        // dave's ready arrives as an "act" message with op "ready", keyed by the id of this trade.
        Trades.hub().onMessage("h", ready);
        long later = System.currentTimeMillis() + 6_000;
        Trades.useClock(() -> later);
        // Once the countdown is over, this server, as host, sends a "prepare" to "h"; the filter
        // below finds it in the list.
        host.tick(1);
        CompoundTag prepare = sent.stream().filter(m -> m.m_128461_("t").equals("prepare"))
                .findFirst().orElseThrow();
        // carol closes the trade while it settles; then dave's server answers that he lacks room.
        carol.m_6915_();
        CompoundTag lacks = fromH("short", trade.id());
        // The reply carries the same attempt id as that prepare, so it answers this attempt.
        lacks.m_128359_("attempt", prepare.m_128461_("attempt"));
        lacks.m_128405_("room", 0);
        // room 0 against need 1: dave's side has no space for the one vendor post.
        lacks.m_128405_("need", 1);
        Trades.hub().onMessage("h", lacks);
        assertFalse(Trades.inTrade(carol.m_20148_()));
        assertEquals(1, count("carol", ModItems.VENDOR_POST.get()));
        // After the cancel goes to "h", carol is out of the trade and has her post again.
        assertTrue(sent.stream().anyMatch(m -> m.m_128461_("t").equals("cancel")), sent::toString);
    }
}
